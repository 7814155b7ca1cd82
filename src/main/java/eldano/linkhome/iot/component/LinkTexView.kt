/*
 * Draws a link-colored underline under a text view. Every constructor builds the paint with a
 * stroke one density unit wide. onDraw lets TextView paint the text first, then, once a height is
 * known, draws a full-width line one density unit above the bottom edge.
 */
package eldano.linkhome.iot.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView

class LinkTexView : TextView {

    private lateinit var paint : Paint

    constructor(context: Context) : super(context) {
        initPaint(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaint(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPaint(context)
    }

    private fun initPaint(context: Context) {
        paint = Paint()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = Color.BLUE
        paint.strokeWidth = context.resources.displayMetrics.density
        // This overrides the BLUE set above, so the argb color is the one drawn.
        paint.color = Color.argb(0xff, 0, 122, 255)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if(measuredHeight > 0) {
            // For example, a density of 3 and a height of 120 put the line at y = 117, spanning
            // the whole measured width.
            canvas.drawLine(0f, measuredHeight.toFloat() - resources.displayMetrics.density, measuredWidth.toFloat(), measuredHeight.toFloat() - resources.displayMetrics.density, paint)
        }
    }
}
