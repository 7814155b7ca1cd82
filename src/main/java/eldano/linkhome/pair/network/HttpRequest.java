/*
 * Sends one HTTP or HTTPS request and wraps the reply. Method, headers, timeouts and an optional
 * hostname verifier are set on the object first; send then writes its string argument as the
 * request body and returns an HttpResponse. HttpResponse caches the status code on first request
 * and reads the body from the connection's input stream. If that stream cannot be opened, the
 * exception message goes into the response's text instead.
 */
package eldano.linkhome.pair.network;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpRequest
		extends RequestBase
{
	public static int CODE_TIMEOUT = 100000;
	public static int CODE_CANCELLED = 100001;
	private URL url = null;
	private HttpURLConnection connection = null;
	private String method = "POST";
	private Map<String, String> headers = new HashMap<String, String>();

	String body = null;

	File file = null;
	private int connectTimeout = 60 * 1000;
	private int readTimeout = 60 * 1000;
	private HostnameVerifier hostnameVerifier = null;

	/**
	 * Status, body stream and error text all come from the one connection passed in by send.
	 */
	public static class HttpResponse
			extends TextHolder
	{
		private HttpURLConnection connection = null;
		Integer	statusCode	= null;

		HttpResponse(HttpURLConnection conn)
		{
			connection = conn;
		}

		/**
		 * The first call asks the connection and caches the result in statusCode; later calls
		 * return the cached value. With no connection it is -1.
		 */
		public int getStatusCode()
				throws IOException
		{
			if (statusCode == null)
				statusCode = connection == null ? -1
						: connection.getResponseCode();
			return statusCode;
		}

		private InputStream stream = null;

		public InputStream getStream()
		{
			return stream;
		}

		/**
		 * Returns null when there is no stream, which happens when send could not open the input
		 * stream, and also when reading throws.
		 */
		public byte[] readBytes()
		{

			InputStream is = getStream();
			if (is != null)
			{
				ByteArrayOutputStream bos = null;
				try
				{
					bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[512];
					int len = -1;
					while ((len = is.read(buffer, 0, 512)) != -1)
					{
						// A short read is copied into an exact-length array so only the len valid
						// bytes are written; a 1200-byte body arrives as 512, 512, then a 176-byte
						// copy.
						if (len < 512)
						{
							byte[] sb = new byte[len];
							System.arraycopy(buffer, 0, sb, 0, len);
							bos.write(sb);
						} else
						{
							bos.write(buffer);
						}
					}
					is.close();
					return bos.toByteArray();
				} catch (Exception e)
				{
					e.printStackTrace();
					return null;
				} finally
				{
					if (bos != null)
						try
						{
							bos.close();
						} catch (IOException e)
						{
							e.printStackTrace();
						}
				}
			}
			return null;
		}

		public String readString()
		{
			byte[] bytes = readBytes();
			// Decodes with the platform default charset, which is UTF-8 on Android.
			if (bytes != null) return new String(bytes);
			else return null;
				
		}
	}

	public  static class LbcxHostnameVerifier implements HostnameVerifier
    {

        private String defaultHost;



        /**
         * defaultHost is the name that verify checks the session against when the hostname matches
         * neither of its two rules.
         */
        public LbcxHostnameVerifier(String defaultHost)
        {
            this.defaultHost = defaultHost;
        }

        @Override public boolean verify(String hostname, SSLSession session)
        {
            HostnameVerifier hv= HttpsURLConnection.getDefaultHostnameVerifier();
            if(hostname.equalsIgnoreCase("lbcx.cloud.example"))return hv.verify(hostname,session);
            else if (Pattern.compile("^\\w+-\\d+.cloud.example").matcher(hostname).matches()) return hv.verify(hostname, session);
            else {
                return hv.verify(this.defaultHost,session);
            }
        }
    }

	/**
	 * A null or blank string leaves url null; send opens url directly, so it needs a non-blank
	 * URL.
	 */
	public HttpRequest(String url)
			throws MalformedURLException
	{
		if (url != null && !url.trim().equalsIgnoreCase("")) this.url = new URL(url);
	}

	public HttpResponse send(String data)
			throws IOException
	{
		// With a verifier set, the connection is cast to HttpsURLConnection, so the URL must be
		// https.
		connection = hostnameVerifier != null ? (HttpsURLConnection)url.openConnection()
				: (HttpURLConnection) url.openConnection();
		if(hostnameVerifier!=null)((HttpsURLConnection)connection).setHostnameVerifier(hostnameVerifier);
		connection.setRequestMethod(method);
		for (String key : headers.keySet())
		{
			connection.setRequestProperty(key, headers.get(key));
		}
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		// Output must be enabled before the body is written. Getting the output stream already
		// connects, so the later connect() call has no effect. data must not be null.
		connection.setDoOutput(true);
		connection.getOutputStream().write(data.getBytes());
		connection.getOutputStream().flush();
		connection.connect();
		connection.getOutputStream().close();
		HttpResponse response = new HttpResponse(connection);

		//读取数据
		try
		{
			// HttpURLConnection throws here for error statuses such as 404. The stream then stays
			// null, readString returns null and getText holds the message, while getStatusCode
			// still reports the code.
			response.stream = connection.getInputStream();
		} catch (Exception e)
		{
			e.printStackTrace();
			response.text = e.getMessage();
		}
		return response;
	}

	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	public void addHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public void setHostnameVerifier(HostnameVerifier hostnameVerifier)
	{
		this.hostnameVerifier = hostnameVerifier;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setBody(String body)
	{
		this.body = body;
	}
}
