/*
 * Binds two switches, opens the linkage editor from the first switch's device screen, and takes
 * one group through add, save, reopen and delete. The editor lists members in lv1 with an add row
 * at index 0. Picking the add row opens a dialog that lists the other switch's channels as "device
 * title - channel title". Each save is checked by loading the linkage of the hall switch's node
 * "1" back from the service.
 */
package eldano.linkhome.iot.device.linkage;

import static eldano.linkhome.iot.AppSession.bind;
import static eldano.linkhome.iot.AppSession.click;
import static eldano.linkhome.iot.AppSession.next;
import static eldano.linkhome.iot.AppSession.openDevice;
import static eldano.linkhome.iot.AppSession.pick;
import static eldano.linkhome.iot.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import eldano.linkhome.HomeService;
import eldano.linkhome.iot.AppSession;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.device.DeviceInfo2Activity;
import eldano.linkhome.model.Device;
import eldano.linkhome.model.LinkageDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A linkage switch's group, from its device screen: a channel of another switch added, saved, shown again, deleted. */
@RunWith(RobolectricTestRunner.class)
public class LinkageEditActivityTest {

    @Test
    public void addAChannelOfAnotherSwitchSaveThenDelete() throws Exception {
        HomeService service = AppSession.logIn();
        // A one-channel switch whose node "1" owns the group.
        Device hall = bind(service, "{\"type\":2,\"title\":\"Hall switch\",\"multis\":1,\"multiStatus\":{\"1\":0}}");
        // A two-channel switch whose channels, Lamp and Fan, are offered as separate members.
        bind(service, "{\"type\":1,\"title\":\"Desk switch\",\"multis\":2,\"multiStatus\":{\"1\":0,\"2\":0},"
                + "\"multiTitles\":{\"1\":\"Lamp\",\"2\":\"Fan\"}}");
        DeviceInfo2Activity info = openDevice(DeviceInfo2Activity.class, hall);
        // ll3 in the device screen's bottom bar opens the linkage editor.
        click(info, R.id.device_info_bottom_ll3);
        LinkageEditActivity linkage = next(LinkageEditActivity.class);
        // Waits 1500 ms, so a failed load of the empty group would have shown a toast by the time
        // of the check.
        AppSession.idle(1500);
        assertNull("nothing saved yet is an empty group", ShadowToast.getTextOfLatestToast());

        ListView members = linkage.findViewById(R.id.lv1);
        pick(members, 0); // the add row
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView offered = dialog.findViewById(R.id.lv1);
        List<String> titles = new ArrayList<>();
        // The dialog's adapter holds LinkageDevice items, and showTitle joins the device and
        // channel titles.
        for (int i = 0; i < offered.getAdapter().getCount(); i++) titles.add(((LinkageDevice) offered.getAdapter().getItem(i)).showTitle);
        assertEquals(List.of("Desk switch - Lamp", "Desk switch - Fan"), titles);
        // Index 1 is the Fan channel, which is stored as node "2".
        pick(offered, 1);
        // navigation_right saves the group and closes the editor.
        click(linkage, R.id.navigation_right);
        waitFor(linkage::isFinishing);
        List<LinkageDevice> saved = service.loadLinkage(hall._id, "1", null).getData().devices;
        assertEquals(1, saved.size());
        assertEquals("2", saved.get(0).nodeId);

        click(info, R.id.device_info_bottom_ll3);
        LinkageEditActivity again = next(LinkageEditActivity.class);
        ListView shown = again.findViewById(R.id.lv1);
        // Footers are subtracted, so the 2 counts only data rows: the saved member at index 0 and
        // one more row.
        waitFor(() -> shown.getAdapter().getCount() - shown.getFooterViewsCount() == 2);
        assertEquals("Desk switch - Fan", ((TextView) shown.getAdapter().getView(0, null, shown).findViewById(R.id.tv1)).getText());
        // tv2 deletes the group and closes the editor; the stored group is then empty.
        click(again, R.id.tv2);
        waitFor(again::isFinishing);
        assertEquals(0, service.loadLinkage(hall._id, "1", null).getData().devices.size());
    }
}
