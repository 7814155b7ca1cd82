/*
 * Runs HomeService calls end to end on Robolectric. Each test gets a new account and a connected
 * service from CloudSession.start, then checks what the cloud stored or returns through later
 * queries. bind and id fail the test with the reply's message when a call reports no success.
 */
package eldano.linkhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import eldano.linkhome.api.ApiResult;
import eldano.linkhome.model.Device;
import eldano.linkhome.model.LoadSumMonth;
import eldano.linkhome.model.User;
import eldano.linkhome.pair.network.NetConfigStore;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.cloud.Cloud;

/**
 * The HomeService members the SDK's sample screen needed, against the stand-in cloud after
 * discovery and connect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HomeServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeService service;

    @Before
    public void setUp() throws Exception {
        service = CloudSession.start(app);
    }

    private Device bind(String mac) {
        // Binds a type 1 device titled Breaker with the given MAC. Each test passes its own MAC.
        ApiResult<Device> bound = service.bindSecDevice("{\"mac\":\"" + mac + "\",\"type\":1,\"title\":\"Breaker\"}");
        assertTrue(bound.message, bound.success);
        return bound.getData();
    }

    private static String id(ApiResult<String> added) throws Exception {
        assertTrue(added.message, added.success);
        // Add calls answer JSON text, and the new record's _id is read from it.
        return new JSONObject(added.getData()).getString("_id");
    }

    @Test
    public void breakerSettingsAreLoggedAndResetSwitchesOff() throws Exception {
        Device device = bind("0a1b2c3d4e70");
        assertTrue(service.setBreakerTimer(1, device.shortNum, 1, 7, 30, 1, 62));
        assertTrue(service.setBreakerParameters(1, device.shortNum, 1, 16, 250, 3500));
        // A shortNum other than the bound device's, here 1 past it, is refused.
        assertFalse(service.setBreakerTimer(1, device.shortNum + 1, 1, 7, 30, 1, 62));
        assertTrue(service.updateStatus(device._id, 1));
        // Status 1 set through updateStatus reads back as 1.
        assertEquals(1, service.loadDeviceById(device._id).getData().status);

        assertTrue(service.resetDevice(device._id));
        // After a reset the stored status is 0 again.
        assertEquals(0, service.loadDeviceById(device._id).getData().status);
        assertTrue(service.restartGateway(device._id));
        // An empty device id makes the reset fail.
        assertFalse(service.resetDevice(""));

        JSONArray log = new JSONArray(service.queryLogList(device._id).getData());
        String[] actions = {"device/breaker/timer/set", "device/breaker/param/set", "device/status/all", "device/reset", "device/restart"};
        // Exactly five entries, in call order. The refused timer and the empty-id reset add none,
        // and updateStatus appears as device/status/all.
        assertEquals(actions.length, log.length());
        for (int i = 0; i < actions.length; i++) assertEquals(actions[i], log.getJSONObject(i).getString("action"));
    }

    @Test
    public void sharesAndNewMembersAreStoredWithTheirMessages() throws Exception {
        // Captured now because the register below overwrites CloudSession.account with the second
        // account.
        JSONObject me = CloudSession.account;
        String deviceId = bind("0a1b2c3d4e71")._id;
        String houseId = id(service.addHouse("{\"title\":\"Cabin\"}"));
        CloudSession.register(); // a second account, not logged in here
        // Shares and memberships address the second account by its mobile.
        String other = CloudSession.account.getString("mobile");

        String shareId = id(service.shareDevice(deviceId, other));
        JSONArray shares = new JSONArray(service.queryShareList(deviceId).getData());
        assertEquals(1, shares.length());
        // CloudSession.account is the second account at this point, so the share's accId must be
        // its _id.
        assertEquals(CloudSession.account.getString("_id"), shares.getJSONObject(0).getString("accId"));
        assertTrue(service.cancelShare(shareId).success);
        assertEquals(0, new JSONArray(service.queryShareList(deviceId).getData()).length());
        // An unregistered mobile gets code 404.
        assertEquals(404, service.shareDevice(deviceId, "no-such-account").code);

        assertTrue(service.addHomeMember(houseId, other).success);
        List<User> members = service.listFamilyMembers(me.getString("familyId")).getItems();
        // Two members under this account's familyId: this account and the one just added.
        assertEquals(2, members.size());
        JSONArray messages = new JSONArray(service.queryMessageList("member").getData());
        // The first member message is titled with the added mobile and the house name, for example
        // "13800 joined Cabin".
        assertEquals(other + " joined Cabin", messages.getJSONObject(0).getString("title"));
        // The share made and cancelled above left no share message.
        assertEquals(0, new JSONArray(service.queryMessageList("share").getData()).length());
        assertTrue(service.deleteMessage(messages.getJSONObject(0).getString("_id")).success);
        // After the one message is deleted, a query with an empty type returns none.
        assertEquals(0, new JSONArray(service.queryMessageList("").getData()).length());
    }

    @Test
    public void loginAndTokenRefreshChangeTheSession() throws Exception {
        String mobile = CloudSession.account.getString("mobile");
        ApiResult<User> wrong = service.login(mobile, "wrong");
        // A wrong password answers code 1001.
        assertEquals(1001, wrong.code);

        ApiResult<User> login = service.login(mobile, "secret1");
        assertTrue(login.message, login.success);
        // A successful login stores its token where NetConfigStore reads it.
        assertEquals(login.getData().token, NetConfigStore.getToken(app));

        ApiResult<User> refreshed = service.refreshToken();
        assertTrue(refreshed.message, refreshed.success);
        // refreshToken issues a different token and replaces the stored one, and loadHouse then
        // succeeds with the new token.
        assertNotEquals(login.getData().token, refreshed.getData().token);
        assertEquals(refreshed.getData().token, NetConfigStore.getToken(app));
        assertTrue(service.loadHouse().success);
    }

    @Test
    public void detailsAndYearSumsComeFromWhatWasStored() throws Exception {
        Device device = bind("0a1b2c3d4e72");
        String houseId = id(service.addHouse("{\"title\":\"Cabin\"}"));
        assertEquals("Cabin", service.queryHomeDetail(houseId).getData().title);
        String timerId = id(service.addPeriodSchedule("{\"deviceId\":\"" + device._id + "\",\"type\":1,\"time\":\"07:30\"}"));
        assertEquals("07:30", service.queryTimerDetail(timerId).getData().time);
        assertEquals("Breaker", service.queryTimerDetail(timerId).getData().deviceTitle);
        // A house id is not a timer id, so the timer lookup answers 404.
        assertEquals(404, service.queryTimerDetail(houseId).code);

        // Loads are added straight on the cloud: two in 2024 (1.5 + 2.5 = 4.0) and one in 2025
        // (3.0).
        Cloud.addLoad(device._id, 2024, 3, 1, "1.5");
        Cloud.addLoad(device._id, 2024, 4, 2, "2.5");
        Cloud.addLoad(device._id, 2025, 1, 1, "3.0");
        List<LoadSumMonth> years = service.queryYearPower(device._id).getItems();
        // One entry per year, oldest first, with sums kept as text.
        assertEquals(2, years.size());
        assertEquals(2024, years.get(0).year);
        assertEquals("4.0", years.get(0).sum);
        assertEquals("3.0", years.get(1).sum);
    }

    @Test
    public void initializeFetchesTheNetworkConfigAgain() throws Exception {
        // The ConfigureNetModel preferences are cleared before initialize runs. The loop then
        // polls for up to 10 s (100 × 100 ms), since the config may arrive after initialize
        // returns.
        app.getSharedPreferences("ConfigureNetModel", 0).edit().clear().commit();
        service.initialize();
        for (int i = 0; i < 100 && NetConfigStore.getNetConfig(app) == null; i++) Thread.sleep(100);
        assertNotNull(NetConfigStore.getNetConfig(app));
    }

    @Test
    public void uploadedLogIsListedAsFeedback() throws Exception {
        File file = new File(app.getCacheDir(), "sdk.log");
        try (FileWriter out = new FileWriter(file)) {
            out.write("paired\n");
        }
        // uploadLog answers JSON text. Its data.url must match the single feedback entry of type
        // log.
        String url = new JSONObject(service.uploadLog(file.getPath())).getJSONObject("data").getString("url");
        JSONArray logs = new JSONArray(service.queryFeedbackList("log").getData());
        assertEquals(1, logs.length());
        assertEquals(url, logs.getJSONObject(0).getString("url"));
    }
}
