/*
 * Adapts either a flat list or a map of sections for a list view, and subclasses build each row in
 * getItemView. In flat mode, items drives the count and each lookup. When items is null, sections
 * is walked in key order, with each key acting as a header row followed by its entries. getCount,
 * getItem and getItemViewType all repeat that same walk, so they agree only while the map and its
 * lists are unchanged.
 */
package eldano.sinde.baselibrary.base;

import android.content.Context;
import android.util.LruCache;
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
import java.util.Map;

/**
 * 列表适配器，支持单 View Type 和两种 View Type 属性的数据项。
 * */
public abstract class SectionListAdapter<T,K> extends BaseAdapter {

    protected Context context;
    /**
     * 不分组时的全部数据项
     * */
    protected List<T> items;
    /**
     * 分组数据，键作为分组标题项，值为该组的数据项（items 为 null 时使用）
     * */
    protected Map<K,List<T>> sections;
    /**
     * 布局缩放器
     * */
    protected LayoutInflater inflater;

    public abstract View getItemView(int position, View convertView, ViewGroup parent) ;

    private LruCache<Integer,Long> itemIdCache;
    /**
     * Only items is set here, so section mode needs items to be null and sections to be assigned
     * afterwards.
     */
    public SectionListAdapter(Context context, List<T> items) {
        itemIdCache = new LruCache<>(50);
        this.context = context;
        this.items = items;
        if (context != null)
            inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if(items==null && sections==null)
            return 0;
        // Each section counts its entries plus one header row: sections {A: [x, y], B: [z]} gives
        // 3 + 2 = 5.
        if(items==null) {
            int count = 0;
            for (K t : sections.keySet()) {
                List<T> ts = sections.get(t);
                count += ts.size() + 1;
            }
            return count;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if(items==null) {
            // Walks the sections, treating position 0 as the current header and subtracting the
            // header and the entry count of each skipped section. Position 3 in the example above
            // passes A (3 to 2 to 0) and returns key B; a position past the last row returns null.
            for (K t : sections.keySet()) {
                List<T> ts = sections.get(t);
                if(position==0) {
                    return t;
                }
                position--;
                if(position>=ts.size()) {
                    position-=ts.size();
                }
                else
                    return ts.get(position);
            }
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the row position, not the underlying data.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Object o = getItem(position);
        // Type 1 marks any row whose object is a String, which covers the header rows only when
        // the section keys are Strings; every other row is type 0.
        if(o instanceof String)
            return 1;
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types are declared only in section mode, matching the header and entry split
        // above.
        if(items==null)
            return 2;
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }


    public List<T> getItems() {
        return items;
    }

    protected ViewHolder viewHolder;

    /**
     * Caches the lookups of a fixed set of ids; any field whose id is absent from the row layout
     * stays null.
     */
    public static class ViewHolder{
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

        public LinearLayout layout1;
        public LinearLayout layout2;

        public CheckBox checkBox1;

        public EditText input1;

        public ViewHolder(View convertView) {
            text1 = (TextView)convertView.findViewById(R.id.tv1);
            text2 = (TextView)convertView.findViewById(R.id.tv2);
            text3 = (TextView)convertView.findViewById(R.id.tv3);
            text4 = (TextView)convertView.findViewById(R.id.tv4);
            text5 = (TextView)convertView.findViewById(R.id.tv5);
            text6 = (TextView)convertView.findViewById(R.id.tv6);
            text7 = (TextView)convertView.findViewById(R.id.tv7);
            text8 = (TextView)convertView.findViewById(R.id.tv8);
            text9 = (TextView)convertView.findViewById(R.id.tv9);
            text10 = (TextView)convertView.findViewById(R.id.tv10);

            image1 = (ImageView)convertView.findViewById(R.id.iv1);
            image2 = (ImageView)convertView.findViewById(R.id.iv2);
            image3 = (ImageView)convertView.findViewById(R.id.iv3);

            input1 = (EditText) convertView.findViewById(R.id.et1);
            checkBox1 = (CheckBox)convertView.findViewById(R.id.cb1);
            layout1 = (LinearLayout) convertView.findViewById(R.id.ll1);
            layout2 = (LinearLayout) convertView.findViewById(R.id.ll2);

            // Stored as the row's tag so that a recycled convertView can hand this holder back
            // through getTag instead of searching again.
            convertView.setTag(this);
        }
    }
}
