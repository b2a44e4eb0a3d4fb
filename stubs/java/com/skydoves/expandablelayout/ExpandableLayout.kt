/*
 * Stands in for com.github.skydoves:expandablelayout (not served here): a vertical layout whose
 * first child (parentLayout) always shows and whose second child (secondLayout) shows only while
 * expanded. A small arrow at the end of parentLayout (when that is a ViewGroup) points down while
 * collapsed and up while expanded; setShowSpinner hides or shows it.
 */
package com.skydoves.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

class ExpandableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    lateinit var parentLayout: View
        private set
    var secondLayout: View? = null
        private set
    var isExpanded: Boolean = false
        private set

    private var spinner: TextView? = null
    private var showSpinner = true

    init {
        orientation = VERTICAL
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        parentLayout = getChildAt(0) ?: View(context).also { addView(it) }
        secondLayout = getChildAt(1)
        secondLayout?.visibility = View.GONE
        (parentLayout as? ViewGroup)?.let { row ->
            spinner = TextView(context).apply {
                gravity = Gravity.CENTER
                setPadding(16, 0, 0, 0)
            }
            row.addView(spinner)
        }
        updateSpinner()
    }

    fun expand() {
        isExpanded = true
        secondLayout?.visibility = View.VISIBLE
        updateSpinner()
    }

    fun collapse() {
        isExpanded = false
        secondLayout?.visibility = View.GONE
        updateSpinner()
    }

    fun setShowSpinner(show: Boolean) {
        showSpinner = show
        updateSpinner()
    }

    private fun updateSpinner() {
        spinner?.visibility = if (showSpinner) View.VISIBLE else View.GONE
        spinner?.text = if (isExpanded) "\u25B2" else "\u25BC"
    }
}
