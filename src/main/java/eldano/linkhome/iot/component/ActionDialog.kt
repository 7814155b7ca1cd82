/*
 * Shows a list of caller-supplied ActionTextView rows plus a cancel text, and tapping a row
 * invokes that row's action with the row itself. Rows must be added through addAction inside the
 * callback passed to setOnCreateCallback, and that callback must be set before the dialog is first
 * shown. onCreate runs it before sizing the container and attaching ActionAdapter, which serves
 * the stored views as rows.
 */
package eldano.linkhome.iot.component

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import eldano.linkhome.iot.R

class ActionDialog(c: Context) : DeviceListDialog(c){

    private var onCreateCallback: (() -> Unit)? = null

    var actions: List<ActionTextView> = ArrayList()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val listView = View.inflate(context, R.layout.dialog_shell_action, null)
        setContentView(listView)

        //创建之前回调,在回调里面addAction
        onCreateCallback?.let {
            it.invoke()
        }

        //设置高度
        val scale = context.resources.displayMetrics.density
        // Height in dp is 45.5 per row plus 45. Three rows give 181.5; four rows give 227, which
        // is capped at 220 before being multiplied by density.
        val itemHeights =actions.size * 45.5 + 45
        var layoutHeight = if (itemHeights > 220) (scale * 220.0) else (itemHeights * scale)
        val contentLayout = findViewById<RelativeLayout>(R.id.contentLayoutID)
        val contentLp = contentLayout.layoutParams
        contentLp.height = (layoutHeight).toInt()
        val lv1 =findViewById<ListView>(R.id.lv1)
        lv1.adapter=ActionAdapter(this)
        val tv1 = findViewById<TextView>(R.id.cancelTV)
        tv1.setOnClickListener {
            dismiss()
        }
        // Replaces the throttled dismiss listener that DeviceListDialog set on this same root
        // view, since a view keeps only one click listener.
        listView.setOnClickListener { dismiss() }
        lv1.onItemClickListener= AdapterView.OnItemClickListener { parent, view, position, id ->
            actions[position].action!!.invoke(actions[position])
        }
    }

    fun addAction(action:ActionTextView){
        // Because actions is a read-only List, += builds a new list holding the item and reassigns
        // it.
        actions+=action
    }


    fun setOnCreateCallback(b: (() -> Unit)?) {
        this.onCreateCallback = b
    }


    private class ActionAdapter(private val dialog: ActionDialog) : BaseAdapter() {

        override fun getCount(): Int {
            return dialog.actions.size
        }

        override fun getItem(position: Int): Any {
            return dialog.actions[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val action = dialog.actions[position]
            val scale = dialog.context.resources.displayMetrics.density
            // Rows are 45 dp high, and each stored ActionTextView is itself the row view.
            action.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (45f * scale).toInt())
            return action
        }
    }
}
