/*
 * Gives the handlers of BaseActivity and BaseFragment one shared way to act on the built-in UI
 * messages. Each handler keeps a single loading dialog, so later messages can update or dismiss
 * the one that is showing. handleUiMessage creates and shows dialogs, so it has to run on the
 * thread that owns the activity's views.
 */
package eldano.sinde.baselibrary.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * The built-in UI messages of BaseActivity's and BaseFragment's handlers: 65538 shows the loading
 * dialog (or updates its text while showing; a null text dismisses it), 65539 a long toast, 65542
 * a message dialog, 65543 hides the loading dialog.
 */
abstract class UiMessageHandler extends Handler {
    /**
     * Null until the first show message arrives, then kept for the life of the handler.
     */
    ProcessDialog loadingDialog;

    UiMessageHandler() {
        // Binds to the looper of the thread that creates the handler.
        super();
    }

    UiMessageHandler(Looper looper) {
        super(looper);
    }

    void dismissLoading() {
        // Only a showing dialog is dismissed, so a hide message when nothing is shown does
        // nothing.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    void handleUiMessage(Activity activity, Message msg) {
        // Every case casts msg.obj, so it must be a String or null; any other what value is
        // ignored.
        switch (msg.what) {
            // show the loading dialog, or update its text while showing
            case 65538:
                // Created once and reused for later show and update messages.
                if (loadingDialog == null) {
                    loadingDialog = new ProcessDialog(activity);
                    loadingDialog.setCanceledOnTouchOutside(false);
                }
                if (loadingDialog.isShowing()) {
                    // While showing, a null text dismisses instead of updating.
                    if (msg.obj != null)
                        loadingDialog.setMessageText((String) msg.obj);
                    else
                        loadingDialog.dismiss();
                } else {
                    loadingDialog.setMessageText((String) msg.obj);
                    loadingDialog.show();
                }
                break;
            // show a long toast
            case 65539:
                Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_LONG).show();
                break;
            // show a message dialog
            case 65542: {
                // A new dialog for every message. None is kept, so it cannot be hidden through
                // this handler.
                ShowMessageDialog dialog = new ShowMessageDialog(activity);
                dialog.setMessage((String) msg.obj);
                dialog.show();
            }
            break;
            // hide the loading dialog
            case 65543:
                dismissLoading();
                break;
        }
    }
}
