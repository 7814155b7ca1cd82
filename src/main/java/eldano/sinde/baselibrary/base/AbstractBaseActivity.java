package eldano.sinde.baselibrary.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class AbstractBaseActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fix重复添加
        Application application = getApplication();
        // Registers on every create, a recreation after rotation included: the old instance
        // unregisters in onDestroy, and registerActivity skips an activity already last.
        if (application instanceof AppDelegate) {
            ((AppDelegate) application).registerActivity(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 清除
        Application application = getApplication();
        // Called even if the activity was never registered; removing an absent entry changes
        // nothing.
        if (application instanceof AppDelegate) {
            ((AppDelegate) application).unregisterActivity(this);
        }
    }
}
