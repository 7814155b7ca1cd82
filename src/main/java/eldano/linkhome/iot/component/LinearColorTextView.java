/*
 * Draws the view's own text itself, centered, with a horizontal three-color gradient spanning the
 * full view width. TextView's normal drawing is bypassed, since super.onDraw is not called.
 */
package eldano.linkhome.iot.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 渐变色文字控件
 */

public class LinearColorTextView extends TextView {
    private Paint paint;
    private LinearGradient gradient;
    private int viewWidth = 0;
    private Rect textBounds = new Rect();

    public LinearColorTextView(Context context) {
        super(context);
    }

    public LinearColorTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearColorTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        viewWidth = getMeasuredWidth();
        // getPaint returns the TextView's own paint, so the shader set here stays on it. The
        // gradient is rebuilt on each draw to follow the current width.
        paint = getPaint();
        String text = getText().toString();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        gradient = new LinearGradient(0, 0, viewWidth, 0,
                new int[]{0xffb2f391, 0xffd0a3ba, 0xfff444eb},
                null, Shader.TileMode.REPEAT);

        paint.setShader(gradient);
        // Centering uses integer math on the text bounds: width 300 and text width 100 put the
        // start at x 100. The baseline sits half the text height below the middle.
        canvas.drawText(text,
                getMeasuredWidth() / 2 - textBounds.width() / 2,
                getMeasuredHeight() / 2 + textBounds.height() / 2,
                paint);
    }
}
