/*
 * Holds response text, empty by default, that package classes set directly.
 */
package eldano.linkhome.pair.network;

public abstract class TextHolder
{
	String text = "";

	public String getText()
	{
		return text;
	}
}
