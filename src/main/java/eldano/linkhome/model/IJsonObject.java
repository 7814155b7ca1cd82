/*
 * Generic HashMap subtype with no members of its own; it behaves exactly as HashMap.
 */
package eldano.linkhome.model;

import java.util.HashMap;

public class IJsonObject<K, V> extends HashMap<K, V> {
}
