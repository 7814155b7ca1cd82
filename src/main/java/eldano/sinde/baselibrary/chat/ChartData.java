/*
 * Holds what STChatView draws: bar and line charts read labels and the series map of value lists
 * keyed by caption, while pie charts read pies and title. The type field picks the kind of chart.
 */
package eldano.sinde.baselibrary.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置参数
 * 
 */
public class ChartData<T, V extends Number> {
	public static class PieSlice {
		public String label;
		public Float value;

	}

	// 图表的数据
	List<PieSlice> pies;

	String title = null;
	// 坐标
	public V maxValue = null;

	// 标志值，X轴的坐标值
	List<T> labels;

	// 绘图数据
	Map<String, List<V>> series;

	// 类型 默认值0表示柱形图，1表示饼形图，2表示曲线
	int type = 0;

	public ChartData() {
		labels = new ArrayList<T>();
		series = new HashMap<String, List<V>>();
	}

	/**
	 * The list and map are kept as given, not copied, so the view's downsampling replaces entries
	 * in the caller's own map.
	 */
	public ChartData(int type, List<T> labels, Map<String, List<V>> series) {
		this.labels = labels;
		this.series = series;
		this.type = type;
	}

	public ChartData(List<T> labels, Map<String, List<V>> series) {
		this.labels = labels;
		this.series = series;
		this.type = 0;
	}

}
