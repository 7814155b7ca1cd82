/*
 * Serializable user account record: ids, nickname, mobile, password and token strings, timezone,
 * avator, country code and name, twoLevel, family id, and the wrapMutilDevices and canDelete
 * flags.
 */
package eldano.linkhome.model;

import java.io.Serializable;

public class User implements Serializable {
    public String _id;
    public String userId;
    public String nickName;
    public String mobile;
    public String password;
    public String token;
    public String timezone;
    public String avator;
    public int countryCode;
    public String countryName;
    public String twoLevel;
    public String familyId;
    public boolean wrapMutilDevices;
    public boolean canDelete;
}
