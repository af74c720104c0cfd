/*
 * Static helpers for media files. They tell images from videos by MIME type, announce file changes
 * to the media scanner, delete files, share images through a FileProvider URI and apply a typeface
 * to views. Each helper is independent and takes its Context as an argument. HomeActivity uses
 * isImagePath and isVideoPath to filter status listings.
 */
package com.peltetor.app.util

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.FileProvider

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.io.File

class MediaFileUtils {
    companion object {
        /**
         * On API 19 and up, a per-file scan is broadcast with a file URI. Older versions broadcast
         * media-mounted for the whole external storage so everything is rescanned.
         */
        @SuppressLint("ObsoleteSdkInt")
        fun scanMediaFile(context: Context, f: File) {
            if (Build.VERSION.SDK_INT >= 19) {
                val scanIt = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                scanIt.data = android.net.Uri.fromFile(f)
                context.sendBroadcast(scanIt)
            } else {
                context.sendBroadcast(Intent(android.content.Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())))
            }
        }

        /**
         * Branches are tried in order and the first match wins. The TextView check comes first, so
         * any TextView subclass, edit texts and buttons included, is handled there.
         * TextInputLayout is not a TextView and gets its own setTypeface call. Nulls and other
         * objects are skipped.
         */
        fun applyTypeface(typeface: Typeface, vararg objects: Any?) {
            for (view in objects) {
                if (view is TextView) {
                    val tv = view

                    tv.typeface = typeface
                } else if (view is EditText) {
                    val et = view

                    et.typeface = typeface
                } else if (view is TextInputEditText) {
                    val actx = view

                    actx.typeface = typeface
                } else if (view is TextInputLayout) {
                    val btn = view

                    btn.setTypeface(typeface)
                } else if (view is Button) {
                    val btn = view

                    btn.typeface = typeface
                } else if (view is RadioButton) {
                    val rdb = view

                    rdb.typeface = typeface
                } else if (view is AppCompatEditText) {
                    val cb = view

                    cb.typeface = typeface
                } else if (view is AppCompatButton) {
                    val cb = view

                    cb.typeface = typeface
                } else if (view is AppCompatRadioButton) {
                    val cb = view

                    cb.typeface = typeface
                } else if (view is AppCompatCheckBox) {
                    val cb = view

                    cb.typeface = typeface
                }
            }
        }

        /**
         * A content URI asks the ContentResolver for its type. Any other string is mapped from its
         * lowercased extension, so "/x/clip.MP4" gives "mp4", then "video/mp4", then true. An
         * unknown extension gives a null type and false.
         */
        fun isVideoPath(context: Context, path: String): Boolean {
            val uri = Uri.parse(path)
            val mimeType: String?
            mimeType = (if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                //  File's Content URI
                //  i.e. content://media/external/images/media/38 (external media id)
                //  MediaStore.Images.Media.INTERNAL_CONTENT_URI
                context.contentResolver.getType(uri)
            } else {
                //  File path
                //  i.e. /mnt/sdcard/photos/image.png
                val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase())
            })
            return mimeType != null && mimeType.startsWith("video")
        }

        /**
         * Same lookup as isVideoPath, matching the "image" prefix, so "a.jpg" maps to "image/jpeg"
         * and returns true.
         */
        fun isImagePath(context: Context, path: String): Boolean {
            val uri = Uri.parse(path)
            val mimeType: String?
            mimeType = (if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
                //  File's Content URI
                //  i.e. content://media/external/images/media/38 (external media id)
                //  MediaStore.Images.Media.INTERNAL_CONTENT_URI
                context.contentResolver.getType(uri)
            } else {
                //  File path
                //  i.e. /mnt/sdcard/photos/image.png
                val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase())
            })
            return mimeType != null && mimeType.startsWith("image")
        }

        @SuppressLint("ObsoleteSdkInt")
        fun deleteAndScanFile(context: Context, f: File) {
            // The delete result is not checked; the scan broadcast below is sent either way, so
            // the media store can drop the entry.
            f.delete()

                if (Build.VERSION.SDK_INT >= 19) {
                    val scanIt = android.content.Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                    scanIt.data = android.net.Uri.fromFile(f)
                    context.sendBroadcast(scanIt)
                } else {
                    context.sendBroadcast(Intent(android.content.Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())))
                }

        }

        fun shareImageFile(context: Context, f: File) {
            val shareIntent = Intent(Intent.ACTION_SEND)
            // A missing file is silently skipped.
            if (f.exists()) {

                shareIntent.type = "image/*"
                // The authority is the package name plus ".fileprovider" and must match a provider
                // declared for the app. getUriForFile throws IllegalArgumentException for a file
                // outside that provider's configured paths.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.packageName + ".fileprovider", f))
                // Lets the receiving app read the content URI, and the chooser is titled with the
                // file name.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(Intent.createChooser(shareIntent, f.name))
            }
        }
    }
}
