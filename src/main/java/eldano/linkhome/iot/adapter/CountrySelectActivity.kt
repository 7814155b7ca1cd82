/*
 * Lets the user pick a country from a letter-sectioned list and returns it to the caller.
 * Countries come from a raw JSON array chosen by device language. They are filtered by name and
 * grouped under the upper-case first pinyin letter, with the keys in sorted order, then shown by
 * CountryAdapter, which flattens each letter into a header row followed by its countries. Tapping
 * a letter in the SortListView scrolls to its header, and the search panel builds a new adapter
 * for each filter string. Picking a country sets it as a Serializable under the "country" extra
 * with RESULT_OK, then finishes.
 */
package eldano.linkhome.iot.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.adapter.model.Country
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.SearchPanel
import eldano.sinde.baselibrary.base.components.SortListView
import eldano.sinde.baselibrary.utility.CnToSpell
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import java.io.IOException
import java.io.Serializable
import java.util.Comparator
import org.json.JSONArray

class CountrySelectActivity : AppNavigationActivity() {

    /**
     * Compares upper-cased strings; the keys it sorts are already upper-cased, so this amounts to
     * plain string order, e.g. "B" before "C".
     */
    private object PinyinComparator : Comparator<String> {

        override fun compare(lhs: String, rhs: String): Int {
            return lhs.toUpperCase().compareTo(rhs.toUpperCase())
        }

    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(getString(R.string.select_country))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_select)

        (findViewById(R.id.lv1) as SortListView).setSortListViewListener(object : SortListView.OnSortLetterListener {
            override fun onLetterSelected(l: String) {
                // The adapter is read back from the list on each tap; positionOf gives -1 when no
                // section has that letter, and that value is passed to setSelection as is.
                var adapter: CountryAdapter = (findViewById(R.id.lv1) as SortListView).adapter as CountryAdapter
                var pos = adapter.positionOf(l)
                (findViewById(R.id.lv1) as SortListView).setSelection(pos)
            }
        })


        (findViewById(R.id.searchRL) as RelativeLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                var search_panel = SearchPanel(this@CountrySelectActivity, true)
                search_panel.setSuggestionProvider(object : SearchPanel.SuggestionProvider {
                    // Each query rebuilds the adapter from the raw file; an empty filter keeps
                    // every country, since every string contains the empty string.
                    override fun suggest(filter: String?): BaseAdapter {
                        return buildAdapter(filter!!)
                    }

                    override fun choose(data: Any?): Boolean {
                        // The panel is removed and the keyboard hidden before the result is set
                        // and the activity finishes.
                        removeView(search_panel.getView())
                        hideKeyboard()
                        val i = Intent()
                        i.putExtra("country", (data as Country) as Serializable)
                        setResult(RESULT_OK, i)
                        finish()
                        return false
                    }

                }, true)
                search_panel.show()
            }
        })

        (findViewById(R.id.lv1) as SortListView).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Header rows are String items, so tapping one finishes without calling setResult
                // and the caller gets the default canceled result.
                if (parent!!.getItemAtPosition(position) is Country) {
                    val i = Intent()
                    i.putExtra("country", (parent!!.getItemAtPosition(position) as Country) as Serializable)
                    setResult(RESULT_OK, i)
                }
                finish()
            }
        })

        var listView = (findViewById(R.id.lv1) as SortListView)
        var adapter = CountryAdapter(this, loadCountries(""))
        listView.adapter = adapter
    }

    private fun buildAdapter(filter: String): BaseAdapter {
        return CountryAdapter(this, loadCountries(filter))
    }

    // Groups the countries whose name contains the filter by the upper-case first pinyin letter, keys sorted.
    private fun loadCountries(filter: String): Map<String, List<Country>> {
        val input = if (DeviceUtils.isChinese(this))
            resources.openRawResource(R.raw.country_zh)
        else
            resources.openRawResource(R.raw.country_en)
        var data: Map<String, List<Country>>
        try {
            val bytes = CommonUtils.readStream(input)
            val s = String(bytes)
            val json = JSONArray(s)
            data = HashMap<String, List<Country>>()
            val keys = ArrayList<String>()
            var i = 0
            while (i < json.length()) {
                val c = json.getJSONObject(i)
                val name = c.getString("name")
                val code = c.getInt("code")
                val h = Country()
                h.code = code
                h.name = name
                // Matching is a case-sensitive substring test on the localized name; countries
                // that don't match are parsed but dropped.
                if (name.contains(filter)) {
                    var ns = CnToSpell.getPinYinFirstLetter(name)
                    ns = ns.toUpperCase()
                    // plus returns a new list with h appended, which replaces the stored one; keys
                    // only gains a letter when its first country is added, so each letter appears
                    // once.
                    if (data[ns] != null) data[ns] = data[ns]?.plus(h)!!
                    else {
                        val tmp = ArrayList<Country>()
                        tmp.add(h)
                        data.put(ns, tmp)
                        keys.add(ns)
                    }
                }
                i++
            }
            // Copying into a LinkedHashMap in sorted key order fixes the iteration order that
            // SectionAdapter uses to lay out rows and that positionOf uses to find headers.
            CommonUtils.sortList(keys, PinyinComparator)
            val tmp = LinkedHashMap<String, List<Country>>()
            for (k in keys) {
                tmp[k] = data[k]!!
            }
            return tmp
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                input.close()

            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return HashMap<String, List<Country>>()

    }

    /**
     * A Map<String, List<Country>> is accepted here because Kotlin's Map and List are covariant in
     * their value types.
     */
    private inner class CountryAdapter(context: Context, data: Map<String, List<Any>>) :
            SectionAdapter<String, Any>(context, data) {

        override fun createView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var v = convertView
            val tp = getItemViewType(position)
            // Styling is applied only when a view is created; the adapter reports two view types,
            // so a recycled view comes back only for rows of its own type.
            if (v == null) {
                if (tp == 1) {
                    v = getInflater()!!.inflate(android.R.layout.simple_list_item_1, null)
                    v!!.setBackgroundColor(Color.argb(255, 241, 241, 241))
                    val tv = v as TextView?

                    tv!!.setTextColor(resources.getColor(R.color.black))

                    val paint = tv!!.paint

                    paint!!.isFakeBoldText = true
                    // 30 dp in pixels, e.g. density 2.0 gives 60 px.
                    val h = (30 * resources.displayMetrics.density).toInt()
                    v!!.setLayoutParams(AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h))
                } else {
                    v = getInflater()!!.inflate(android.R.layout.simple_list_item_1, null)
                    v!!.setBackgroundResource(R.color.transparent)
                    (v as TextView).setTextColor(resources.getColor(R.color.app_style1_normal_text))
                }
            }
            val data = getItem(position)

            val text = if (tp == 1)
                data as String
            else
                (data as Country).name

            (v as TextView).setText(text)

            return v
        }

        // Position of the section header matching the letter, or -1.
        fun positionOf(text: String): Int {
            val data = getData()
            var i = 0
            for (k in data!!.keys) {
                if (k.equals(text, true))
                    return i
                // Each section takes its header row plus its items; with A holding 3 countries and
                // B 2, A is at 0, B at 4 and the next letter at 7.
                i += data!![k]!!.size + 1
            }
            return -1
        }

    }


}
