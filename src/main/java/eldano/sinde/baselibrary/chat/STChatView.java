/*
 * Draws a ChartData as a horizontally scrollable bar chart (type 0), a polyline chart (type 2) or
 * a ring-shaped pie for any other type, on a white background. setChartData marks the data dirty,
 * and the next getMaxValue call rescans the series for the maximum and recomputes contentWidth and
 * maxScrollX, then caches them. onMeasure records the view size, and onDraw dispatches to the draw
 * methods in an order where earlier ones set the scale fields that later ones read. Touch drags
 * move scrollX within [0, maxScrollX], a horizontal fling hands its velocity to ScrollHandler, and
 * a short tap calls the stored click listener.
 */
package eldano.sinde.baselibrary.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义的图表控件，包括柱形图，饼形图，曲线图
 */
public class STChatView<T, V extends Number> extends View {
	private String tag = "STChatView";

	// 屏幕宽度
	private int screenWidth = 0;
	private float density = 1f;// 设备密度,缩放比例

	// 图形属性
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Right edge in pixels up to which the X axis and bars are drawn; getMaxValue makes it at
	 * least viewWidth, or wider when the bar groups need more room.
	 */
	private int contentWidth = 0;

	/**
	 * These three values are in dp here and become pixels when initDimens multiplies them by
	 * density, truncated to int: 60 at density 1.5 gives 90.
	 */
	private int leftPadding = 60;// 距离左边空间
	private int bottomPadding = 30;// 距离下边空间
	private int topPadding = 30;// 距离上边空间

	private int axisColor = Color.BLACK;// 坐标轴颜色
	/**
	 * Set to a fifth of the height between the paddings in onMeasure and drawYLabels; bar heights
	 * are measured in multiples of it.
	 */
	private int stepHeight = 0;// Y轴等分刻度间隔
	private int labelWidth = 0;// 柱形标签宽度
	private int barWidth = 20;// 柱的宽度
	private int barGroupSpacing = 30;// 柱组的间隔

	/**
	 * Series or slice i uses colors[i % 7], so the eighth one reuses blue.
	 */
	private int[] colors = { Color.BLUE, Color.GREEN, Color.RED, Color.CYAN,
			Color.DKGRAY, Color.GRAY, Color.MAGENTA };// 颜色
	private int touchSlop = 1;
	/**
	 * Converted to pixels with rounding in initDimens: 11 at density 2 gives (int)(22.5) = 22.
	 */
	private int textSize = 11;

	// 刻度
	private float valuePerStep = 0f;
	// velocity、downX、downY、scrollDelta、scrollX
	private int stepCount;
	/**
	 * Horizontal offset subtracted from each bar's x; touch moves and ScrollHandler keep it within
	 * [0, maxScrollX], and setChartData resets it to 0.
	 */
	private int scrollX = 0;
	/**
	 * X of the last accepted move, which is updated only once the finger has travelled 15 px from
	 * it, so small moves add up until they pass that threshold.
	 */
	private int downX;
	/**
	 * X at ACTION_DOWN, kept so that ACTION_UP can measure the total travel for tap detection.
	 */
	private int downStartX;
	private int downY;
	private int scrollDelta;
	/**
	 * Set in getMaxValue to contentWidth - viewWidth + leftPadding + 20.
	 */
	private int maxScrollX = 0;
	/**
	 * Obtained at the start of any event when it is null, and recycled on UP and CANCEL.
	 */
	private VelocityTracker velocityTracker;
	private int maxFlingVelocity;
	private int legendWidth = 15;
	private int legendHeight = 15;
	private int barGap = 2;

	/**
	 * Set by setChartData and cleared by getMaxValue once it has rescanned the data.
	 */
	private boolean dataDirty = false;
	/**
	 * Largest series value from the last scan; drawBars picks its scaling branch by whether this
	 * exceeds 1.
	 */
	private float cachedMaxValue = 0;

	private ChartData<T, V> chartData = null;
	private ScrollHandler scrollHandler;

	private OnClickListener clickListener = null;

	/**
	 * Animates a fling by moving the outer scrollX one step per message. Being an inner class, it
	 * writes the view's fields directly, and the weak reference serves only to stop work once the
	 * view is gone. It is created in initDimens, so it uses the looper of the thread that builds
	 * the view.
	 */
	private class ScrollHandler extends Handler {
		private WeakReference<STChatView> viewRef;
		boolean scrolling = false;
		int velocity = 0;
		int step = 0;
		int frames = 0;

		ScrollHandler(STChatView view) {
			viewRef = new WeakReference<STChatView>(view);
		}

		/**
		 * Goes through the outer scrollHandler field, which is this same instance. Zeroing step
		 * makes the next fling recompute it from its own velocity.
		 */
		public void reset() {
			scrollHandler.removeMessages(1);
			scrolling = false;
			step = 0;
			frames = 0;
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			STChatView self = viewRef.get();
			if (self != null) {
				if (step == 0) {
					step = velocity / 100;
				}
				scrollDelta = scrollX - step;

				scrollX = (scrollDelta >= 0) ? ((scrollDelta > maxScrollX) ? maxScrollX
						: scrollDelta)
						: 0;
				invalidate();

				// The check happens before frames is incremented, so a fling that hits neither
				// bound handles 21 messages, from frames 0 through 20.
				if (scrollX == 0 || scrollX == maxScrollX || frames++ == 20) {
					reset();
				} else {
					// The next frame is scheduled 5 ms later.
					sendEmptyMessageDelayed(1, 5);
				}
			}
		}

	};

	/**
	 * Each constructor ends in initDimens, which must run only once because it scales the size
	 * fields in place.
	 */
	public STChatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initDimens(context);
	}

	public STChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initDimens(context);
	}

	public STChatView(Context context) {
		super(context);
		this.initDimens(context);
	}

	/**
	 * Always two decimals, so 0.5 gives "0.50".
	 */
	private String formatValue(float value) {
		DecimalFormat fmt = new DecimalFormat("0.00");
		return fmt.format(value);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		// contentWidth is cleared by setChartData. Until getMaxValue computes it, it defaults to the
		// view width.
		if (contentWidth <= 0)
			contentWidth = viewWidth;
		// For example, a height of 400 with both paddings at 45 gives (400 - 90) / 5 = 62.
		stepHeight = (viewHeight - bottomPadding - topPadding) / 5;
		invalidate();
	}

	private void initDimens(Context context) {
		// ----获取屏幕的宽度和像素比例
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		density = getResources().getDisplayMetrics().density;

		leftPadding *= density;
		bottomPadding *= density;
		topPadding *= density;
		// Bar category labels are sized by the group width in drawBars, not by this field.
		labelWidth = (int) (50 * density);
		barWidth *= density;
		barGroupSpacing *= density;
		barGap *= density;
		legendWidth *= density;
		legendHeight *= density;

		// The maximum fling velocity caps the VelocityTracker result computed on ACTION_UP.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		maxFlingVelocity = ViewConfiguration.get(context)
				.getScaledMaximumFlingVelocity();
		textSize = (int) (textSize * density + 0.5f);

		scrollHandler = new ScrollHandler(this);
	}

	@SuppressLint("DrawAllocation")
	private synchronized void drawAxes(android.graphics.Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(axisColor);

		// Y轴线
		int startY = viewHeight - bottomPadding;

		canvas.drawLine(leftPadding, viewHeight - bottomPadding, leftPadding,
				topPadding, paint);

		// X轴线
		canvas.drawLine(leftPadding, startY, contentWidth, startY, paint);

	}

	private void drawRect(Canvas canvas, Rect rect, Paint paint) {
		canvas.drawRect(rect, paint);
	}

	/**
	 * 在指定的矩形内绘制字符串（此方法的出现时为了方便显示坐标轴上的文字）
	 * 
	 * @param canvas
	 * @param text
	 * @param rect
	 */
	private void drawText(android.graphics.Canvas canvas, String text, Rect rect) {
		if (text == null) {
			text = "";
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTextSize(textSize);
		android.graphics.Paint.FontMetricsInt fontMetrics = paint
				.getFontMetricsInt();

		// Y轴文字的基线
		int baseline = (rect.bottom + rect.top - fontMetrics.bottom - fontMetrics.top) / 2;
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, rect.centerX(), baseline, paint);
	}

	/**
	 * Keeps every (step + 1)th value, where step = size / points, and stores the result under
	 * caption in chartData.series, replacing the original list. With 1000 values and points 300,
	 * step is 3 and indices 0, 4, 8, ... are kept, which gives 250 values. The caller must pass
	 * points of at least 1.
	 */
	private void downsample(List<V> values, int points, String caption) {
		List<V> points2Draw;
		int step = values.size() / points;

		points2Draw = new ArrayList<V>();
		int idx = 0;
		while (idx < values.size()) {
			points2Draw.add(values.get(idx));
			idx = idx + step + 1;
		}
		chartData.series.put(caption, points2Draw);
	}

	@SuppressLint("DrawAllocation")
	private synchronized void drawYLabels(android.graphics.Canvas canvas) {
		float val;

		int valY = 0;
		String sVal;

		Rect rect = new Rect();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(axisColor);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		valY = viewHeight - bottomPadding;
		// This call rescans the data when setChartData has marked it dirty.
		val = getMaxValue();

		if (val > 1) {
			stepCount = 5;
			stepHeight = (viewHeight - bottomPadding - topPadding) / stepCount;
			valuePerStep = val / stepCount;
			for (int i = 0; i < stepCount + 1; i++) {
				sVal = "";
				valY = viewHeight - bottomPadding - stepHeight * i;
				rect.left = 0;
				rect.bottom = valY;
				rect.top = rect.bottom - stepHeight;
				rect.right = leftPadding;
				int tick = (int) (valuePerStep * i);
				sVal = (val < 5) ? formatValue(valuePerStep * i) : String
						.format("%s", tick);
				canvas.drawText(sVal, rect.centerX(), valY, paint);
			}
		} else {
			// 数值都在1以内
			val = 1;
			stepCount = 5;
			valuePerStep = val / stepCount;
			for (int i = 0; i < stepCount + 1; i++) {
				sVal = "";
				valY = viewHeight - bottomPadding - stepHeight * i;
				rect.left = 0;
				rect.bottom = valY;
				rect.top = rect.bottom - stepHeight;
				rect.right = leftPadding;
				int tick = 20 * i;
				sVal = String.format("%s%s", tick, "%");
				canvas.drawText(sVal, rect.centerX(), valY, paint);
			}
		}

	}

	@SuppressLint("DrawAllocation")
	private synchronized void drawBars(Canvas canvas) {
		if (chartData.series.size() <= 0) {
			// 数据为空
			return;
		}

		// One pixel above the X axis, so that bars do not cover the axis line.
		int startY = viewHeight - bottomPadding - 1;
		int startX = 0;
		// True only for the first series, so the category labels under each group are drawn once.
		boolean drawLabels = true;
		int seriesCount = chartData.series.size();

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLUE);

		Rect rect = new Rect();
		int colorIdx = 0;
		int index = 0;

		for (String seriesName : chartData.series.keySet()) {
			colorIdx = colorIdx % colors.length;
			paint.setColor(colors[colorIdx]);

			// 绘制图例
			int width = (viewWidth - leftPadding) / seriesCount;
			rect.top = 0;
			rect.left = index * width + leftPadding;
			rect.right = rect.left + legendWidth;
			rect.bottom = legendHeight;
			drawRect(canvas, rect, paint);

			// The name text starts 10 px right of the swatch and runs to the end of this series'
			// legend slot.
			rect.left = rect.right + 10;
			rect.right = leftPadding + width * (index + 1);
			rect.bottom = legendHeight;
			drawText(canvas, seriesName, rect);

			colorIdx++;

			int barHeight;
			int drawingX = barGroupSpacing + leftPadding;

			// 计算每组柱形的起始坐标X
			drawingX += (barWidth + barGap) * index;

			int barIndex = 0;
			List<V> points2Draw = chartData.series.get(seriesName);
			// 绘制数据
			for (V point : points2Draw) {
				// Only Integer and Float values get a height here, and negatives are clamped to 0.
				// Any other Number type draws a zero-height bar labelled "0.0".
				if (cachedMaxValue > 1) {
					float v = 0;
					float raw;
					if (point instanceof Integer) {
						raw = (Integer) point;
						v = (raw > 0) ? raw : 0;
					} else if (point instanceof Float) {
						raw = (Float) point;
						v = (raw > 0) ? raw : 0;
					} else {
						raw = 0;
					}
					// With stepHeight 62 and valuePerStep 50, a value of 125 gives 62 * 125 / 50 =
					// 155 px.
					barHeight = (int) (stepHeight * v / valuePerStep);

					// This matches the per-group step in getMaxValue: at density 1 with two series
					// it is 20 + 30 + 22 = 72 px.
					startX = drawingX + (barWidth + barGroupSpacing)
							+ ((seriesCount - 1) * (barWidth + barGap)); // 下一组数据的起点X

					// 开始X + 柱形宽度 + 组间距 + (组数量 – 1) * (柱形宽度 + 柱形间距)

					// 跳过在可视范围外的数据
					if (drawingX - scrollX < (leftPadding)
							|| drawingX - scrollX > contentWidth) {
						// 获得下一组柱形起点坐标
						drawingX = startX;
					} else {
						// Reached only when the bar's scrolled left edge lies between leftPadding
						// and contentWidth. Bars outside that range are skipped, but drawingX
						// still advances to the next group.
						canvas.drawRect(
								new Rect(drawingX - scrollX, startY - barHeight,
										drawingX + barWidth - scrollX,
										startY), paint);

						if (drawLabels) {
							// 绘制标签
							rect.top = viewHeight - bottomPadding;
							// The label rect spans the whole group plus half the group spacing on
							// each side. Labels are cast to String, so bar charts need String
							// labels.
							rect.left = drawingX - scrollX - (barGroupSpacing / 2);
							rect.bottom = viewHeight;
							// 右侧为下组数据的左边
							rect.right = drawingX
									- scrollX
									+ (barWidth + barGap)
									* seriesCount
									+ (barGroupSpacing / 2);
							// A bar without a label gets an empty one.
							drawText(canvas,
									chartData.labels.size() > barIndex ? (String) chartData.labels
											.get(barIndex) : "", rect);
						}

						// 绘制数据
						rect.bottom = startY + 5 - barHeight;
						// The value text sits in a 50 px tall rect whose bottom is 5 px below the
						// bar top.
						rect.left = drawingX - scrollX;
						rect.right = rect.left + barWidth;
						rect.top = rect.bottom - 50;
						drawText(canvas, "" + raw, rect);

						// 获得下一组柱形起点左边
						drawingX = startX;
					}

				} else {
					// Used when the maximum is at most 1, with valuePerStep at 0.2. Any Number
					// type is converted here and negatives are not clamped. With stepHeight 62, a
					// value of 0.5 gives 62 * 0.5 / 0.2 = 155 px.
					Float value = point.floatValue();
					barHeight = (int) (stepHeight * value / valuePerStep);

					startX = drawingX + (barWidth + barGroupSpacing)
							+ ((seriesCount - 1) * (barWidth + barGap)); // 下一组数据的起点X

					// 开始X + 柱形宽度 + 组间距 + (组数量 – 1) * (柱形宽度 + 柱形间距)

					// 跳过在可视范围外的数据
					if (drawingX - scrollX < (leftPadding)
							|| drawingX - scrollX > contentWidth) {
						// 获得下一组柱形起点坐标
						drawingX = startX;
					} else {
						canvas.drawRect(
								new Rect(drawingX - scrollX, startY - barHeight,
										drawingX + barWidth - scrollX,
										startY), paint);

						if (drawLabels) {
							// 绘制标签
							rect.top = viewHeight - bottomPadding;
							rect.left = drawingX - scrollX - (barGroupSpacing / 2);
							rect.bottom = viewHeight;
							// 右侧为下组数据的左边
							rect.right = drawingX
									- scrollX
									+ (barWidth + barGap)
									* seriesCount
									+ (barGroupSpacing / 2);

							drawText(canvas,
									chartData.labels.size() > barIndex ? (String) chartData.labels
											.get(barIndex) : "", rect);
						}

						// 绘制数据
						rect.bottom = startY + 5 - barHeight;
						rect.left = drawingX - scrollX;
						rect.right = rect.left + barWidth;
						rect.top = rect.bottom - 50;
						drawText(canvas, "" + value, rect);

						// 获得下一组柱形起点左边
						drawingX = startX;
					}
				}
				// The label is picked by the bar's position within its series, and an empty string
				// is used past the end of labels.
				barIndex++;
			}
			index++;
			drawLabels = false;
		}
	}

	/**
	 * The side of the square is min(shorter side - 2 * topPadding, longer side / 2). For a 1080 x
	 * 600 view with topPadding 90 that is min(420, 540) = 420, and the pie then starts at
	 * topPadding. It is centred vertically only when the half of the longer side is the smaller
	 * value.
	 */
	private void drawPie(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(colors[0]);
		paint.setAntiAlias(true);
		if (chartData.pies == null || chartData.pies.size() <= 0) {
			return;
		}
		// Android measures arc angles clockwise from 3 o'clock, so the first slice starts up and
		// to the right.
		float startAngle = -55;

		int size = viewWidth > viewHeight ? viewHeight : viewWidth;
		size -= topPadding * 2;
		int baseline = viewWidth > viewHeight ? viewWidth : viewHeight;
		baseline /= 2;
		int realSize = Math.min(size, baseline);

		// 顶点
		RectF pieRectf = new RectF();
		pieRectf.top = realSize == baseline ? (viewHeight - realSize) / 2
				: topPadding;
		pieRectf.left = topPadding;
		pieRectf.bottom = pieRectf.top + realSize;
		pieRectf.right = pieRectf.left + realSize;

		// 饼形图数据总和
		float all = getAllPieValues();
		Rect rect = new Rect();

		for (int i = 0; i < chartData.pies.size(); ++i) {
			ChartData.PieSlice pie = chartData.pies.get(i);
			paint.setColor(colors[i % colors.length]);
			// Each sweep is proportional to the slice's share of the total: 25 out of 100 sweeps
			// 90 degrees.
			canvas.drawArc(pieRectf, startAngle, (pie.value / all) * 360, true, paint);
			startAngle += (pie.value / all) * 360;

			// 绘制图例
			rect.top = (int) pieRectf.top + barGroupSpacing * i;
			rect.left = (int) pieRectf.right + barGroupSpacing;
			rect.bottom = rect.top + legendHeight;
			rect.right = rect.left + legendWidth;
			drawRect(canvas, rect, paint);

			rect.left = rect.right;
			rect.right = viewWidth;
			drawText(canvas, pie.label + " " + pie.value, rect);
		}

		// A white disc with a diameter of three quarters of the side turns the pie into a ring,
		// and the title is centred inside it; a side of 420 gives a radius of 157.
		paint.setColor(Color.WHITE);
		canvas.drawCircle(pieRectf.centerX(), pieRectf.centerY(),
				realSize * 3 / 8, paint);

		// 中间的文字
		drawText(canvas,
				chartData.title == null ? "" : chartData.title,
				new Rect((int) pieRectf.left, (int) pieRectf.top,
						(int) pieRectf.right, (int) pieRectf.bottom));
	}

	@SuppressLint("DrawAllocation")
	private void drawAxisLabels(Canvas canvas) {
		int x = 0;
		int y = 0;
		float val;

		String sVal;
		Rect rect = new Rect();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(axisColor);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		x = leftPadding;
		y = viewHeight - bottomPadding;
		val = getMaxValue();
		if (chartData.maxValue != null && chartData.maxValue.intValue() > 0)
			val = (val > chartData.maxValue.floatValue() ? val : chartData.maxValue.floatValue());
		int nstep = 5;
		float perstep = val / nstep;

		// //////////Y轴上的坐标刻度/////////////
		float heightstep = getMeasuredHeight() / (nstep + 1);
		// The loop starts at 1, so the zero level gets no label.
		for (int i = 1; i < nstep + 1; i++) {
			// 计算这个刻度的y坐标
			int valy = (int) (y - i * heightstep);

			// 绘制Y轴刻度上的数值
			rect.left = 0;
			rect.top = valy + (int) (10 * density);
			rect.right = x;
			rect.bottom = valy - (int) (10 * density);

			paint.setColor(axisColor);
			// The cast applies to perstep before the multiplication, so a perstep of 12.5 gives
			// the labels 12, 24, 36, ...
			sVal = String.format("%s", (int) perstep * i);
			canvas.drawText(sVal, rect.centerX(), valy, paint);

			// 这个刻度的y坐标轴
			paint.setColor(Color.GRAY);
			canvas.drawLine(x, valy, getMeasuredWidth(), valy, paint);
		}

		// //////////////X轴上的刻度/////////////////////////////
		int width = getMeasuredWidth() / (chartData.labels.size() + 1);
		int idx = x;

		// Label i - 1 goes at leftPadding + i * measuredWidth / (labels + 1) and is formatted with
		// %s, so any label type prints.
		for (int i = 1; i < chartData.labels.size() + 1; i++) {
			// X轴上的刻度
			int valx = idx + i * width;
			rect.left = valx - (int) (20 * density);
			rect.right = valx + (int) (20 * density);
			rect.top = y;
			rect.bottom = y + bottomPadding;
			paint.setColor(axisColor);
			canvas.drawText(String.format("%s", chartData.labels.get(i - 1)),
					valx, rect.centerY(), paint);
		}

	}

	/**
	 * 绘制拆线图
	 * 
	 * @param canvas
	 */
	private void drawLines(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.GRAY);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);

		for (String k : chartData.series.keySet()) {
			List<V> yvalues = chartData.series.get(k);
			int count = yvalues.size();

			float plotHeight = getMeasuredHeight() / 6 * 5;
			float max = getMaxValue();
			float plotWidth = getMeasuredWidth()
					/ (chartData.labels.size() + 1)
					* chartData.labels.size();
			float step = plotWidth / (count - 1);
			// Allows at most one point per 2 dp of width. When a series is too dense, it is
			// downsampled in place and drawing restarts, so the next pass sees the shorter list.
			// At a width of 600 px and density 2, 150 points fit: 1000 values give step 6 and keep
			// every seventh value, 143 in all, which then passes the check.
			if (count > 1 && (plotWidth / (2 * density)) / (count - 1) < 1) {
				// 这里需要对数据进行圆整
				downsample(yvalues, Math.max(1, (int) (plotWidth / (2 * density))), k);
				drawLines(canvas);
				return;
			}
			for (int i = 0; i < count - 1; i++) {
				Number valueF = yvalues.get(i);
				Number valueN = yvalues.get(i + 1);
				float dy = plotHeight * valueF.floatValue() / max;
				float dyn = plotHeight * valueN.floatValue() / max;
				canvas.drawLine((int) (leftPadding + i * step), (int) (getMeasuredHeight()
						- bottomPadding - dy), (int) (leftPadding + (i + 1) * step),
						(int) (getMeasuredHeight() - bottomPadding - dyn), paint);
			}
		}

	}

	/**
	 * Sums the slices so that drawPie can turn each value into a share of 360 degrees.
	 */
	private float getAllPieValues() {
		float all = 0;

		for (ChartData.PieSlice slice : chartData.pies) {
			all += slice.value;
		}
		return all;
	}

	private float getMaxValue() {
		// Cached until setChartData marks the data dirty. contentWidth is still widened to at least
		// viewWidth on each call.
		if (!dataDirty) {
			contentWidth = contentWidth > viewWidth ? contentWidth : viewWidth;
			return cachedMaxValue;
		}

		// Starting from 0 means data that is all negative yields a maximum of 0.
		Float max = 0f;
		int totalWidth;
		String key = null;
		if (chartData != null && chartData.series.size() > 0) {

			// 扫描数据的最大值
			for (String k : chartData.series.keySet()) {
				key = k;
				// Only Integer, Float and Double values take part; other Number types are ignored.
				for (Number n : chartData.series.get(k)) {
					if (n instanceof Integer) {
						int val = n.intValue();
						max = max > val ? max : val;
					} else if (n instanceof Float) {
						float val = n.floatValue();
						max = (max > val) ? max : val;
					} else if (n instanceof Double) {
						double val = n.doubleValue();
						max = (float) (max > val ? max : val);
					}
				}
			}

			int seriesCount = chartData.series.size();
			// Width of one bar group; it must match the startX advance in drawBars for scrolling
			// to reach the last group.
			int step = barGroupSpacing + (seriesCount - 1) * barGap
					+ ((barWidth) * seriesCount);

			// 计算内容宽度
			totalWidth = step * chartData.series.get(key).size();
			contentWidth = (totalWidth > viewWidth ? totalWidth : viewWidth);
			// For example, a 720 px content width in a 480 px view with leftPadding 60 gives
			// maxScrollX = 720 - 480 + 60 + 20 = 320.
			maxScrollX = contentWidth - viewWidth + leftPadding + 20;
		}
		// With null or empty data, the cached maximum becomes 0 and contentWidth is left
		// unchanged.
		cachedMaxValue = max;
		dataDirty = false;
		return max;
	}

	// *********************************************************************************//
	/**
	 * 在视图树中移除调用的视图树
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * 绘制柱形图或饼状图
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.WHITE);

		if (viewHeight == 0)
			return;

		if (chartData != null && chartData.type == 0) {
			// 绘制柱形图
			drawAxes(canvas);
			drawYLabels(canvas);
			drawAxes(canvas);
			drawBars(canvas);
		} else if (chartData != null && chartData.type == 2) {
			// 绘制曲线图
			drawAxes(canvas);
			drawAxisLabels(canvas);
			drawLines(canvas);
		} else if (chartData != null) {
			// 绘制饼状图
			drawPie(canvas);
		}
	}

	/**
	 * 创建监听 决定事件有view还是viewgroup进行处理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);

		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// 饼形图、曲线图或内容无需滚动时不拦截事件; with a click listener set, DOWN is always taken so
			// that the UP which clicks arrives.
			if (clickListener == null && ((chartData != null && (chartData.type == 1 || chartData.type == 2))
					|| contentWidth == viewWidth)) {
				break;
			}
			downX = (int) event.getX();
			downStartX = downX;
			downY = (int) event.getY();
			scrollHandler.reset();
			return true;

		case MotionEvent.ACTION_UP:
			VelocityTracker tracker = velocityTracker;
			final int pointerId = event.getPointerId(0);
			// Gives velocities in pixels per second, capped at the system maximum fling velocity.
			tracker.computeCurrentVelocity(1000, maxFlingVelocity);

			final int velocityX = Math.abs((int) tracker
					.getXVelocity(pointerId));
			final int velocityY = Math.abs((int) tracker
					.getYVelocity(pointerId));
			if (chartData != null && chartData.type == 0 && velocityX > velocityY) {
				// The sign is kept, so the fling direction follows the swipe.
				scrollHandler.velocity = (int) tracker.getXVelocity(pointerId);
				scrollHandler.sendEmptyMessage(1);
			}
			// Distance from the DOWN point, not from the last accepted move.
			final int deltaX = Math.abs((int) event.getX() - downStartX);

			// X轴滑动速度不大，且手指点击范围 後调用曲线图或饼形图的点击事件
			if (velocityX < 100 && deltaX < 20
					&& clickListener != null) {
				clickListener.onClick(this);
			}

			velocityTracker.recycle();
			velocityTracker = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.recycle();
			velocityTracker = null;
			scrollHandler.reset();
			break;

		case MotionEvent.ACTION_MOVE:
			final int eventX = (int) event.getX();
			final int delta = eventX - downX;
			// Moves of under 15 px from downX are ignored and do not update downX.
			if (Math.abs(delta) < 15) {
				break;
			}

			downX = eventX;
			// Dragging right gives a positive delta, which lowers scrollX and reveals earlier
			// bars.
			scrollDelta = scrollX - delta;

			scrollX = (scrollDelta >= 0) ? ((scrollDelta > maxScrollX) ? maxScrollX
					: scrollDelta)
					: 0;
			// Keeps parent views from taking over the horizontal drag once scrolling has started.
			getParent().requestDisallowInterceptTouchEvent(true);
			invalidate();
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The listener is not passed to View, so it runs only from the UP branch of onTouchEvent,
		// and having one set makes DOWN always consumed.
		clickListener = l;
	}

	/**
	 * Clearing contentWidth and marking the data dirty makes the next getMaxValue call, during the
	 * next draw, recompute the maximum, the content width and the scroll limit.
	 */
	public void setChartData(ChartData<T, V> chartData) {
		this.chartData = chartData;
		dataDirty = true;
		scrollX = 0;
		contentWidth = 0;
		invalidate();
	}
}
