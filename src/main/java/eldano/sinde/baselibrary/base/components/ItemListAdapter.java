package eldano.sinde.baselibrary.base.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eldano.sinde.baselibrary.R;

import java.util.List;

/**
 * 带侧滑功能按钮的列表适配器
 * @param <T>
 */
@SuppressWarnings("all")
public abstract class ItemListAdapter<T> extends BaseAdapter implements AdapterCallback {
	private Context context;
	protected LayoutInflater inflater;
	/**
	 * May be null, and getCount then reports 0. setItems swaps this reference without calling
	 * notifyDataSetChanged.
	 */
	protected List<T> items;

	public ItemListAdapter(Context context, List<T> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}

	public void setItems(List<T> items) {
		this.items = items;
	}

	public List<T> getItems() {
		return this.items;
	}

	@Override
	public int getCount() {
		return this.items == null ? 0 : this.items.size();
	}

	@Override
	public T getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id does not follow its item when items are inserted or
		// removed.
		return position;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN) 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view that isn't a ListItemView has no swipe buttons to reuse, so it is
		// dropped and a new row is built.
		if (convertView == null || !(convertView instanceof ListItemView)) {
			convertView = null;
		}

		if (convertView == null) {
			// convertView is always null at this point, so createItemView has to create a fresh
			// item view here.
			View itemView = createItemView(position, convertView, parent);
			convertView = new ListItemView(context);
			((ListItemView) convertView).addItemView(itemView);
			((ListItemView) convertView).callback = this;
		} else {
			ListItemView listItem = (ListItemView) convertView;
			View itemView = listItem.getItemView();
			// The recycled row is reset before its content is rebound, passing the current
			// canSwipe() value.
			listItem.resetSwipe(canSwipe());
			// The return value is ignored on this branch, so createItemView must bind the new
			// position into the view it was handed.
			createItemView(position, itemView, parent);
		}

		ListItemView row = (ListItemView) convertView;
		// A row with no left buttons is either new or had none; for it a custom view wins, then
		// the text array, then the single text.
		View[] btns = row.getButtons(ListItemView.FunctionViewPosition.left);
		if (btns == null || btns.length <= 0) {
			View customView = getLeftFunctionView(null, 0, position);
			if (customView != null) {
				row.addButtons(new View[] { customView }, ListItemView.FunctionViewPosition.left);
				row.position = position;
			} else {// 使用提供的文字
				String[] btnTexts = getLeftFunctionTexts(0, position);
				if (btnTexts != null && btnTexts.length > 0) {
					btns = new View[btnTexts.length];
					for (int i = 0; i < btnTexts.length; i++) {
						// Per-button colours are used only when the colour array covers every
						// text. With two texts and colours {RED, GRAY}, the buttons are red and
						// gray; with three texts, all three fall back to getLeftFunctionColor.
						btns[i] = createLabel(getLeftFunctionColors(0, position) != null && getLeftFunctionColors(0, position).length >= btnTexts.length ? getLeftFunctionColors(0, position)[i] : getLeftFunctionColor(0, position),btnTexts[i], getLeftFunctionTextSize(0, position));
					}
					row.addButtons(btns, ListItemView.FunctionViewPosition.left);
					row.position = position;
				} else {
					String btnText = getLeftFunctionText(0, position);
					if (TextUtils.isEmpty(btnText)) {
						// With no left content both positions are marked -1. The right-side block
						// below sets position again if it adds buttons.
						row.groupPosition = -1;
						row.position = -1;
					} else {
						row.addButtons(new View[] { createLabel(getLeftFunctionColor(0, position), btnText, getLeftFunctionTextSize(0, position)) }, ListItemView.FunctionViewPosition.left);
						row.position = position;
					}
				}

			}
		} else {
			// A recycled row keeps its existing buttons for a custom view, which gets the first one
			// for reuse. Texts replace the buttons with new labels.
			View customView = getLeftFunctionView(btns[0], 0, position);
			if (customView == null) {
				String[] btnTexts = getLeftFunctionTexts(0, position);
				if (btnTexts == null) {
					String btnText = getLeftFunctionText(0, position);
					if (!TextUtils.isEmpty(btnText)) {
						btnTexts = new String[] { btnText };
					}
				}
				if (btnTexts != null) {
					btns = new View[btnTexts.length];
					for (int i = 0; i < btnTexts.length; i++) {
						btns[i] = createLabel(getLeftFunctionColors(0, position) != null && getLeftFunctionColors(0, position).length >= btnTexts.length ? getLeftFunctionColors(0, position)[i] : getLeftFunctionColor(0, position), btnTexts[i], getLeftFunctionTextSize(0, position));
					}
					row.addButtons(btns, ListItemView.FunctionViewPosition.left);
				} else {
					// With neither a text array nor a single text, the recycled row's old left
					// buttons are removed so they don't show for this position.
					row.removeButtons(ListItemView.FunctionViewPosition.left);
				}
			}
			row.position = position;
			row.resetSwipe(canSwipe());
		}

		// The right side uses the same order of preference. A fresh custom view or new labels are
		// first collected into btns and added once at the end.
		btns = row.getButtons(ListItemView.FunctionViewPosition.right);
		if (btns == null || btns.length <= 0) {
			View customView = getRightFunctionView(null, 0, position);
			if (customView != null) {
				btns = new View[] { customView };
			} else {// 使用提供的文字
				String[] btnTexts = getRightFunctionTexts(0, position);
				if (btnTexts != null && btnTexts.length > 0) {
					btns = new View[btnTexts.length];
					for (int i = 0; i < btnTexts.length; i++) {
						// The default getRightFunctionColors returns {RED, GRAY}: two right texts
						// give a red and then a gray button, while three or more all use
						// getRightFunctionColor.
						btns[i] = createLabel(getRightFunctionColors(0, position) != null && getRightFunctionColors(0, position).length >= btnTexts.length ? getRightFunctionColors(0, position)[i] : getRightFunctionColor(0, position), btnTexts[i], getRightFunctionTextSize(0, position));
					}
				} else {
					String btnText = getRightFunctionText(0, position);
					if (TextUtils.isEmpty(btnText)) {
						// No right text means the row is returned without right buttons, and with
						// positions −1 when it has no left buttons either.
						if (row.getButtons(ListItemView.FunctionViewPosition.left) == null) {
							row.groupPosition = -1;
							row.position = -1;
						}
						return convertView;
					}
					btns = new View[] { createLabel(getRightFunctionColor(0, position), btnText, getRightFunctionTextSize(0, position)) };
				}
			}
			row.addButtons(btns, ListItemView.FunctionViewPosition.right);
			row.position = position;
		} else {

			row.position = position;
			View customView = getRightFunctionView(btns[0], 0, position);
			if (customView == null) {
				String[] btnTexts = getRightFunctionTexts(0, position);
				if (btnTexts == null) {
					String btnText = getRightFunctionText(0, position);
					if (!TextUtils.isEmpty(btnText)) {
						btnTexts = new String[] { btnText };
					}
				}
				if (btnTexts != null) {
					btns = new View[btnTexts.length];
					for (int i = 0; i < btnTexts.length; i++) {
						btns[i] = createLabel(getRightFunctionColors(0, position) != null && getRightFunctionColors(0, position).length >= btnTexts.length ? getRightFunctionColors(0, position)[i] : getRightFunctionColor(0, position), btnTexts[i], getRightFunctionTextSize(0, position));
					}
					row.addButtons(btns, ListItemView.FunctionViewPosition.right);
				} else {
					row.removeButtons(ListItemView.FunctionViewPosition.right);
				}
			}
			row.resetSwipe(canSwipe());
		}

		return convertView;
	}

	/**
	 * Builds a plain label button with white, centred text on the given background.
	 * TextView.setTextSize(float) reads the size in scaled pixels, so the default 13 is 13sp.
	 */
	private TextView createLabel(int backgroundColor, String text, float textSize) {
		TextView btn = new TextView(context);
		btn.setText(text);
		btn.setTextColor(Color.WHITE);
		btn.setGravity(Gravity.CENTER);
		btn.setTextSize(textSize);
		btn.setBackgroundColor(backgroundColor);
		return btn;

	}

	/**
	 * 获取左侧冲抹出的按钮背景色，可以在每个子列表展示中进行定制
	 * 
	 * @param groupPosition
	 * @param position
	 * @return
	 */
	public int getLeftFunctionColor(int groupPosition, int position) {
		// Background for a single left label, and the fallback when getLeftFunctionColors is null
		// or shorter than the text array.
		return Color.RED;
	}

	public int[] getLeftFunctionColors(int groupPosition, int position) {
		// Null by default, so every left label uses getLeftFunctionColor.
		return null;
	}

	/**
	 * 获取左侧冲抹出的文本，可以在每个子列表展示中进行定制
	 * 
	 * @param groupPosition
	 *            扩展列表的标签位置
	 * @param position
	 *            子列表位置
	 * @return 要在左侧冲抹出的文本
	 */
	public String getLeftFunctionText(int groupPosition, int position) {
		return null;
	}

	public String[] getLeftFunctionTexts(int groupPosition, int position) {
		return null;
	}

	/**
	 * create a freedom left function view
	 * 
	 * @param reusable
	 * @param groupPosition
	 * @param position
	 * @return null when need only text
	 */
	public View getLeftFunctionView(View reusable, int groupPosition, int position) {
		// A non-null result takes precedence over texts. On a recycled row, reusable is the first
		// existing left button, and a non-null return leaves the row's left buttons as they are.
		return null;
	}

	public float getLeftFunctionTextSize(int groupPosition, int position) {
		return 13;
	}


	/**
	 * create a freedom right function view
	 * 
	 * @param reusable
	 * @param groupPosition
	 * @param position
	 * @return null when need only text
	 */
	public View getRightFunctionView(View reusable, int groupPosition, int position) {
		return null;
	}

	/**
	 * 获取右侧冲抹出的按钮背景色，可以在每个子列表展示中进行定制
	 * 
	 * @param groupPosition
	 * @param position
	 * @return
	 */
	public int getRightFunctionColor(int groupPosition, int position) {
		return Color.RED;
	}

	public int[] getRightFunctionColors(int groupPosition, int position) {
		// Covers at most two right texts; with more texts this array is ignored.
		return new int[] { Color.RED, Color.GRAY };
	}

	public String getRightFunctionText(int groupPosition, int position) {
		return null;
	}

	public String[] getRightFunctionTexts(int groupPosition, int position) {
		return null;
	}

	public float getRightFunctionTextSize(int groupPosition, int position) {
		return 13;
	}

	@Override
	public void onFunctionStart(int groupPosition, int position,int buttonIndex) {

	}

	@Override
	public void onFunctionEnd(int groupPosition, int itemPosition,int buttonIndex) {

	}

	/**
	 * Looks up a fixed set of generic ids in an item layout and stores itself as the view's tag.
	 * findViewById returns null for any id the layout lacks, so those fields stay null.
	 */
	public static class ViewHolder {
		public TextView text1;
		public TextView text2;
		public TextView text3;
		public TextView text4;
		public TextView text5;
		public TextView text6;
		public TextView text7;
		public TextView text8;
		public TextView text9;
		public TextView text10;
		public ImageView image1;
		public ImageView image2;
		public ImageView image3;
		public EditText editText1;
		public CheckBox checkBox1;
		public LinearLayout layout1;
		public LinearLayout layout2;

		public ViewHolder(View base) {
			text1 = (TextView) base.findViewById(R.id.tv1);
			text2 = (TextView) base.findViewById(R.id.tv2);
			text3 = (TextView) base.findViewById(R.id.tv3);
			text4 = (TextView) base.findViewById(R.id.tv4);
			text5 = (TextView) base.findViewById(R.id.tv5);
			text6 = (TextView) base.findViewById(R.id.tv6);
			text7 = (TextView) base.findViewById(R.id.tv7);
			text8 = (TextView) base.findViewById(R.id.tv8);
			text9 = (TextView) base.findViewById(R.id.tv9);
			text10 = (TextView) base.findViewById(R.id.tv10);
			image1 = (ImageView) base.findViewById(R.id.iv1);
			image2 = (ImageView) base.findViewById(R.id.iv2);
			image3 = (ImageView) base.findViewById(R.id.iv3);
			editText1 = (EditText) base.findViewById(R.id.et1);
			checkBox1 = (CheckBox) base.findViewById(R.id.cb1);
			layout1 = (LinearLayout) base.findViewById(R.id.ll1);
			layout2 = (LinearLayout) base.findViewById(R.id.ll2);
			base.setTag(this);
		}

	}

	/**
	 * Swipe state shared by all rows: whether a row is open and which one, kept through
	 * setOpenedItem.
	 */
	private boolean opened = false;
	private int position = 0;
	private ListItemView openedItem = null;

	@Override
	public boolean isOpened() {

		return opened;
	}

	@Override
	public void setOpenedItem(boolean shouldOpen, ListItemView item) {
		// Closing clears the opened row whatever item is passed, so a close reported for any row
		// forgets the open one.
		opened = shouldOpen;
		if (opened) {
			this.openedItem = item;
		} else {
			openedItem = null;
		}
	}

	/**
	 * 获取子列表展示布局实现，可自行inflate布局xml或代码
	 * @param position 子列表位置
	 * @param convertView 可重用的View，可选
	 * @param parent 给定的ViewGroup，可作为反射生成View构造的ViewGroup
	 * @return 子列表展示布局
	 */
	public abstract View createItemView(int position, View convertView, ViewGroup parent);

	@Override
	public boolean canSwipe() {
		// By default every row may swipe; getView passes this value to resetSwipe on each rebind.
		return true;
	}

	@Override
	public int getRightButtonWidth(int groupPosition, int itemPosition) {
		return 50;
	}

	@Override
	public int getLeftButtonWidth(int groupPosition, int itemPosition) {

		return 50;
	}

	@Override
	public void refreshItem() {
		if (openedItem != null) {

			// Rebinds only the open row in place, through getView at the row's stored position
			// with a null parent. Without an open row the whole list is refreshed.
			getView(openedItem.position, openedItem, null);
		} else {
			notifyDataSetChanged();
		}
	}

}
