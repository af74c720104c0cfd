package com.peltetor.app.util

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.peltetor.app.R

/**
 * A dialog that shows as soon as it is created; the setters fill it in. A button stays hidden
 * until it is set, and a click on it dismisses the dialog before its listener runs.
 */
class MessageDialog private constructor(context: Context) {
    private val dialog = Dialog(context)

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_message)
        dialog.show()
    }

    fun setTitle(title: String) {
        dialog.findViewById<TextView>(R.id.dialogTitle).text = title
    }

    fun setMessage(message: String) {
        dialog.findViewById<TextView>(R.id.dialogMessage).text = message
    }

    fun setPositiveButton(text: String, listener: View.OnClickListener?) = setButton(R.id.dialogPositive, text, listener)

    fun setNegativeButton(text: String, listener: View.OnClickListener?) = setButton(R.id.dialogNegative, text, listener)

    fun setCancelable(cancelable: Boolean) = dialog.setCancelable(cancelable)

    private fun setButton(id: Int, text: String, listener: View.OnClickListener?) {
        val button = dialog.findViewById<Button>(id)
        button.text = text
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            dialog.dismiss()
            listener?.onClick(it)
        }
    }

    companion object {
        fun create(context: Context) = MessageDialog(context)
    }
}
