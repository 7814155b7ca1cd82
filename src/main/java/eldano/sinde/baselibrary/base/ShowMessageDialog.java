/*
 * A styled dialog that shows a message and a confirm view that dismisses it. setMessage works
 * before or after creation: it stores the text, which onCreate applies, and it also updates the
 * TextView directly once that exists. When a touch listener is set, touch events are shifted into
 * screen coordinates before being forwarded.
 */
package eldano.sinde.baselibrary.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import eldano.sinde.baselibrary.R;

public class ShowMessageDialog extends Dialog{
    private Context context;
    private View contentView;
    private View.OnTouchListener touchListener;
    private String message;
    private TextView messageText;

    public ShowMessageDialog(Context context){
        super(context, R.style.STShowMessageDialogStyle);
        this.context=context;
    }

    /**
     * Before onCreate, messageText is null, so only the stored field changes.
     */
    public void setMessage(String message){
        this.message=message;
        if(this.messageText!=null){
            messageText.setText(message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView= LayoutInflater.from(getContext()).inflate(R.layout.dialog_show_message, null);
        this.setContentView(contentView);
        messageText=(TextView)findViewById(R.id.dialog_show_message_tv1);
        if(this.message!=null){
            messageText.setText(this.message);
        }
        findViewById(R.id.dialog_show_message_sureTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowMessageDialog.this.dismiss();
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if(this.touchListener!=null){
            int currentWidth=contentView.getMeasuredWidth();
            int currentHeight=contentView.getMeasuredHeight();
            int screenWidth=this.getContext().getResources().getDisplayMetrics().widthPixels;
            int screenHeight=this.getContext().getResources().getDisplayMetrics().heightPixels;
            // The shift assumes the content is centered on screen. With a 1080x1920 screen and
            // 800x400 content, the origin is (140, 760), and a touch at (10, 20) becomes (150,
            // 780).
            int originPointX=(screenWidth-currentWidth)/2;
            int originPointY=(screenHeight-currentHeight)/2;
            // setLocation mutates the same event, so super.onTouchEvent also receives the shifted
            // coordinates.
            event.setLocation(originPointX + event.getX(), originPointY + event.getY());
            touchListener.onTouch(contentView, event);
        }
        return super.onTouchEvent(event);
    }
}
