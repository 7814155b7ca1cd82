/*
 * Serializable record of a room in a house, with id, title and description.
 */
package eldano.linkhome.model;

import java.io.Serializable;

public class Room implements Serializable {
    public String _id;
    public String title;
    public String houseId;
    public String desc;
}
