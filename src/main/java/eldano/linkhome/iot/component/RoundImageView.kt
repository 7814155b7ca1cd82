/*
 * Replaces ImageView drawing with a circular crop of the bitmap drawable, optionally framed by one
 * or two rings. onDraw caches the view size on the first draw and picks the photo radius according
 * to which border colours differ from defaultColor. It then strokes the rings around that radius
 * and draws the square bitmap built by createCircleBitmap, centred in the view. Border width and
 * both colours come from the roundedimageview styleable, read only through the two-argument
 * constructor, and super.onDraw is never called.
 */
package eldano.linkhome.iot.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.NinePatchDrawable
import android.util.AttributeSet
import android.util.Log
import android.widget.ImageView

import eldano.linkhome.iot.R

class RoundImageView : ImageView{



    /**
     * 视图的宽度
     */
    private var viewWidth = 0

    /**
     * 视图的高度
     */
    private var viewHeight = 0


    /**
     * 内边界颜色
     */
    private var innerBorderColor = 0

    /**
     * 外边界颜色
     */
    private var outerBorderColor = 0

    /**
     * 边界宽度
     */
    private var borderWidth = 0

    private var context: Context? = null
    /**
     * Set to white; a border colour equal to it counts as no ring in onDraw.
     */
    private val defaultColor: Int

    /**
     * Chains to the three-argument constructor with no attributes, so the colours and width keep
     * their field defaults.
     */
    constructor(context: Context):this(context,null,0){
        this.context = context
    }

    constructor(context: Context,attrs:AttributeSet):this(context,attrs,0){
        // context is stored before setCustomAttributes, which dereferences it.
        this.context = context
        setCustomAttributes(attrs)
    }

    /**
     * Sets defaultColor only; it does not store context or read attributes.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle:Int):super(context,attrs,defStyle){
        this.defaultColor = Color.WHITE
    }

    /**
     * 画圆环
     * @param radius 半径
     * @param color 颜色
     */
    private fun drawRing(canvas: Canvas, radius: Int, color: Int) {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.isDither = true
        paint.color = color
        paint.style = Paint.Style.STROKE
        // The stroke is centred on the radius, which is why callers pass the radius plus half the
        // border width.
        paint.strokeWidth = borderWidth.toFloat()
        canvas.drawCircle(
                (viewWidth / 2).toFloat(),
                (viewHeight / 2).toFloat(), radius.toFloat(), paint)
    }


    /**
     * 设置自定义属性
     */
    private fun setCustomAttributes(attrs: AttributeSet) {
        val a = context!!.obtainStyledAttributes(attrs,
                R.styleable.roundedimageview)
        // Styleable index 2 becomes the border width (0 if absent), index 1 the inner colour and
        // index 0 the outer colour; both colours default to white.
        borderWidth = a.getDimensionPixelSize(2,
                0)
        innerBorderColor = a.getColor(1,
                defaultColor)
        outerBorderColor = a.getColor(0,
                defaultColor)
    }

    /**
     * 画圆形图片
     *
     * @param source
     * 图片源
     * @param radius
     * 半径
     */
    fun createCircleBitmap(source: Bitmap?, radius: Int): Bitmap {
        val size = radius * 2
        var source=source
        val x = source!!.width
        val y = source.height
        // 裁减
        if (y > x) {
            source = Bitmap.createBitmap(source, 0, (y - x) / 2, x, x)
        } else if (y < x) {
            source = Bitmap.createBitmap(source, (x - y) / 2, 0, y, y)
        }

        // 放大缩小
        if (source!!.width != size || source.height != size) {
            source = Bitmap.createScaledBitmap(source, size, size, true)
        }
        val imageBitmap = Bitmap.createBitmap(source!!.width,
                source.height, Bitmap.Config.ARGB_4444)
        val canvas = Canvas(imageBitmap)
        val paint = Paint()
        val rect = Rect(0, 0, source.width, source.height)
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.isDither = true
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawCircle((source.width / 2).toFloat(),
                (source.height / 2).toFloat(),
                (source.width / 2).toFloat(), paint)
        // SRC_IN keeps source pixels only where the opaque circle was painted, leaving the corners
        // transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(source, rect, rect, paint)
        return imageBitmap
    }

    override fun onDraw(canvas: Canvas) {
        val drawable = drawable ?: return
        if (width == 0 || height == 0) {
            return
        }
        this.measure(0, 0)
        // Nine-patch drawables are skipped, and so is any other drawable that is not a
        // BitmapDrawable (vector, colour, shape): there is no bitmap to crop.
        if (drawable.javaClass == NinePatchDrawable::class.java) {
            return
        }
        val b = (drawable as? BitmapDrawable)?.bitmap ?: run {
            Log.e("ceshi", "aaaaaaaaa")
            return
        }
        // A fresh ARGB_4444 copy of the drawable's bitmap is made on every draw.
        val bitmap = b.copy(Bitmap.Config.ARGB_4444, true)
        // Cached on the first draw only; later size changes do not update these values.
        if (viewWidth == 0) {
            viewWidth = width
        }
        if (viewHeight == 0) {
            viewHeight = height
        }
        val radius: Int
        if (outerBorderColor != defaultColor && innerBorderColor != defaultColor) {
            // A 200x200 view with borderWidth 10 gives radius 80; the outer-colour ring covers 80
            // to 90 and the inner-colour ring covers 90 to 100.
            radius = Math.min(viewWidth, viewHeight) / 2 - 2 * borderWidth
            this.drawRing(canvas, radius + borderWidth / 2, outerBorderColor)
            this.drawRing(canvas, radius + borderWidth + borderWidth / 2,
                    innerBorderColor)
        } else if (outerBorderColor != defaultColor
                && innerBorderColor == defaultColor) {
            // With one ring, the ring spans from the radius out to half the smaller side.
            radius = Math.min(viewWidth, viewHeight) / 2 - borderWidth
            this.drawRing(canvas, radius + borderWidth / 2, outerBorderColor)
        } else if (outerBorderColor == defaultColor
                && innerBorderColor != defaultColor) {
            radius = Math.min(viewWidth, viewHeight) / 2 - borderWidth
            this.drawRing(canvas, radius + borderWidth / 2, innerBorderColor)
        } else {
            radius = Math.min(viewWidth, viewHeight) / 2
        }
        // The top-left corner is the centre minus the radius, so the 2r square sits centred; with
        // radius 80 in a 200x200 view it starts at (20, 20).
        canvas.drawBitmap(createCircleBitmap(bitmap, radius),
                (viewWidth / 2 - radius).toFloat(),
                (viewHeight / 2 - radius).toFloat(), null)
    }
}
