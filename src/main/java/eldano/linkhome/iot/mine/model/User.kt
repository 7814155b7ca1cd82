/*
 * Serializable data class holding one user's profile, login and settings fields. Every reference
 * field defaults to null, countryCode to 86, and the flags to false.
 */
package eldano.linkhome.iot.mine.model

import java.io.Serializable

/**
 * All fields are var, so settings screens can change a loaded instance in place before saving it
 * again.
 */
data class User(

    var _id: String? = null,

    var userId: String? = null, //用户id
    var mobile: String? = null,
    var password: String? = null,
    var nickName: String? = null,
    var avator: String? = null,
    var token: String? = null,
    var familyId: String? = null,
    var countryCode: Int = 86,
    var countryName: String? = null,
    var twoLevel: String? = null,
    var canDelete: Boolean = false,
    var wrapMutilDevices: Boolean = false,
    var timezone: String? = null,
    var houses: Map<String, Any>? = null,
    var email: String? = null,
    var email_verified: Boolean? = false
) : Serializable
