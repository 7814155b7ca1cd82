/*
 * Draws a round lamp button in two looks chosen by state. In state 0 it draws a gray ring with an
 * outlined bulb; in state 1 it draws a white disc with a soft glow and a filled bulb in the
 * current color. showActive and setColor switch to state 1, and reset returns to state 0 with the
 * default colors; each of them calls invalidate. onDraw paints the shade first and the icon on
 * top. Both reuse one Paint and one RectF, so each step sets style, stroke and color before
 * drawing.
 */
package eldano.linkhome.iot.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

open class DengView: View {

    /**
     * 0 is the idle outline and 1 is the active fill; any other value makes both draw methods
     * return without drawing.
     */
    private var state: Int = 0

    private val paint = Paint()
    private val rect = RectF()

    private var color: Int = Color.WHITE
    private var defaultColor: Int = Color.argb(0xff, 0xaa, 0xb3, 0xc0)

    fun showActive() {
        color = Color.WHITE;
        state = 1
        invalidate();
    }

    fun reset() {
        state = 0
        color = Color.WHITE
        defaultColor = Color.argb(0xff, 0xaa, 0xb3, 0xc0)
        invalidate()
    }


    internal val centerX: Int
        get() = measuredWidth / 2

    internal val centerY: Int
        get() = measuredHeight / 2

    /**
     * Takes 70% of half the smaller side, less the paint's current stroke width, so it depends on
     * the stroke last set. Example: 200x100 with stroke 4 gives (50-4)*0.7 = 32.
     */
    internal val radius: Int
        get() {
            val w = measuredWidth
            val h = measuredHeight
            val r = if(w > h) h / 2 else w / 2
            return ((r - paint.strokeWidth) * 0.7).toInt();
        }

    /**
     * Uses the same half-side less stroke but without the 0.7 factor, e.g. 46 in the 200x100 case,
     * so the glow reaches past the disc.
     */
    internal val shadeRadius: Int
        get() {
            val w = measuredWidth
            val h = measuredHeight
            val r = if(w > h) h / 2 else w / 2
            return (r - paint.strokeWidth).toInt();
        }

    internal val density: Float
        get() = resources.displayMetrics.density

    /**
     * Integer math: a radius of 32 gives 32*3/8 = 12.
     */
    internal val dengIconRadius: Int
        get() = radius * 3 / 8

    constructor(context: Context) : super(context){
        initPaint(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initPaint(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr){
        initPaint(context)
    }

    private fun initPaint(context: Context) {
        paint.isAntiAlias = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Skips drawing until the view has been measured, since every size derives from
        // measuredWidth and measuredHeight.
        if(measuredWidth > 0) {
            drawShade(canvas)
            drawIcon(canvas)
        }
    }

    private fun drawShade(canvas: Canvas) {

        if(state == 0) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = density * 2
            paint.color = defaultColor
        } else if(state == 1) {
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE
            val shadePaint = Paint()
            shadePaint.isAntiAlias = true
            val colors: IntArray = intArrayOf(Color.argb(0xff, 255, 255, 255), Color.argb(80, 255, 255, 255), Color.argb(0, 255, 255, 255)) //分别为开始颜色，中间夜色，结束颜色
            val positions: FloatArray = floatArrayOf(0.7f, 0.7f, 1.0f); //这里和Colors对应，每个渐变颜色的位置
            // The hard stop at 0.7 roughly matches radius, which is 0.7 of shadeRadius before
            // truncation, so the glow begins where the solid disc ends.
            val radio = RadialGradient(centerX.toFloat(), centerY.toFloat(), shadeRadius.toFloat(), colors, positions, Shader.TileMode.MIRROR)
            shadePaint.shader = radio // 设置阴影
            canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), shadeRadius.toFloat(), shadePaint);
        } else {
            return
        }

        // Draws with whatever state set on paint: a gray outline ring in state 0 or a solid white
        // disc in state 1.
        canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), radius.toFloat(), paint);
    }

    private fun drawIcon(canvas: Canvas) {

        if(state == 0) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = density * 2
            paint.color = color

            rect.left = (centerX - dengIconRadius).toFloat()
            rect.right = (centerX + dengIconRadius).toFloat()
            // h is radius minus the half-chord at horizontal offset radius/2. For radius 32:
            // sqrt(1024-256) = 27.7, so h is about 4.3, and it pushes the bulb down.
            val h = radius - Math.sqrt((radius * radius - radius / 2 * (radius / 2)).toDouble()).toFloat()
            rect.top = (centerY - dengIconRadius * 2).toFloat() + 2 * h
            rect.bottom = centerY.toFloat() + 2 * h
            // The box is 2*dengIconRadius square, and the 300° sweep from 120° leaves a 60° gap
            // centered at the bottom, where the base bars go.
            canvas.drawArc(rect, 120f, 300f, false, paint)


            rect.left = (centerX - dengIconRadius / 2).toFloat()
            rect.right = (centerX + dengIconRadius / 2).toFloat()
            // Each bar is placed from the previous rect's bottom, so these steps must stay in this
            // order.
            rect.top = rect.bottom - (h / 2)
            rect.bottom = rect.top + (dengIconRadius / 4).toFloat()
            canvas.drawRoundRect(rect, 4 * density, 4 * density, paint)

            // Each following bar sits 4dp lower, is narrowed on both sides, and is 3/4 as tall as
            // the one before.
            var dh = rect.height()
            rect.top = rect.bottom + (4 * density)
            rect.left = rect.left + (3 * density)
            rect.right = rect.right - (3 * density)
            rect.bottom = rect.top + dh * 3 / 4
            canvas.drawRoundRect(rect, 3 * density, 3 * density, paint)

            dh = rect.height()
            rect.top = rect.bottom + (4 * density)
            rect.left = rect.left + (2 * density)
            rect.right = rect.right - (2 * density)
            // This third bar is only sized here; the shared drawRoundRect after the branches draws
            // it.
            rect.bottom = rect.top + dh * 3 / 4

        } else if(state == 1) {
            paint.style = Paint.Style.FILL
            paint.strokeWidth = density * 2
            paint.color = color

            rect.left = (centerX - dengIconRadius).toFloat()
            rect.right = (centerX + dengIconRadius).toFloat()
            val h = radius - Math.sqrt((radius * radius - radius / 2 * (radius / 2)).toDouble()).toFloat()
            rect.top = (centerY - dengIconRadius * 2).toFloat() + 2 * h
            rect.bottom = centerY.toFloat() + 2 * h
            canvas.drawArc(rect, 120f, 300f, false, paint)


            rect.left = (centerX - dengIconRadius / 2).toFloat()
            rect.right = (centerX + dengIconRadius / 2).toFloat()
            // In the filled look the first bar overlaps the bulb by the full h and is twice as
            // tall, dengIconRadius*2/4.
            rect.top = rect.bottom - h
            rect.bottom = rect.top + (dengIconRadius * 2 / 4).toFloat()
            canvas.drawRoundRect(rect, 3 * density, 3 * density, paint)

            var dh = rect.height()
            rect.top = rect.bottom + (3 * density)
            rect.left = rect.left + (3 * density)
            rect.right = rect.right - (3 * density)
            rect.bottom = rect.top + dh * 2 / 3
            canvas.drawRoundRect(rect, 3 * density, 3 * density, paint)

            dh = rect.height()
            rect.top = rect.bottom + (3 * density)
            rect.left = rect.left + (2 * density)
            rect.right = rect.right - (2 * density)
            // As in state 0, this last bar is drawn by the shared call below.
            rect.bottom = rect.top + dh * 2 / 3

        } else {
            return
        }

        canvas.drawRoundRect(rect, 3 * density, 3 * density, paint)

    }

    /**
     * Any color set here also switches the view to the active look.
     */
    fun setColor(color: Int) {
        this.color = color
        state = 1
        invalidate()
    }

}
