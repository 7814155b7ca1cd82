package eldano.sinde.baselibrary.base.components;

/**
 * Callbacks a swipeable row uses to ask its adapter about open state and button widths, and to
 * report button events.
 */
interface AdapterCallback {

	/**
	 * 是否处于展开状态
	 */
	public boolean isOpened();

	/**
	 * 改变当前展开的item对象
	 * 
	 * @param isOpen
	 * @param item
	 */
	public void setOpenedItem(boolean isOpen, ListItemView item);
	
	/**
	 * 刷新展开的item对象
	 * 
	 */
	public void refreshItem();
	/**
	 * 是否允许侧滑
	 */
	public boolean canSwipe();

	/**
	 * Widths are asked per group and item position. ItemListAdapter returns 50 for both sides.
	 */
	public int getRightButtonWidth(int groupPosition, int itemPosition);

	public int getLeftButtonWidth(int groupPosition, int itemPosition);

	/* functions */

	/**
	 * 侧滑开始时
	 * 
	 * @param groupPosition
	 * @param position
	 * @param buttonIndex
	 */
	public void onFunctionStart(int groupPosition, int position,int buttonIndex);

	/**
	 * 侧滑结束时
	 * 
	 * @param groupPosition
	 * @param itemPosition
	 * @param buttonIndex
	 */
	public void onFunctionEnd(int groupPosition, int itemPosition,int buttonIndex);
}
