package eldano.linkhome.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import eldano.linkhome.LocalHttpsServer;
import eldano.linkhome.model.Device;
import eldano.linkhome.model.House;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiClientTest {
    private LocalHttpsServer server;
    private ApiClient client;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpsServer();
        server.useFor(RuntimeEnvironment.getApplication());
        client = new ApiClient(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void objectAndStringRepliesLandInData() {
        server.replies.put("/api/v1.0/device/get", "{\"code\":200,\"status\":true,\"msg\":\"ok\",\"data\":{\"_id\":\"d1\",\"title\":\"Lamp\",\"shortNum\":513}}");
        ApiResult<Device> device = client.getDevice("d1", Device.class);
        assertTrue(device.success);
        assertEquals("Lamp", device.getData().title);
        assertEquals(513, device.getData().shortNum);

        server.replies.put("/api/v1.0/house/add", "{\"code\":200,\"status\":true,\"msg\":\"ok\",\"data\":{\"_id\":\"h1\"}}");
        assertEquals("{\"_id\":\"h1\"}", client.addHouse("{\"title\":\"Home\"}", String.class).getData());
        assertEquals("{\"title\":\"Home\"}", server.bodies.get("/api/v1.0/house/add"));
    }

    @Test
    public void listReplyLandsInItems() {
        server.replies.put("/api/v1.0/house/list", "{\"code\":200,\"status\":true,\"msg\":\"ok\",\"data\":[{\"_id\":\"h1\",\"title\":\"Home\"},{\"_id\":\"h2\",\"title\":\"Office\"}]}");
        ApiResult<House> houses = client.listHouses(House.class);
        assertTrue(houses.success);
        assertEquals(2, houses.getItems().size());
        assertEquals("Office", houses.getItems().get(1).title);
        assertNull(houses.getData());
    }

    @Test
    public void failuresKeepTheServerOrHttpCode() {
        server.replies.put("/api/v1.0/house/list", "{\"code\":1100,\"status\":false,\"msg\":\"session expired\",\"data\":null}");
        ApiResult<House> expired = client.listHouses(House.class);
        assertFalse(expired.success);
        assertEquals(1100, expired.code);
        assertEquals("session expired", expired.message);

        ApiResult<House> missing = client.listRooms("{}", House.class);
        assertFalse(missing.success);
        assertEquals(404, missing.code);
    }
}
