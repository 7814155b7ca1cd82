/*
 * Base dialog using R.style.MyDialogStyleBottom. Setting a content view makes the window fill its
 * parent in both directions, and a tap on that root view dismisses the dialog through
 * ThrottledClickListener; subclasses may replace that listener.
 */
package eldano.linkhome.iot.component

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup

import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.click.ThrottledClickListener

open class DeviceListDialog(context: Context) : Dialog(context,R.style.MyDialogStyleBottom){


    override fun setContentView(view: View) {
        super.setContentView(view)
        view.setOnClickListener(object : ThrottledClickListener() {
            override fun onThrottledClick(v: View) {
                dismiss()
            }
        })
        val dialogWindow = window
        dialogWindow!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
