/*
 * Draws a 1 dp outline behind the TextView's text: a circle when the measured width equals the
 * measured height, otherwise a rounded rectangle. The outline is painted before super.onDraw, so
 * the text lies on top, and setPaintStyle can switch the shared Paint to a filled background in
 * any colour. setCircleHidden suppresses the outline, and both setters call invalidate so the
 * change is redrawn.
 */
package eldano.linkhome.iot.component

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.TextView

@SuppressLint("AppCompatCustomView")
class RoundBgTextView : TextView {
    private lateinit var paint:Paint


    constructor(context: Context) : super(context) {
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initPaint()
    }

    private var hideCircle:Boolean=false

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initPaint()
    }
    private fun initPaint(){
        paint = Paint()
        paint.color = Color.BLACK
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        // Stroke width is one density unit, which is 1 dp in pixels.
        paint.strokeWidth = resources.displayMetrics.density
    }

    private var borderRect=RectF()
    private fun drawBorder(canvas: Canvas){
        val width=measuredWidth
        val height=measuredHeight
        if(width==height){
            val cx=width/2;
            val cy=height/2
            // The radius leaves room for the stroke: at 100 px wide and density 2 it comes to 49.
            canvas.drawCircle(cx.toFloat(),cy.toFloat(),((width-resources.displayMetrics.density)/2),paint)
        }else{
            borderRect.left=resources.displayMetrics.density
            borderRect.top=resources.displayMetrics.density
            // Insets are one density unit on the left and top but two on the right and bottom;
            // corner radii are half the width horizontally and the full height vertically.
            borderRect.right=width.toFloat()-resources.displayMetrics.density*2
            borderRect.bottom=height.toFloat()-resources.displayMetrics.density*2
            canvas.drawRoundRect(borderRect,width.toFloat()/2,height.toFloat(),paint)
        }
    }


    override fun onDraw(canvas: Canvas) {
        if(width>0&&!hideCircle){
            drawBorder(canvas)
        }
        super.onDraw(canvas)
    }
    fun setCircleHidden(hidden:Boolean){
        hideCircle=hidden
        invalidate()
    }

    fun setPaintStyle(style:Paint.Style,color:Int){
        paint.color=color
        paint.style=style
        invalidate()
    }
}
