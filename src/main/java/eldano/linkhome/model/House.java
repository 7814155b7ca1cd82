/*
 * Serializable house record with id, title, address, image and description.
 */
package eldano.linkhome.model;

import java.io.Serializable;

public class House implements Serializable {
    public String _id;
    public String title;
    public String house_address;
    public String houseImg;
    public String desc;
}
