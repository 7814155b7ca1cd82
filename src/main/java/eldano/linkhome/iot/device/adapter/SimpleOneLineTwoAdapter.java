/*
 * Supplies row views for a section list. Recycled rows are reused, new ones are inflated from a
 * second one-line layout, and each row's holder is read back from its tag. No data is bound here.
 */
package eldano.linkhome.iot.device.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import eldano.linkhome.iot.R;
import eldano.sinde.baselibrary.base.SectionListAdapter;

import java.util.List;

/**
 * 简单列表适配器
 */

public class SimpleOneLineTwoAdapter extends SectionListAdapter {
    public SimpleOneLineTwoAdapter(Context context, List dataList) {
        super(context, dataList);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_simple_one_line2, null);
            // the holder attaches itself to the view as its tag
            new ViewHolder(convertView);
        }
        // Stores the current row's holder in the inherited viewHolder field, which therefore
        // refers to whichever row was requested last.
        viewHolder = (ViewHolder) convertView.getTag();
        return convertView;
    }
}
