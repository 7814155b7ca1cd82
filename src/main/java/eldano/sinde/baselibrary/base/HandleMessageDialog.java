/*
 * Shows a full-screen message dialog with one message line and up to two buttons, cancel and
 * confirm. Each setter stores its value, and once onCreate has inflated the layout it also writes
 * that value straight into the views. Before that, onCreate applies the stored values itself.
 * Which buttons and the divider appear is decided only in onCreate, from whether each button's
 * setter was called beforehand.
 */
package eldano.sinde.baselibrary.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import eldano.sinde.baselibrary.R;

/**
 * 全屏背景的提示窗口，有一行消息，两个按钮。其中一个为确定按钮，一个为取消按钮
 *
 */

public class HandleMessageDialog extends Dialog {

    private String message = null;
    /**
     * Set in onCreate; while it is null, setMessage only keeps the text for onCreate to apply.
     */
    private TextView messageView;
    private View.OnClickListener cancelListener = null;
    private View.OnClickListener sureListener = null;
    private String sureText;
    private String cancelText;

    private Context context;

    public HandleMessageDialog(Context context) {
        super(context, R.style.STShowMessageDialogStyle);
        this.context = context;
    }

    /**
     * 设置对话框的显示信息，可以在对话框打开前设置
     **/
    public HandleMessageDialog setMessage(String text) {
        message = text;
        if (messageView != null) {
            messageView.setText(message);
        }
        return this;
    }

    /**
     * 设置按钮样式，可以在对话框打开前设置
     *
     * @param text     按钮的文字
     * @param listener 按钮的点击响应，为 null 时默认关闭对话框
     */
    public HandleMessageDialog setCancelButton(String text, View.OnClickListener listener) {
        cancelListener = listener;
        cancelText = text;

        // A null listener becomes a dismiss action, so after any call to this setter
        // cancelListener is non-null, which onCreate reads as the signal to show the cancel
        // button.
        if (cancelListener == null) {
            cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandleMessageDialog.this.dismiss();
                }
            };
        }

        if (contentView != null) {
            TextView cancel = (TextView) contentView.findViewById(R.id.dialog_handle_message_cancelTV);
            cancel.setText(text);
            cancel.setOnClickListener(cancelListener);
        }

        return this;
    }

    /**
     * 参考上面的方法
     */
    public HandleMessageDialog setSureButton(String text, View.OnClickListener listener) {
        sureListener = listener;
        sureText = text;

        // Same substitution as the cancel button; a non-null sureListener keeps the confirm button
        // visible in onCreate.
        if (sureListener == null) {
            sureListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HandleMessageDialog.this.dismiss();
                }
            };
        }

        if (contentView != null) {
            TextView ok = (TextView) contentView.findViewById(R.id.dialog_handle_message_sureTV);
            ok.setText(text);
            ok.setOnClickListener(sureListener);
        }

        return this;
    }

    private View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_handle_message, null);
        setContentView(contentView);

        messageView = (TextView) contentView.findViewById(R.id.dialog_handle_message_tv1);
        if (message != null)
            messageView.setText(message);

        TextView cancel = null;
        // The cancel button is shown only when setCancelButton ran before creation; the divider is
        // made visible here, but the confirm branch below may hide it again.
        if (cancelListener != null) {
            cancel = (TextView) contentView.findViewById(R.id.dialog_handle_message_cancelTV);
            cancel.setOnClickListener(cancelListener);
            cancel.setText(cancelText);
            cancel.setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.dialog_handle_message_verticalLine).setVisibility(View.VISIBLE);
        }

        TextView sure = null;
        if (sureListener != null) {
            sure = (TextView) contentView.findViewById(R.id.dialog_handle_message_sureTV);
            sure.setText(sureText);
            contentView.findViewById(R.id.dialog_handle_message_sureTV).setOnClickListener(sureListener);
        } else {
            // Without a confirm listener, both the confirm button and the divider are hidden,
            // overriding the cancel branch. The divider therefore stays only when both buttons
            // were set; with cancel set and confirm not set, cancel stands alone with no line.
            contentView.findViewById(R.id.dialog_handle_message_sureTV).setVisibility(View.GONE);
            contentView.findViewById(R.id.dialog_handle_message_verticalLine).setVisibility(View.GONE);
        }
    }
}
