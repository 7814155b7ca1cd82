/*
 * Serializable record of the sum for one day, held as a string.
 */
package eldano.linkhome.model;

import java.io.Serializable;

public class LoadSumMonthDay implements Serializable {
    public int day;
    public String sum;
}
