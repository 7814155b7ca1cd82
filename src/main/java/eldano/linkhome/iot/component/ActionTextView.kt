/*
 * Shows a centered black label and stores a callback that receives this view; requireAction
 * returns that callback and throws if it has been set to null.
 */
package eldano.linkhome.iot.component

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

class ActionTextView(c: Context, text: String, action: (target: ActionTextView) -> Unit) : TextView(c) {

    var label: String? = null
    var action: ((target: ActionTextView) -> Unit)? = null

    init {
        this.label = text
        this.action = action

        setText(text)
        setTextColor(Color.BLACK)
        setGravity(Gravity.CENTER)
    }

    fun requireAction(): Any {
        return action!!
    }
}
