/*
 * Holds a country's name and integer code as a mutable, serializable value.
 */
package eldano.linkhome.iot.adapter.model

import java.io.Serializable

data class Country(
        var name : String? = null,
        var code : Int = 0
) : Serializable {
}
