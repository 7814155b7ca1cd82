/*
 * Serializable alarm preset record, passed from the preset list to the editor screen.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import java.io.Serializable

class Model(
    var fNo: Int,
    var fType: Int,
    var name: String,
    var fMax: Int,
    var fMin: Int?,
    var selected: Boolean = false
) : Serializable
