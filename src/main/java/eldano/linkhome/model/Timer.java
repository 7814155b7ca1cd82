/*
 * Serializable record of a timer for a device node: time text, a list of period integers, everyday
 * and enable flags, an integer action and the device reference.
 */
package eldano.linkhome.model;

import java.io.Serializable;
import java.util.List;

public class Timer implements Serializable {
    public String _id;
    public String title;
    public int type;
    public String nodeId;
    public String time;
    public List<Integer> period;
    public boolean everyday;
    public boolean enable;
    public int action;
    public String deviceId;
    public String deviceTitle;
}
