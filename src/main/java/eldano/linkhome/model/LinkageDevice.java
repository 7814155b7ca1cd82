/*
 * Serializable record of one device entry in a linkage or combined control. isEquals matches two
 * entries by device id, node id and type.
 */
package eldano.linkhome.model;

import android.text.TextUtils;

import java.io.Serializable;

public class LinkageDevice implements Serializable {
    public String deviceId;
    public String title;
    public int type;
    public String nodeId;
    public String showTitle;
    public String nodeTitle;
    public int action;

    /**
     * Not an override of equals, so collections still compare by identity. Device ids must match
     * ignoring case. Node ids then match when both are empty or equal ignoring case, and one empty
     * against one filled fails. Two type 2 entries match whatever their node ids: for example,
     * nodes "1" and "2" differ unless both entries are type 2.
     */
    public boolean isEquals(Object o) {
        boolean isEqual = super.equals(o);
        if (!isEqual && o instanceof LinkageDevice) {
            LinkageDevice device = (LinkageDevice) o;
            if (deviceId.equalsIgnoreCase(device.deviceId)){
                if((TextUtils.isEmpty(nodeId) && !TextUtils.isEmpty(device.nodeId))
                        || (!TextUtils.isEmpty(nodeId) && TextUtils.isEmpty(device.nodeId))){
                    isEqual = false;
                }else if(nodeId != null && device.nodeId != null && !nodeId.equalsIgnoreCase(device.nodeId)){
                    isEqual = false;
                }else{
                    isEqual = true;
                }

                if (type == 2 && device.type == 2) {
                    isEqual = true;
                }
            }
        }
        return isEqual;
    }
}
