/*
 * A serializable device record with public fields, plus logic that splits a device into
 * DeviceChild nodes. getChildren builds that list once and caches it. The list holds either a
 * single node carrying the device's own _id, or one node per multiStatus entry, titled from
 * multiTitles and sorted by node id. hasChildren and getStatus both read this list, and equals
 * matches devices by _id and nodeId, ignoring case.
 */
package eldano.linkhome.model;

import eldano.linkhome.pair.util.HomeUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Device implements Serializable {

    public String _id;
    public String typeName;
    public String title;
    public String houseId;
    public String houseTitle;
    public int status;
    public boolean online;
    public boolean hasTimer;
    public String  timer;
    public int  type;
    public String deviceId;
    public String roomId;
    public String roomTitle;
    public String timezone;
    public String nodeId;
    public String firmware;
    public int action;

    public String img;
    public String mac;
    public String agent;
    public Map<Object, Object> multiProps;
    public Map<String, Integer> multiStatus;
    public Map<String, String> multiTitles;

    public int rgb;
    public int wBrightness;
    public int cBrightness;
    public int shortNum;

    public String guideUrl = "http://www.iot-vendor.example/";
    public String adUrl = "http://www.iot-vendor.example/";
    /**
     * Defaults to 1. Together with type 0, 3 or 4, this makes getChildren treat the device as a
     * single node.
     */
    public int multis = 1;

    public int rayType;

    public String routerMac;
    public int breakerStatus = 0;

    public String modelId;
    public String firmwareVersion;
    public String showTitle;

    public boolean isPowerStat = false;

    @Override
    public boolean equals(Object o) {
        // Identical objects match first. Otherwise another Device matches when _id agrees ignoring
        // case and nodeId is either null on both or equal ignoring case.
        boolean isEquals = super.equals(o);
        if (!isEquals && (o instanceof Device)){
            Device o1 = (Device) o;
            if(o1._id.equalsIgnoreCase(_id)){
                if(o1.nodeId != null && nodeId != null){
                    if(o1.nodeId.equalsIgnoreCase(nodeId)){
                        isEquals = true;
                        return isEquals;
                    }
                }else if(o1.nodeId == null && nodeId == null){
                    isEquals = true;
                    return isEquals;
                }
            }
        }
        return isEquals;
    }

    /**
     * Built lazily by getChildren and never rebuilt, so later changes to status, titles or
     * multiStatus don't show in it.
     */
    private List<DeviceChild> mChildrens;
    public List<DeviceChild> getChildren(){
        if(mChildrens == null){
            mChildrens = new ArrayList<>();
            try {
                // The single node reuses the device _id as its nodeId, which is how hasChildren
                // recognizes a device without sub-nodes.
                if((type == 0 || type == 3 || type == 4)
                        && ( multis == 1)){
                    DeviceChild children = new DeviceChild();
                    children.nodeId = _id;
                    children.title = title;
                    children.status = status;
                    children.hasTimer = hasTimer;
                    mChildrens.add(children);
                }else if(multiStatus != null){
                    for (String nodeId : multiStatus.keySet()) {
                        Object statusTemp = multiStatus.get(nodeId);
                        // Values may arrive as Double at runtime despite the declared Integer
                        // type, because generics are erased. These are truncated, so 1.0 becomes
                        // 1.
                        int status = statusTemp instanceof Double ? ((Double) statusTemp).intValue() : (int) statusTemp;

                        DeviceChild children = new DeviceChild();
                        children.nodeId = nodeId;
                        children.status = status;
                        mChildrens.add(children);
                    }

                    // Titles attach only to nodes already created from multiStatus; a title whose
                    // key matches no node is dropped. A Double title becomes integer text, so 2.0
                    // becomes "2".
                    if(multiTitles != null){
                        for (String nodeId : multiTitles.keySet()){
                            Object temp = multiTitles.get(nodeId);
                            String nodeTitle = temp instanceof Double ? ((Double) temp).intValue()+ "" : (String) temp;

                            for(DeviceChild device : mChildrens){
                                if(device.nodeId.equalsIgnoreCase(nodeId)){
                                    device.title = nodeTitle;
                                    break;
                                }
                            }
                        }
                    }

                    //重新整理顺序
                    HomeUtils.sortList(mChildrens, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareNodeIds((DeviceChild) o1, (DeviceChild) o2);
                        }

                        public int compareNodeIds(DeviceChild o1, DeviceChild o2) {
                            // Plain string order, so node "10" sorts before "2".
                            return o1.nodeId.compareTo(o2.nodeId);
                        }
                    });
                }
            }catch (Exception e){
                // On any failure, the partly filled list stays cached and is returned.
                e.printStackTrace();
            }
        }
        return mChildrens;
    }

    /**
     * With sub-nodes, the status is derived: 2 when offline, otherwise 1 if any child has status
     * 1, else 0. For example, an online device with children 0, 1, 0 gives 1. Without sub-nodes,
     * the stored status is returned.
     */
    public int getStatus(){
        int result = status;
        if (hasChildren()) {
            if (!online) {
                result = 2;
            } else {
                List<DeviceChild> children = getChildren();
                result = 0;
                for (DeviceChild child : children) {
                    if (child.status == 1)
                        result = 1;
                }
            }
        }
        return result;
    }

    /**
     * False only when there is exactly one child whose nodeId equals _id ignoring case. An empty
     * list counts as having children.
     */
    public boolean hasChildren(){
        boolean result = true;
        List<DeviceChild> children = getChildren();
        if(children.size() == 1 && children.get(0).nodeId.equalsIgnoreCase(_id)){
            result = false;
        }
        return result;
    }

    @Override
    public String toString() {
        // Short form that includes only the identity and state fields.
        return "{" +
                "_id:"+_id +
                ",title:"+ title +
                ",status:"+ status +
                ",type:"+ type +
                ",action:"+ action +
                ",nodeId:"+nodeId +
                '}';
    }
}
