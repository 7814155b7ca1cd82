/*
 * Base adapter that flattens an ordered map of sections into one list: each key becomes a header
 * row followed by that key's values, and subclasses only supply createView. Row order follows the
 * map's iteration order, so callers pass an ordered map.
 */
package eldano.linkhome.iot.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

abstract class SectionAdapter<K,V>(c:Context,data:Map<K,List<V>>):BaseAdapter() {
    private var context:Context? = c
    private var data:Map<K,List<V>>? = data
    private var keys:List<K>? = null
    private var inflater: LayoutInflater? = LayoutInflater.from(c)

    fun getInflater():LayoutInflater?{
        return inflater
    }

    override fun getCount():Int{
        if (this.keys== null && data == null)
            return 0
        else if (this.keys == null){
            // The count is every value plus one header per key, e.g. {A:[x,y], B:[z]} gives 5.
            var c = 0
            for(k in data!!.keys){
                c += data!![k]!!.size + 1
            }
            return c
        }
        else
            return this.keys!!.size
    }

    // Each section key is followed by the items of its section.
    override fun getItem(i:Int):Any?{
        var position = i
        if(this.keys==null) {
            // Walks the sections, subtracting each header and each section's size; with {A:[x,y],
            // B:[z]}, index 3 lands on header B and 4 on z, and an index past the end gives null.
            for (k in data!!.keys) {
                val section = data!![k]
                if (position == 0)
                    return k
                position -= 1
                if (position < section!!.size)
                    return section[position] as Any
                else
                    position -= section.size
            }
            return null
        }
        else
            return this.keys?.get(position)
    }

    override fun getItemId(position:Int):Long{
        return position.toLong()
    }

    override fun getItemViewType(i:Int):Int{
        // Headers are told apart only by being Strings, so a value that is itself a String is also
        // classed as type 1.
        if(getItem(i) is String)
            return 1
        else
            return 0
    }

    override fun getViewTypeCount():Int{
        if(this.keys==null)
            return 2
        else
            return 1
    }
    fun getData():Map<K,List<V>>? {
        return data
    }
    override fun getView(position:Int,convertView:View?,parent:ViewGroup?):View {
        return createView(position,convertView,parent)}
    abstract fun createView(position:Int,convertView:View?,parent:ViewGroup?):View
}
