/*
 * One switch node of a Device, as built by Device.getChildren, with a toString that lists all four
 * fields.
 */
package eldano.linkhome.model;

import java.io.Serializable;

public class DeviceChild implements Serializable {
    public String nodeId;
    public int status;
    public String title;
    public boolean hasTimer;

    @Override
    public String toString() {
        return "{" +
                "nodeId:"+nodeId +
                ",status:"+ status +
                ",title:"+title +
                ",hasTimer:"+hasTimer +
                '}';
    }
}
