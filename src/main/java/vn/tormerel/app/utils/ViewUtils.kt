/*
 * Adds listeners and checks to Material text fields so screens can restyle a field on each edit,
 * react when focus leaves, test for blank input or observe typed text as a StateFlow. The layout
 * listeners are skipped when a layout has no editText.
 */
package vn.tormerel.app.utils

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import vn.tormerel.app.R

/**
 * Whitespace-only text counts as empty and gets colorResForEmpty, a 1dp stroke and the errorRes
 * message if one is given. Other text gets colorRes, a 2dp stroke and a cleared error. moreAction
 * runs first on every change. A colour that resolves to null leaves the box unchanged.
 */
fun TextInputLayout.addTextChangeListener(
    context: Context,
    colorResForEmpty: Int,
    colorRes: Int,
    errorRes: Int?,
    moreAction: () -> Unit = {}
) {
    editText?.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            moreAction()
            if (s?.trim().isNullOrEmpty()) {
                val colorStateList = ContextCompat.getColorStateList(context, colorResForEmpty)
                colorStateList?.let {
                    setBoxStrokeColorStateList(it)
                    boxStrokeWidth = resources.getDimensionPixelSize(R.dimen.oneDp)
                    defaultHintTextColor = it
                    errorRes?.let { errorRes -> error = context.getString(errorRes) }
                }
            } else {
                val colorStateList = ContextCompat.getColorStateList(context, colorRes)
                colorStateList?.let {
                    setBoxStrokeColorStateList(it)
                    boxStrokeWidth = resources.getDimensionPixelSize(R.dimen.twoDp)
                    defaultHintTextColor = it
                    error = null
                }
            }
        }

        override fun afterTextChanged(s: Editable?) {}
    })
}

fun TextInputLayout.onLostFocus(action: () -> Unit) {
    // setOnFocusChangeListener replaces any focus listener already set on the edit text.
    editText?.setOnFocusChangeListener { _, hasFocus ->
        if (!hasFocus) {
            action()
        }
    }
}

fun TextInputLayout.isTextEmpty(): Boolean {
    // A layout without an editText counts as empty.
    var text = editText?.text?.toString() ?: ""
    text = text.trim()
    return text.isEmpty()
}

/**
 * The flow starts at "" rather than the current text, and each call registers another watcher.
 * StateFlow skips a value equal to the last one.
 */
fun EditText.getTextWatcherStateFlow(): StateFlow<String> {
    val query = MutableStateFlow("")
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            query.value = s?.toString() ?: ""
        }

        override fun afterTextChanged(s: Editable?) = Unit
    })
    return query
}
