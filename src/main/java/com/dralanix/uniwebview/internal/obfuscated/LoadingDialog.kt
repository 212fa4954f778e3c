/*
 * Builds an alert dialog that shows a spinning progress bar beside a text message in one
 * horizontal, vertically centred row. The layout is built once from the constructor, and the
 * message view is kept in a public field.
 */
package com.dralanix.uniwebview.internal.obfuscated

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class LoadingDialog(context: Context, message: String) : AlertDialog(context) {

    lateinit var messageView: TextView

    init {
        buildLayout(context, message)
    }

    fun buildLayout(context: Context, text: String) {

        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Padding and the margin below are raw pixel values with no density scaling.
            setPadding(30, 30, 30, 30)
            gravity = Gravity.CENTER_VERTICAL
        }

        layout.addView(ProgressBar(context).apply {
            isIndeterminate = true
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        messageView = TextView(context).apply {
            this.text = text
            textSize = 16f
        }
        layout.addView(messageView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            marginStart = 30
        })

        setView(layout)

        // Swallow the release of the back key.
        setOnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP
        }
    }
}
