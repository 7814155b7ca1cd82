/*
 * Serializable record with id, title and house id, one device and node reference with its titles,
 * and a LinkageDevice list that starts empty.
 */
package eldano.linkhome.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 组合开关信息
 */

public class MutilControl implements Serializable {
    public String _id;
    public String title;
    public String houseId;

    public String deviceId;
    public String nodeId;
    public String nodeTitle;
    public String showTitle;
    public ArrayList<LinkageDevice> devices = new ArrayList<>();
}
