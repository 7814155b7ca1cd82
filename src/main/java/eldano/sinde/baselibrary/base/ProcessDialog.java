/*
 * Shows a processing dialog whose message text can be changed at any time and hands the back key
 * to a hosting BaseActivity. When a touch listener is present, each touch is passed to it after
 * its coordinates are shifted by the margin around the centred content view.
 */
package eldano.sinde.baselibrary.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import eldano.sinde.baselibrary.R;

/**
 * 显示正在处理中的对话框，按返回键时交给宿主 BaseActivity 处理
 */

public class ProcessDialog extends Dialog {

    private Context context;

    public ProcessDialog(Context context) {
        super(context, R.style.STDialogStyle);
        this.context = context;
    }

    private TextView textView;

    public void setMessageText(final String text) {
        // Before onCreate there is no view, so a single retry is posted 100 ms later; if the view
        // still does not exist then, the text is dropped.
        if (textView != null) {
            textView.setText(text);
        } else {
            // 视图尚未创建时，延迟 100ms 再尝试一次
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (textView != null)
                        textView.setText(text);
                }
            }, 100);
        }
    }

    private View.OnTouchListener touchListener;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the dialog, so the
     * dialog must be built on a thread that has one.
     */
    private Handler handler = new Handler();
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_stprocess, null);
        setContentView(rootView);
        textView = (TextView) findViewById(R.id.layout_stprocessTV);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {

        // Consumes the back key only when the context is a BaseActivity, leaving dismissal to
        // onProcessDialogBack; with any other context the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && context instanceof BaseActivity) {
            ((BaseActivity) context).onProcessDialogBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {

        if (touchListener != null) {
            // The offset is half the free space on each axis: with a screen 1080 wide and content
            // 600 wide, (1080 - 600) / 2 = 240, so a touch at x 100 is reported at x 340.
            int width = rootView.getMeasuredWidth();
            int height = rootView.getMeasuredHeight();
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

            // 将触点换算到居中显示的内容视图的坐标
            event.setLocation((screenWidth - width) / 2 + event.getX(), (screenHeight - height) / 2 + event.getY());
            touchListener.onTouch(rootView, event);
        }
        return super.onTouchEvent(event);
    }

}
