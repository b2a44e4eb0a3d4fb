package vn.tormerel.app.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/**
 * Rings that grow from the centre and fade out, one per newRipple(); several may run at once.
 */
class RippleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val rippleStartTimes = mutableListOf<Long>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.RED
    }

    fun newRipple() {
        // Too many rings at once read as one blot: a new one waits for a gap.
        val now = SystemClock.uptimeMillis()
        if (rippleStartTimes.lastOrNull()?.let { now - it < minGapMillis } == true) return
        rippleStartTimes.add(now)
        postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val now = SystemClock.uptimeMillis()
        rippleStartTimes.removeAll { now - it >= durationMillis }
        val maxRadius = minOf(width, height) / 2f
        for (start in rippleStartTimes) {
            val progress = (now - start) / durationMillis.toFloat()
            paint.alpha = ((1f - progress) * maxAlpha).toInt()
            canvas.drawCircle(width / 2f, height / 2f, maxRadius * progress, paint)
        }
        if (rippleStartTimes.isNotEmpty()) {
            postInvalidateOnAnimation()
        }
    }

    private companion object {
        const val durationMillis = 1000L
        const val minGapMillis = 150L
        const val maxAlpha = 96
    }
}
