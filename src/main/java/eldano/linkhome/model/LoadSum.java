/*
 * Serializable record of a device's current power, with its monthly sum as text.
 */
package eldano.linkhome.model;

import java.io.Serializable;

/**
 * 负载统计
 */

public class LoadSum implements Serializable {
    public String deviceId;
    public double currPower;
    public String sumOfMonth;
}
