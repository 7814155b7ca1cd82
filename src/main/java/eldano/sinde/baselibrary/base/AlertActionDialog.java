/*
 * Builds a centred alert dialog from a fixed layout with a title, an optional custom content view
 * and up to two text buttons. Setters only store their values until onCreate inflates the layout.
 * onCreate then attaches the custom view and pushes the title and buttons into the views through
 * the update helpers. After that, the title and button setters refresh the inflated views at once,
 * while the custom view is read only in onCreate.
 */
package eldano.sinde.baselibrary.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eldano.sinde.baselibrary.R;

/**
 * 在中央显示可定制内容和事件的内容的对话框
 * <p/>
 * 使用模式；
 * AlertActionDialog dialog = new AlertActionDialog(this);
 * dialog.setDialogTitle("title");
 * dialog.setCustomView(customView);
 * dialog.show();
 */
public class AlertActionDialog extends Dialog {

    private Context context;

    public AlertActionDialog(Context context) {
        super(context, R.style.STShowMessageDialogStyle);
        this.context = context;
    }

    private String leftText;
    private String rightText;
    private View customView;
    /**
     * Runs after the Dialog constructor, so getContext() is already usable here; the title stays
     * the base_notice string until setDialogTitle replaces it.
     */
    String title = getContext().getString(R.string.base_notice);

    private RelativeLayout contentLayout = null;

    /**
     * @param title 对话框的标题
     **/
    public void setDialogTitle(String title) {
        this.title = title;
        // contentView is null until onCreate, so before that the title is only stored and onCreate
        // applies it.
        if (contentView != null) {
            updateTitle();
        }
    }

    /**
     * Inflated root of dialog_alert; the setters check it for null to tell whether the views exist
     * yet.
     */
    private View contentView;

    public void setCustomView(View customView) {
        this.customView = customView;
    }

    private void updateTitle() {
        TextView titleView = (TextView) contentView.findViewById(R.id.dialog_alert_title);
        titleView.setText(title);
    }

    private View.OnClickListener leftListener;

    /**
     * 参数 1 按钮显示的文字，为 null 时不显示按钮
     * 参数 2 按钮的点击事件，为 null 时默认关闭对话框
     **/
    public AlertActionDialog setLeftButton(String text, View.OnClickListener listener) {
        leftText = text;
        leftListener = listener;
        if (contentView != null) {
            updateLeftButton();
        }
        return this;
    }

    /**
     * 修正视图数据
     */
    private void updateLeftButton() {
        TextView leftButton = (TextView) contentView.findViewById(R.id.dialog_alert_action_button_left);
        // A null text hides the button with GONE. Otherwise a missing listener is replaced by one
        // that dismisses the dialog, and that default is stored back in leftListener for later
        // refreshes.
        if (leftText != null) {

            leftButton.setText(leftText);
            leftButton.setVisibility(View.VISIBLE);
            if (leftListener == null) {
                leftListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertActionDialog.this.dismiss();
                    }
                };
            }
            leftButton.setOnClickListener(leftListener);
        } else {
            leftButton.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener rightListener;

    /**
     * 参数 1 按钮显示的文字，为 null 时不显示按钮
     * 参数 2 按钮的点击事件，为 null 时默认关闭对话框
     **/
    public AlertActionDialog setRightButton(String text, View.OnClickListener listener) {
        rightText = text;
        rightListener = listener;
        if (contentView != null) {
            updateRightButton();
        }
        return this;
    }

    /**
     * 修正视图数据
     */
    private void updateRightButton() {
        TextView rightButton = (TextView) contentView.findViewById(R.id.dialog_alert_action_button_right);
        // Same rule as the left button: a null text hides it, and a null listener becomes a
        // dismiss action.
        if (rightText != null) {
            rightButton.setText(rightText);
            rightButton.setVisibility(View.VISIBLE);
            if (rightListener == null) {
                rightListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertActionDialog.this.dismiss();
                    }
                };
            }
            rightButton.setOnClickListener(rightListener);
        } else {
            rightButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_alert, null);
        setContentView(contentView);
        contentLayout = (RelativeLayout) contentView
                .findViewById(R.id.dialog_alert_content);
        // The custom view is attached only here, so setCustomView must come before the dialog is
        // first created; if the layout has no content container, the view is not added.
        if (contentLayout != null && customView != null) {
            contentLayout.addView(customView);
        }

        // Applies whatever was set before creation; these helpers rely on contentView having just
        // been inflated.
        updateTitle();
        updateLeftButton();
        updateRightButton();
    }

}
