/*
 * Two pairing modes passed to PairManager.startPairing.
 */
package eldano.linkhome.pair.link;

public enum PairModel
{
    SAME_TIME,
    CIRCLE
}
