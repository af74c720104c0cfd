/*
 * Shows each listed file as a grid cell with a thumbnail and Save, Share and Delete buttons, and
 * shows Save or Delete depending on whether the file sits directly in the statusSaver folder.
 * setFiles swaps in a whole list and redraws it. Delete removes the entry from that same list and
 * notifies only the removed position. Save copies the file into statusSaver, has MediaFileUtils
 * scan the copy, shows a toast and then asks the callback for an interstitial.
 */
package com.peltetor.app.home

import android.content.Context
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.peltetor.app.R
import com.peltetor.app.util.MediaFileUtils

import java.io.File
import java.util.ArrayList

/**
 * The grid of listed statuses. Save copies a file into statusSaver; Delete, shown only for a file
 * already in statusSaver, removes it.
 */
class StatusAdapter(private val context: Context, private var callback: StatusViewCallback) :
    RecyclerView.Adapter<StatusAdapter.StatusHolder>() {
    /**
     * setFiles keeps the caller's list rather than a copy, so a Delete click also removes the
     * entry from the list the caller passed in.
     */
    private var files = ArrayList<File>()

    class StatusHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
        val save: Button = view.findViewById(R.id.save)
        val share: Button = view.findViewById(R.id.share)
        val delete: Button = view.findViewById(R.id.delete)
    }

    /**
     * The click listeners read this field when clicked, not when bound, so cells already on screen
     * also use the new callback.
     */
    fun setCallback(callback: StatusViewCallback) {
        this.callback = callback
    }

    fun setFiles(files: ArrayList<File>) {
        this.files = files
        // Every visible cell is rebound, since the whole list may differ.
        notifyDataSetChanged()
    }

    override fun getItemCount() = files.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StatusHolder(LayoutInflater.from(context).inflate(R.layout.item_status, parent, false))

    override fun onBindViewHolder(holder: StatusHolder, position: Int) {
        val file = files[position]
        val saverDirectory = File(Environment.getExternalStorageDirectory(), "statusSaver")
        // File equality compares paths, so only a direct child counts as saved: statusSaver/a.jpg
        // is saved, but statusSaver/x/a.jpg is not.
        val saved = file.parentFile == saverDirectory
        holder.thumbnail.contentDescription = file.name
        // Videos get a MINI_KIND frame. Anything else is decoded as an image, and a file that does
        // not decode gives a null bitmap, which leaves the cell blank.
        holder.thumbnail.setImageBitmap(
            if (MediaFileUtils.isVideoPath(context, file.path))
                ThumbnailUtils.createVideoThumbnail(file.path, MediaStore.Images.Thumbnails.MINI_KIND)
            else BitmapFactory.decodeFile(file.path)
        )
        holder.save.visibility = if (saved) View.GONE else View.VISIBLE
        holder.delete.visibility = if (saved) View.VISIBLE else View.GONE
        holder.save.setOnClickListener {
            // The folder is created before copying so that the target's parent exists on the first
            // save.
            saverDirectory.mkdirs()
            // Overwrite is true, so saving a name again replaces the earlier copy instead of
            // throwing.
            val copy = file.copyTo(File(saverDirectory, file.name), true)
            MediaFileUtils.scanMediaFile(context, copy)
            Toast.makeText(context, R.string.saved, Toast.LENGTH_SHORT).show()
            callback.showInterstitialAd()
        }
        holder.share.setOnClickListener { MediaFileUtils.shareImageFile(context, file) }
        holder.delete.setOnClickListener {
            MediaFileUtils.deleteAndScanFile(context, file)
            // The index is looked up at click time because earlier deletions may have shifted this
            // file's position since the cell was bound.
            val index = files.indexOf(file)
            files.removeAt(index)
            notifyItemRemoved(index)
        }
    }
}
