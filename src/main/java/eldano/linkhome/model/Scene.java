/*
 * Serializable record of a scene in a house, holding its Device list, an action string and one
 * device reference with its title.
 */
package eldano.linkhome.model;

import java.io.Serializable;
import java.util.List;

public class Scene implements Serializable {
    public String _id;
    public String houseId;
    public String title;
    public String desc;
    public List<Device> devices;
    public String action;
    public String deviceId;
    public String deviceTitle;
}
