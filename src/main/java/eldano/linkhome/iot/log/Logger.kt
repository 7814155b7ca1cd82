package eldano.linkhome.iot.log

import android.util.Log
import eldano.sinde.baselibrary.base.AppDelegate

object Logger {
    fun logError(clazz: Class<*>,
                 msg: String){
        log(Log.ERROR,clazz,msg)
    }

    private fun log(priority:Int,
                    clazz:Class<*>,
                    msg:String){
        // The message is prefixed with the caller's simple class name, and every entry goes under
        // AppDelegate.logTag.
        var tag = clazz.simpleName +" "+msg
        // Only ERROR, WARN and INFO are written; any other priority logs nothing.
        when(priority){
            Log.ERROR->Log.e(AppDelegate.logTag,tag)
            Log.WARN->Log.w(AppDelegate.logTag,tag)
            Log.INFO->Log.i(AppDelegate.logTag,tag)
        }
    }
}
