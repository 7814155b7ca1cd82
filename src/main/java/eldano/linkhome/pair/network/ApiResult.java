/*
 * Carries the code, success flag and message of an API reply.
 */
package eldano.linkhome.pair.network;

public class ApiResult<T>
{
	public int code;
	public boolean success;
	public String message;
}
