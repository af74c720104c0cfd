/*
 * Tests MediaFileUtils under the app theme. Media type checks must work from a path's extension
 * regardless of case, or from a content provider's reported type. applyTypeface must set a font on
 * TextViews and TextInputLayouts and skip null arguments.
 */
package com.peltetor.app.util

import android.content.ContentProvider
import android.content.ContentValues
import android.graphics.Typeface
import android.net.Uri
import android.view.ContextThemeWrapper
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout
import com.peltetor.app.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaFileUtilsTest {
    /**
     * The app theme is applied so that a TextInputLayout can be built from this context.
     */
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)

    /**
     * Reports video/mp4 for every URI, so only its authority matters to these tests.
     */
    class VideoProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "video/mp4"
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun mediaTypeComesFromTheExtensionOrTheResolver() {
        // Upper-case extensions must still be recognized.
        assertTrue(MediaFileUtils.isImagePath(context, "/x/PIC.JPG"))
        assertFalse(MediaFileUtils.isVideoPath(context, "/x/PIC.JPG"))
        assertTrue(MediaFileUtils.isVideoPath(context, "/x/CLIP.MP4"))
        assertFalse(MediaFileUtils.isImagePath(context, "/x/CLIP.MP4"))
        // A path with no extension counts as neither an image nor a video.
        assertFalse(MediaFileUtils.isImagePath(context, "/x/noextension"))
        assertFalse(MediaFileUtils.isVideoPath(context, "/x/noextension"))

        // Registering the provider under this authority lets the content URI's type come from
        // getType instead of an extension.
        Robolectric.setupContentProvider(VideoProvider::class.java, "media.example")
        assertTrue(MediaFileUtils.isVideoPath(context, "content://media.example/38"))
        assertFalse(MediaFileUtils.isImagePath(context, "content://media.example/38"))
    }

    @Test
    fun applyTypefaceSetsTextViewsAndInputLayoutsAndSkipsNull() {
        val text = TextView(context)
        val layout = TextInputLayout(context)
        // The null argument must be skipped without throwing, while both real views get the
        // typeface.
        MediaFileUtils.applyTypeface(Typeface.MONOSPACE, text, null, layout)
        assertEquals(Typeface.MONOSPACE, text.typeface)
        assertEquals(Typeface.MONOSPACE, layout.typeface)
    }
}
