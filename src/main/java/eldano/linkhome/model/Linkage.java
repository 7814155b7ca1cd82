/*
 * Serializable record with id, title and house id, one device and node reference with titles, and
 * a LinkageDevice list that starts empty.
 */
package eldano.linkhome.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Linkage implements Serializable {
    public String _id;
    public String title;
    public String houseId;

    public String mDevId;
    public String mNodeId;
    public String mDevTitle;
    public String mNodeTitle;
    public ArrayList<LinkageDevice> devices = new ArrayList<>();
}
