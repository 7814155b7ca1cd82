/*
 * Pins JsonMapper's mapping between JSON text and the model beans, in both directions. fromJson
 * fills the public fields of a class and drops values whose JSON type does not fit the field. It
 * recurses into lists, maps and nested beans, and returns null for the whole object when a nested
 * shape cannot be mapped. toJson leaves out null fields, and the round trips check that what it
 * writes reads back.
 */
package eldano.linkhome.pair.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eldano.linkhome.model.Device;
import eldano.linkhome.model.House;
import eldano.linkhome.model.Linkage;
import eldano.linkhome.model.LinkageDevice;
import eldano.linkhome.model.Scene;
import eldano.linkhome.model.Timer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class JsonMapperTest {
    private final JsonMapper mapper = new JsonMapper();

    @Test
    public void fieldsTakeOnlyValuesOfTheirOwnType() {
        // "type" is a string and "action" is the fraction 1.5, so both int fields stay 0;
        // "everyday":1 is a number, not a boolean, so it stays false; "extra" has no field and
        // does not stop the mapping.
        Timer timer = mapper.fromJson("{\"_id\":\"t1\",\"type\":\"2\",\"action\":1.5,\"enable\":true,\"everyday\":1,"
                + "\"title\":null,\"period\":[1,2],\"extra\":3}", Timer.class);
        assertEquals("t1", timer._id);
        assertEquals(0, timer.type);
        assertEquals(0, timer.action);
        assertTrue(timer.enable);
        assertFalse(timer.everyday);
        assertNull(timer.title);
        // The list holds Integer elements, or equality with Arrays.asList(1, 2) would fail.
        assertEquals(Arrays.asList(1, 2), timer.period);
    }

    @Test
    public void nestedObjectsInListsAndMapsAreMapped() {
        Scene scene = mapper.fromJson("{\"devices\":[{\"_id\":\"d1\",\"multiStatus\":{\"1\":1},\"multiTitles\":{\"1\":\"Left\"}}]}", Scene.class);
        assertEquals("d1", scene.devices.get(0)._id);
        // Map values keep their JSON type, Integer for 1 and String for "Left", under the JSON
        // key.
        assertEquals(Integer.valueOf(1), scene.devices.get(0).multiStatus.get("1"));
        assertEquals("Left", scene.devices.get(0).multiTitles.get("1"));
        // a nested array inside a list fails the whole object
        assertNull(mapper.fromJson("{\"devices\":[[1]]}", Scene.class));
    }

    @Test
    public void toJsonLeavesOutNullFields() throws Exception {
        House house = new House();
        house._id = "h1";
        house.title = "Home";
        String json = mapper.toJson(house);
        // desc was never set, so its key is missing rather than written as null.
        assertFalse(new JSONObject(json).has("desc"));
        assertEquals("Home", mapper.fromJson(json, House.class).title);
    }

    /**
     * One primitive float and one boxed Double, so both numeric field kinds are covered inside a
     * map value.
     */
    public static class Reading {
        public float celsius;
        public Double humidity;
    }

    public static class Site {
        public Map<String, Reading> readings;
    }

    @Test
    public void mapValuesBecomeBeansWithTheirFloatAndDoubleFields() {
        // 21.5 narrows exactly to 21.5f, and humidity 40, an integer in the JSON, still becomes
        // the Double 40.0 because the field's type decides.
        Site site = mapper.fromJson("{\"readings\":{\"kitchen\":{\"celsius\":21.5,\"humidity\":40}}}", Site.class);
        Reading kitchen = site.readings.get("kitchen");
        assertEquals(21.5f, kitchen.celsius, 0);
        assertEquals(Double.valueOf(40), kitchen.humidity);
    }

    @Test
    public void beansAndLongsInListsAreWrittenAsJson() throws Exception {
        Linkage linkage = new Linkage();
        LinkageDevice member = new LinkageDevice();
        member.deviceId = "d1";
        linkage.devices.add(member);
        // A bean inside a list is written as an object and read back as a LinkageDevice; the add
        // relies on devices being non-null on a new Linkage.
        assertEquals("d1", mapper.fromJson(mapper.toJson(linkage), Linkage.class).devices.get(0).deviceId);

        Device device = new Device();
        device.multiProps = new HashMap<>();
        device.multiProps.put("times", Arrays.asList(1700000000000L));
        // The long is larger than an int can hold, so reading it back with getLong checks that it
        // was written in full.
        assertEquals(1700000000000L, new JSONObject(mapper.toJson(device)).getJSONObject("multiProps").getJSONArray("times").getLong(0));
    }
}
