/*
 * Checks that DeviceUtils.getConfigValue reads keys from the config asset in the test resources
 * and gives null for an absent key. It also checks CnToSpell's first letter for a Chinese name and
 * a Latin one.
 */
package eldano.sinde.baselibrary.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceUtilsTest {

    @Test
    public void configValuesComeFromTheShippedAsset() {
        Application app = RuntimeEnvironment.getApplication();
        // LauncherActivity turns the last path segment into a mipmap name.
        assertEquals("res/mipmap/img_launcher.png", DeviceUtils.getConfigValue(app, "app_launcher_img"));
        assertEquals("res/mipmap/img_launcher_en.png", DeviceUtils.getConfigValue(app, "app_launcher_img_en"));
        assertNull(DeviceUtils.getConfigValue(app, "missing"));
    }

    @Test
    public void pinyinFirstLetterForChineseAndLatinNames() {
        // toUpperCase lets the check pass whether the letter comes back in upper or lower case.
        assertEquals("Z", CnToSpell.getPinYinFirstLetter("中国").toUpperCase());
        assertEquals("C", CnToSpell.getPinYinFirstLetter("Chile").toUpperCase());
    }
}
