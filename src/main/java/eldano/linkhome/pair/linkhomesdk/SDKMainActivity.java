/*
 * Main activity: shows the layout, logs the screen density, then runs the whole PairController
 * call sequence from onCreate.
 */
package eldano.linkhome.pair.linkhomesdk;

import android.app.Activity;
import android.os.Bundle;

import eldano.linkhome.pair.util.HomeUtils;

public class SDKMainActivity extends Activity
{
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        float density = HomeUtils.getScreenDensity(this);
        HomeUtils.logWarn(getClass(),"density:"+density);

        // A new controller is made each time onCreate runs, including when the activity is
        // recreated.
        PairController pairController = new PairController();
        pairController.startPairing(this);
    }
}
