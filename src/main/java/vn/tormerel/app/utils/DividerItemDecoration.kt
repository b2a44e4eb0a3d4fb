/*
 * getItemOffsets reserves a gap below each row and onDraw paints the drawable into that same gap.
 * Both use isLast, so the last row and views without an adapter position get neither space nor
 * line. A null drawable turns the whole decoration off.
 */
package vn.tormerel.app.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

/**
 * A line under every row but the last, across the list's padded width. Without a drawable the
 * theme's android:listDivider is used.
 */
class DividerItemDecoration private constructor(private val divider: Drawable?) : RecyclerView.ItemDecoration() {

    constructor(context: Context) : this(themeDivider(context))

    constructor(context: Context, @DrawableRes resId: Int) : this(ContextCompat.getDrawable(context, resId))

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A missing theme divider or an unresolved resource leaves the drawable null, so rows get
        // no offset here and nothing is drawn in onDraw.
        val divider = divider ?: return
        if (!isLast(view, parent, state)) {
            // The height is at least 1px, even when the drawable has no intrinsic size and reports
            // -1, such as a bare color; onDraw uses the same height.
            outRect.set(0, 0, 0, divider.intrinsicHeight.coerceAtLeast(1))
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = divider ?: return
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isLast(child, parent, state)) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The bottom margin puts the line where getItemOffsets' gap begins, and translationY
            // makes it follow a row that is being animated.
            val top = child.bottom + params.bottomMargin + Math.round(child.translationY)
            divider.setBounds(left, top, right, top + divider.intrinsicHeight.coerceAtLeast(1))
            divider.draw(canvas)
        }
    }

    private fun isLast(view: View, parent: RecyclerView, state: RecyclerView.State): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // NO_POSITION is a view that is being removed or is not yet bound. For example, with 5
        // items position 4 is last.
        return position == RecyclerView.NO_POSITION || position == state.itemCount - 1
    }

    private companion object {
        fun themeDivider(context: Context): Drawable? {
            val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.listDivider))
            val drawable = attributes.getDrawable(0)
            attributes.recycle()
            return drawable
        }
    }
}
