/*
 * Draws a three-by-three pattern lock and turns a finger stroke across its dots into a string of
 * dot numbers. onMeasure lays the nine dots out as squares. The touch handler selects dots and
 * reshapes one shared Path from their centers to the finger, and onDraw paints the dot rings and
 * that path. When the finger lifts, a PatternChecker judges the string, and its Status decides
 * whether an error is shown and whether the view resets itself after one second.
 */
package eldano.sinde.baselibrary.base.components.SwipeLockView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SwipeLockView extends View {
    /**
     * Colors are read at draw time, so changing these fields takes effect on the next invalidate.
     * Dots use normalColor for both normal and selected rings, selectedColor colors only the line,
     * and errorColor marks a rejected pattern.
     */
    public int normalColor = Color.argb(255, 78, 138, 223);
    public int selectedColor = Color.argb(255, 78, 138, 223);
    public int errorColor = Color.argb(255, 252, 84, 52);
    private PatternChecker listener;

    /**
     * Status returned by the checker. Normal keeps the pattern on screen, then resets it after a
     * delay. Select leaves it on screen. error, or any other value including null, recolors it
     * with errorColor before resetting.
     */
    public enum Status {Normal, Select, error}

    /**
     * dots holds the nine nodes in row-major order, numbered 1 to 9; selectedDots holds them in
     * the order the finger reached them.
     */
    private List<DotNode> dots = new ArrayList<>();
    private List<DotNode> selectedDots = new ArrayList<>();
    private Path linePath = new Path();
    private PathPainter linePainter = null;
    /**
     * True from a touch-down on a dot until reset runs; while it is true, new touch-downs are
     * ignored.
     */
    private boolean drawing = false;

    public SwipeLockView(Context context) {
        super(context);
        initDots();
    }

    public SwipeLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDots();
    }

    public SwipeLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDots();
    }

    /**
     * A DotNode draws on the canvas it was last given, so the current canvas is set before each
     * draw.
     */
    private void drawDots(Canvas canvas) {
        for (DotNode dot : dots) {
            dot.canvas = canvas;
            dot.draw();
        }
    }

    /**
     * Rebuilds the whole path on each call, from the first selected center through each later one
     * to end. Does nothing while no dot is selected.
     */
    private void updateLinePath(Point end) {
        if (selectedDots.size() > 0) {
            linePath.reset();
            linePath.moveTo(selectedDots.get(0).bounds.centerX(), selectedDots.get(0).bounds.centerY());
            for (int i = 1; i < selectedDots.size(); i++) {
                linePath.lineTo(selectedDots.get(i).bounds.centerX(), selectedDots.get(i).bounds.centerY());
            }
            linePath.lineTo(end.x, end.y);
            this.invalidate();
        }
    }

    /**
     * clear drops earlier entries from the list but leaves their statuses as they are.
     */
    private void selectDot(DotNode node, boolean clear) {
        if (clear)
            selectedDots.clear();

        node.status = Status.Select;
        selectedDots.add(node);

        this.invalidate();
    }

    /**
     * Bounds stay null until onMeasure fills them.
     */
    private void initDots() {
        for (int j = 0; j < 9; j++) {
            dots.add(new DotNode(j + 1));
        }
        linePainter = new PathPainter(linePath);
    }

    private void drawLinePath(Canvas canvas) {
        linePainter.draw(canvas);
    }

    /**
     * Also run by the delayed Runnables posted on finger-up and by ACTION_CANCEL.
     */
    public void reset() {
        drawing = false;
        selectedDots.clear();
        for (DotNode node : dots) {
            node.status = Status.Normal;
        }
        linePainter.status = Status.Normal;
        linePath.reset();
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a measure pass has given the dots their bounds.
        if (viewWidth != 0) {
            drawDots(canvas);
            drawLinePath(canvas);
        }
    }

    private int viewWidth;
    private int viewHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        // 三宫格
        if (viewWidth != 0) {
            // Example: a 500 by 700 view gives size 500, squareSize 100, dx 0 and dy 100. Dot
            // columns then start at x 0, 200 and 400, and rows at y 100, 300 and 500. Each row is
            // dot, gap, dot, gap, dot: five squares filling the centered square area.
            int size = Math.min(viewWidth, viewHeight);
            int squareSize = size / 5;
            int dx = Math.abs(size - viewWidth) / 2;
            int dy = Math.abs(size - viewHeight) / 2;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    // Existing Rects are updated in place, so later measure passes reuse them.
                    if (dots.get(row * 3 + col).bounds == null) {
                        dots.get(row * 3 + col).bounds = new Rect(col * (squareSize + squareSize) + dx, row * (squareSize + squareSize) + dy, col * (squareSize + squareSize) + dx + squareSize, row * (squareSize + squareSize) + dy + squareSize);
                    } else {
                        dots.get(row * 3 + col).bounds.left = col * (squareSize + squareSize) + dx;
                        dots.get(row * 3 + col).bounds.top = row * (squareSize + squareSize) + dy;
                        dots.get(row * 3 + col).bounds.right = dots.get(row * 3 + col).bounds.left + squareSize;
                        dots.get(row * 3 + col).bounds.bottom = dots.get(row * 3 + col).bounds.top + squareSize;
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch-down inside a dot starts a pattern, and returning true keeps the
                // rest of the gesture coming. A miss falls through to super.onTouchEvent.
                if (!drawing) {
                    for (DotNode node : dots) {
                        if (node.bounds.contains(x, y)) {
                            drawing = true;
                            selectDot(node, true);
                            return true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    DotNode dot = null;
                    // Picks a dot under the finger that is not already selected. Only dots the
                    // finger actually enters are added, in that order.
                    for (DotNode node : dots) {
                        if (node.bounds.contains(x, y)) {
                            boolean skip = false;
                            for (DotNode n : selectedDots) {
                                if (n.bounds.contains(x, y)) {
                                    skip = true;
                                    break;
                                }
                            }
                            if (skip) {
                                dot = null;
                                continue;
                            }
                            dot = node;
                        }
                    }
                    // When a dot is added, the path is not extended in this event; the next move
                    // rebuilds it through the new center.
                    if (dot != null) {
                        selectDot(dot, false);
                    } else {
                        updateLinePath(new Point(x, y));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    if (listener != null) {
                        // Dot numbers are joined in selection order; for example, top-left,
                        // center, then bottom-right gives "159".
                        StringBuilder result = new StringBuilder("");
                        result.append(selectedDots.get(0).index);
                        for (int i = 1; i < selectedDots.size(); i++)
                            result.append(selectedDots.get(i).index);
                        SwipeLockView.Status status = listener.check(result.toString());
                        // Normal keeps the selected look for one second before reset. Select
                        // schedules nothing, so drawing stays true and the pattern stays until
                        // reset is called from outside.
                        if (status == SwipeLockView.Status.Normal) {
                            Handler handler = new Handler();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    reset();
                                }
                            };
                            handler.postDelayed(runnable, 1000);
                        } else if (status != SwipeLockView.Status.Select) {
                            for (DotNode dot : selectedDots)
                                dot.status = Status.error;
                            linePainter.status = Status.error;
                            Handler handler = new Handler();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    reset();
                                }
                            };
                            handler.postDelayed(runnable, 1000);
                        }
                    } else {
                        // Without a checker, the pattern is simply cleared after one second.
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                reset();
                            }
                        };
                        handler.postDelayed(runnable, 1000);
                    }
                    // Ends the line at the last selected center, dropping the segment that
                    // followed the finger.
                    updateLinePath(new Point(selectedDots.get(selectedDots.size() - 1).bounds.centerX(), selectedDots.get(selectedDots.size() - 1).bounds.centerY()));
                }
                break;
            // A cancelled gesture is cleared at once, with no delay.
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Draws the shared linePath as a 2dp stroke. The color is chosen on each draw, so the
     * normalColor set in the constructor is always replaced.
     */
    private class PathPainter {
        Status status = Status.Normal;
        Paint paint;
        Path path;

        PathPainter(Path path) {
            this.path = path;
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(normalColor);
        }

        void draw(Canvas canvas) {
            if (status == Status.error) {
                paint.setColor(errorColor);
            } else {
                paint.setColor(selectedColor);
            }
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Ring radius is half the bound width minus the stroke width; for example, squareSize 100 at
     * density 2 gives a 4px stroke and a 46px radius. Selected and error dots also get a filled
     * center of 5dp radius.
     */
    private class DotNode {
        Paint paint = new Paint();
        Rect bounds;
        int index;
        Status status = Status.Normal;
        Canvas canvas;

        /**
         * Bounds are filled in by onMeasure, and the canvas by drawDots.
         */
        DotNode(int index) {
            this(null, null);
            this.index = index;
        }

        DotNode(Canvas canvas, Rect bounds) {
            paint.setAntiAlias(true);
            paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            paint.setStyle(Paint.Style.STROKE);
            this.canvas = canvas;
            this.bounds = bounds;
        }

        void draw() {
            if (status == Status.Normal) {
                paint.setColor(normalColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), (bounds.width() / 2) - paint.getStrokeWidth(), paint);
            } else {
                paint.setColor(status == Status.Select ? normalColor : errorColor);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), (bounds.width() / 2) - paint.getStrokeWidth(), paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), 5 * getResources().getDisplayMetrics().density, paint);
            }
        }
    }

    public void setListener(PatternChecker listener) {
        this.listener = listener;
    }

    /**
     * Receives the digit string when the finger lifts and returns the Status that decides the
     * view's feedback.
     */
    public interface PatternChecker {
        Status check(String pattern);
    }
}
