/*
 * Writes one log line per accepted click through the LogManager singleton. Each call first makes
 * sure the shared LogConfig is filled in: a log directory beside the app's files directory, a
 * header with a placeholder user, the day's date, device name, app version, device id and OS info,
 * and the file name parts. The line then names the click by the view's text, or by its screen
 * position when there is none, and names the event kind by the position argument.
 */
package eldano.sinde.baselibrary.click;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eldano.sinde.baselibrary.logger.LogConfig;
import eldano.sinde.baselibrary.logger.LogManager;
import eldano.sinde.baselibrary.utility.CommonUtils;
import eldano.sinde.baselibrary.utility.DateUtils;
import eldano.sinde.baselibrary.utility.DeviceUtils;

import java.util.Date;
import java.util.Map;

/**
 * 用button 或 textview 上的文字 来标识此click, 对i18n 不利
 */
public class ClickLogger {
    private static void configureLogger(Context context) {
        // configure logger,设置日志文件
        LogConfig logConfig = LogManager.getInstance().getConfig();
        // Runs only while the config is empty, so once filled the header, date included, stays as
        // first set.
        if (logConfig.getConfigs().size() == 0) {
            Map<?, ?> deviceInfo = DeviceUtils.getDeviceInfo();
            String currentDate = DateUtils.formatDate(new Date(), "yyyy-MM-dd");
            String userId = "no user";
            String userDevice = DeviceUtils.getDeviceName(context);
            String nativeVer = DeviceUtils.getAppVersion(context);
            String deviceId = CommonUtils.getDeviceId(context);
            String osInfo = deviceInfo.get("Device Type") + " " + deviceInfo.get("android System");
            logConfig.set(LogConfig.Config.logDir, context.getFilesDir().getParent() + "/log").
                    set(LogConfig.Config.logContentHead, "[" + userId + "][" + currentDate + "][Android][" + userDevice + "][" + nativeVer + "][" + deviceId + "][" + osInfo + "]" + "\n").
                    set(LogConfig.Config.logFileName_head, "unknown-").
                    set(LogConfig.Config.logFileName_foot, DeviceUtils.getAppVersion(context));
        }
    }

    /**
     * Negative sentinels, which cannot clash with adapter positions, since those start at zero.
     */
    static final int ON_CLICK_FLAG=-1;
    static final int ON_ITEM_LONG_CLICK_FLAG=-2;
    static void logClick(View v,int position){
        // A null view logs nothing.
        if(v!=null){
            //config logger
            Context context = v.getContext();
            ClickLogger.configureLogger(context);

            //config logger head
            String clickLog = "[" + DateUtils.formatDate(new Date(), "yyyyMMddHHmmss") + "]" + "[" + LogManager.logTag + "]";

            //config logger content(clickedEventTag)
            String buttonText = null;
            if(v instanceof Button){
                Button button=(Button)v;
                buttonText = button.getText().toString();
            }
            else if(v instanceof TextView){
                TextView textView=(TextView)v;
                buttonText=textView.getText().toString();
            }
            if(TextUtils.isEmpty(buttonText)){
                int[] screenRect=new int[2];
                v.getLocationOnScreen(screenRect);
                // Example: a view at (120, 340) with position -1 gives "120,340,-1".
                buttonText=String.format("%s,%s,%s",screenRect[0],screenRect[1],position);
            }
            clickLog += "[" + buttonText + "]";

            //config logger content
            clickLog += "["
                    + (position==ON_CLICK_FLAG?"onClick":(position==ON_ITEM_LONG_CLICK_FLAG?"onItemLongClick":"onItemClick")
            )+ "]";

            //config logger content tail
            clickLog += "[" + "default" + "]" + "\n";

            // 写操作日志
            LogManager.getInstance().writeLog(clickLog);
        }
    }
}
