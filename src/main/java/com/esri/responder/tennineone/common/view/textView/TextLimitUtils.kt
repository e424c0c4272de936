/*
 * Adds a length cap and a remaining-characters counter to an EditText. The extension sets an
 * InputFilter and a TextWatcher; its afterTextChanged refreshes the counter and then forwards the
 * text. The plain function offers the same call to Java under another JVM name.
 */
package com.esri.responder.tennineone.common.view.textView

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

/**
 * Caps the text at [maxCharactersCount] characters. Once no more than [startAlertCharactersCount]
 * characters are left, [textCountTextView] shows how many remain; otherwise it is hidden.
 * [onTextChanged] gets the text after every change.
 */
fun EditText.addLimitTextChangeListener(
    textCountTextView: TextView,
    maxCharactersCount: Int,
    startAlertCharactersCount: Int,
    onTextChanged: (String) -> Unit
) {
    // Assignment replaces every filter already set on the field, not just adds one.
    filters = arrayOf(InputFilter.LengthFilter(maxCharactersCount))

    fun showRemaining(text: CharSequence) {
        val remaining = maxCharactersCount - text.length
        textCountTextView.text = remaining.toString()
        // Example: with max 200 and alert 20, 185 characters leave 15 and the count shows; 150
        // characters leave 50 and it is hidden.
        textCountTextView.visibility = if (remaining <= startAlertCharactersCount) View.VISIBLE else View.GONE
    }

    // Runs once before any edit, so text already in the field sets the counter straight away.
    showRemaining(text)
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            val text = s?.toString() ?: ""
            showRemaining(text)
            onTextChanged(text)
        }
    })
}

/**
 * A distinct JVM name is needed because the extension also compiles to a static method with this
 * same parameter list, and the two would clash.
 */
@JvmName("addLimitTextChangeListenerTo")
fun addLimitTextChangeListener(
    editText: EditText,
    textCountTextView: TextView,
    maxCharactersCount: Int,
    startAlertCharactersCount: Int,
    onTextChanged: (String) -> Unit
) = editText.addLimitTextChangeListener(textCountTextView, maxCharactersCount, startAlertCharactersCount, onTextChanged)
