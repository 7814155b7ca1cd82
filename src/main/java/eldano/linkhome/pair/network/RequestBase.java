/*
 * Gives subclasses such as HttpRequest an output file and an append flag.
 */
package eldano.linkhome.pair.network;

import java.io.File;

public abstract class RequestBase
{
	protected File outputFile = null;
	protected boolean append = false;
}
