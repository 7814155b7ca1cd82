/*
 * Draws a vertical battery icon: an outlined rounded body with a small filled cap, plus green
 * level bars or a red stub. onDraw computes the body rectangle in drawBody first, and drawLevels
 * then places bars inside it, so the two must run in that order. While charging, each frame draws
 * a growing number of bars and schedules one redraw 500 ms later. Otherwise the bar count follows
 * the battery percentage.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * <p>BatteryView is a self-defined UI that displays a battery level.</p>
 * <p>Usage:</p>
 * <p>Declare val <i>batteryView</i> = new BatteryView(activity); // Hold a reference to
 * an instance of <strong>BatteryView</strong> and keep it alive for the whole Activity</p>
 * <p>Add <i>batteryView</i> to the parent view hierachy.</p>
 * <p>Update the battery status: battery.setBattery(new_percentage); // update battery percent</p>
 * <p>Update the charging status: battery.startCharging(); or battery.stopCharging();</p>
 */
public class BatteryView extends View {
    /**
     * Number of bars. Both the body height and each bar's height are derived from it, so changing
     * it rescales the whole icon.
     */
    public int levels = 5;
    /**
     * Width-to-height ratio of the icon's bounding box; 0.4 makes it 2.5 times as tall as it is
     * wide.
     */
    private float ratio = 0.4f;
    private float density = 1.0f;
    private Paint paint = new Paint();
    private boolean charging = false;
    /**
     * Percentage from 0 to 100. The default of 10 is below one level at five levels, so the red
     * stub is drawn.
     */
    private int battery = 10;
    private RectF outerRect = new RectF();
    private RectF capRect = new RectF();
    private int animStep = 1;
    private RectF barRect = new RectF();
    private boolean redrawPosted = false;
    
    public BatteryView(Context context) {
        super(context);
        this.init(context);
    }
    
    public BatteryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }
    
    public BatteryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }
    
    private void init(Context context) {
        this.density = context.getResources().getDisplayMetrics().density;
        this.paint.setAntiAlias(true);
    }
    
    private void drawBody(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(this.density);
        this.paint.setColor(Color.BLACK);
    
        // The box starts at full width and is shrunk to fit the height. For a 40x200 view, the box
        // is 40x100, levelHeight is 100/7 ≈ 14.29, and the body spans about 58 to 141 vertically
        // and 1 to 39 horizontally at density 1.
        float bboxHeight = this.getMeasuredWidth() / this.ratio;
        float bboxWidth = this.getMeasuredWidth();
    
        if (bboxHeight > this.getMeasuredHeight()) {
            bboxHeight = this.getMeasuredHeight();
            bboxWidth = bboxHeight * this.ratio;
        }
    
        // The box holds levels plus two level heights: levels plus one for the body, half a level
        // for the cap, and the rest spare.
        float levelHeight = bboxHeight / (this.levels + 2);
    
        this.outerRect.left = (int) ((this.getMeasuredWidth() - bboxWidth) / 2f + this.density);
        this.outerRect.top = (int) ((this.getMeasuredHeight() - (this.levels + 1) * levelHeight) / 2f + this.density);
        this.outerRect.right = (int) (this.outerRect.left + bboxWidth - this.density * 2f);
        this.outerRect.bottom = (int) (this.outerRect.top + (this.levels + 1) * levelHeight - this.density * 2f);
    
        // The corner radius is the body's height-to-width ratio, about 83/38 ≈ 2.2 pixels in the
        // example above.
        float corner = this.outerRect.height() / this.outerRect.width();
    
        canvas.drawRoundRect(this.outerRect, corner, corner, paint);
    
        capRect.top = this.outerRect.top - levelHeight / 2f;
        capRect.bottom = this.outerRect.top;
        capRect.left = (this.getMeasuredWidth() - this.outerRect.width() / 2f) / 2f;
        capRect.right = capRect.left + this.outerRect.width() / 2f;
    
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(capRect, paint);
    }
    
    private void drawLevels(Canvas canvas) {
        // Each bar is levelHeight tall and separated by margin = levelHeight/levels. All the bars
        // together take levels·(levelHeight+margin), which equals exactly the body height.
        float levelHeight = this.outerRect.height() / (this.levels + 1);
    
        if (this.charging) {
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.FILL);
        
            float margin = levelHeight / this.levels;
        
            barRect.left = this.outerRect.left + this.density;
            barRect.right = this.outerRect.right - this.density;
        
            for (int i = 0; i < this.animStep; ++i) {
                barRect.bottom = this.outerRect.bottom - margin / 2f - (levelHeight + margin) * i;
                barRect.top = barRect.bottom - levelHeight;
                canvas.drawRect(barRect, paint);
            }
        
            // animStep cycles 1..levels, adding a bar per frame. A redraw is posted every 500 ms
            // while charging is true, one at a time.
            this.animStep = this.animStep != this.levels ? this.animStep + 1 : 1;
        
            if (!this.redrawPosted) {
                this.redrawPosted = true;
                this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BatteryView.this.redrawPosted = false;
                        BatteryView.this.invalidate();
                    }
                }, 500);
            }
            return;
        }
    
    
        boolean green = false;
    
        float batteryPercent = (float) this.battery / 100f;
    
        float margin = levelHeight / this.levels;
    
        barRect.left = this.outerRect.left + this.density;
        barRect.right = this.outerRect.right - this.density;
    
        int level = 0;
    
        // Scans from the top level downward for the highest level whose fraction the battery
        // reaches, then fills that many bars. At 65% with five levels, 0.65 ≥ 0.6 first at level
        // 3, so three green bars are drawn.
        for (level = this.levels; level > 0; -- level) {
            if (batteryPercent >= (float) level * 1f / this.levels) {
                paint.setColor(Color.GREEN);
                paint.setStyle(Paint.Style.FILL);
            
                for (int i = 0; i < level; ++i) {
                    barRect.bottom = this.outerRect.bottom - margin / 2f - (levelHeight + margin) * i;
                    barRect.top = barRect.bottom - levelHeight;
                    canvas.drawRect(barRect, paint);
                }
            
                green = true;
            
                break;
            }
        }
    
        // Reached when the battery is below 1/levels, such as under 20% with five levels. A single
        // red bar two thirds of a level tall is drawn at the body's bottom.
        if (!green) {
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);
        
            barRect.bottom = this.outerRect.bottom;
            barRect.left = this.outerRect.left + this.density;
            barRect.right = this.outerRect.right - this.density;
            barRect.top = barRect.bottom - levelHeight * 2f / 3f;
        
            canvas.drawRect(barRect, paint);
        }
    }
    
    public void startCharging() {
        this.charging = true;
        this.invalidate();
    }

    /**
     * Only clears the flag. The next draw takes the non-charging branch and posts no further
     * redraw.
     */
    public void stopCharging() {
        this.charging = false;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Drawing is skipped until the view has been measured with a non-zero height.
        if (this.getMeasuredHeight() > 0) {
            drawBody(canvas);
            drawLevels(canvas);
        }
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }
}
