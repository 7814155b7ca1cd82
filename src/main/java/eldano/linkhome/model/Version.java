/*
 * Serializable record of the current and latest version strings, with a note and a hasNewVer flag.
 */
package eldano.linkhome.model;

import java.io.Serializable;

public class Version implements Serializable {
    public String currVer;
    public String latestVer;
    public String note;
    public boolean hasNewVer;
}
