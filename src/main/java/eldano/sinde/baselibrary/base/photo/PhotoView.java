/*
 * Keeps the zoom in its own matrix. The first zoom records the scale type in use, copies the
 * matrix that type draws with and switches to MATRIX, so the image does not jump; later scrolls
 * and zooms then change that matrix. MATRIX mode is what marks the view as zoomed: dragging and
 * the double-tap toggle both test for it, and reset() leaves it.
 */
package eldano.sinde.baselibrary.base.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that can be zoomed: after enable(), pinch zooms and a drag moves the zoomed image;
 * with setAutoScale() a double tap zooms to 2x and back. reset() restores the unzoomed image.
 */
public class PhotoView extends ImageView {

    private boolean gesturesEnabled = false;
    private boolean autoScale = false;
    /**
     * Null while the image is unzoomed; otherwise holds the scale type to restore.
     */
    private ScaleType baseScaleType;
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScaleType() != ScaleType.MATRIX)
                    return false;
                // Scroll distances are the last position minus the current one, so they are
                // negated to move the image along with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                setImageMatrix(zoomMatrix);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!autoScale)
                    return false;
                if (getScaleType() == ScaleType.MATRIX)
                    reset();
                else
                    zoom(2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // While gestures are enabled, onTouchEvent consumes every event and the
                // ImageView's own click handling never runs, so a confirmed single tap calls
                // performClick to keep click listeners working.
                return performClick();
            }
        });
    }

    public void setAutoScale() {
        autoScale = true;
    }

    public void enable() {
        gesturesEnabled = true;
    }

    /**
     * Back to the scale type set before zooming, without zoom or offset.
     */
    public void reset() {
        if (baseScaleType != null) {
            setScaleType(baseScaleType);
            baseScaleType = null;
        }
        zoomMatrix.reset();
    }

    private void zoom(float factor, float focusX, float focusY) {
        if (getDrawable() == null)
            return;
        if (getScaleType() != ScaleType.MATRIX) {
            // Zooming starts from the matrix the current scale type draws with.
            baseScaleType = getScaleType();
            zoomMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        // Factors compound: two pinch steps of 1.1 give 1.21x. The scale is taken about the focus
        // point, so that point stays under the fingers.
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        setImageMatrix(zoomMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until enable() is called, the view handles touches as a plain ImageView.
        if (!gesturesEnabled)
            return super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }
}
