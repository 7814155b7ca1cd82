package eldano.linkhome.iot.log

import android.util.Log
import eldano.linkhome.iot.AppApplication

object Logger {
    fun logError(clazz: Class<Any>,
                 msg: String){
        log(Log.ERROR,clazz,msg)
    }

    private fun log(priority:Int,
                    clazz:Class<Any>,
                    msg:String){
        // The message is prefixed with the caller's simple class name, and every entry goes under
        // AppApplication.TAG.
        var tag = clazz.simpleName +" "+msg
        // Only ERROR, WARN and INFO are written; any other priority logs nothing.
        when(priority){
            Log.ERROR->Log.e(AppApplication.TAG,tag)
            Log.WARN->Log.w(AppApplication.TAG,tag)
            Log.INFO->Log.i(AppApplication.TAG,tag)
        }
    }
}
