/*
 * Serializable record of one device's sum for a given year and month.
 */
package eldano.linkhome.model;

import java.io.Serializable;

public class LoadSumMonth implements Serializable {
    public String deviceId;
    public int year;
    public int month;
    public String sum;
}
