/*
 * Checks how ApiClient replies surface in ApiResult, with a fresh account per test. A single
 * object lands in getData, a list lands in getItems, and an unknown token yields a failed result
 * with code 1100.
 */
package eldano.linkhome.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import eldano.linkhome.CloudSession;
import eldano.linkhome.HomeService;
import eldano.linkhome.model.Device;
import eldano.linkhome.model.House;
import eldano.linkhome.pair.network.NetConfigStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ApiClient through HomeService against the stand-in cloud, after discovery and connect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiClientTest {
    private HomeService service;

    @Before
    public void setUp() throws Exception {
        service = CloudSession.start(RuntimeEnvironment.getApplication());
    }

    @Test
    public void objectReplyLandsInData() {
        // The JSON text sent to bindSecDevice comes back parsed into a Device with the same title
        // and mac.
        ApiResult<Device> bound = service.bindSecDevice("{\"mac\":\"0a1b2c3d4e5f\",\"title\":\"Lamp\"}");
        assertTrue(bound.message, bound.success);
        assertEquals("Lamp", bound.getData().title);
        assertEquals("0a1b2c3d4e5f", bound.getData().mac);
    }

    @Test
    public void listReplyLandsInItems() throws Exception {
        ApiResult<String> added = service.addHouse("{\"title\":\"Office\"}");
        assertTrue(added.message, added.success);
        String houseId = new JSONObject(added.getData()).getString("_id");

        ApiResult<House> houses = service.loadHouse();
        assertTrue(houses.success);
        // A list reply leaves getData null; the houses come in getItems instead.
        assertNull(houses.getData());
        assertEquals(1, houses.getItems().size());
        // The account starts with no houses, so the one just added is the only item.
        assertEquals(houseId, houses.getItems().get(0)._id);
        assertEquals("Office", houses.getItems().get(0).title);
    }

    @Test
    public void unknownTokenGetsCode1100() {
        // Overwriting the stored token sends the next request with a token the cloud never issued.
        NetConfigStore.saveToken("no-such-token", RuntimeEnvironment.getApplication());
        ApiResult<House> expired = service.loadHouse();
        assertFalse(expired.success);
        assertEquals(1100, expired.code);
    }
}
