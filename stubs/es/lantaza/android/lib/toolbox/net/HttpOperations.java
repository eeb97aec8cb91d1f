/* Stand-in for the maker's toolbox library: HTTP operations, written from their callers. */
package es.lantaza.android.lib.toolbox.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP helper operations.
 */
public class HttpOperations {

	private HttpOperations(){}

	/**
	 * Does a GET and returns the response body (UTF-8).
	 *
	 * @param url the URL to get.
	 * @param headers request headers, may be null.
	 * @param followRedirects whether redirects are followed.
	 * @return the response body.
	 * @throws IOException on connection errors and on HTTP error statuses (400 and up).
	 */
	public static String doGet(String url, Map<String, String> headers, boolean followRedirects) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try{
			con.setInstanceFollowRedirects(followRedirects);
			if(headers!=null){
				for(Map.Entry<String, String> h : headers.entrySet())
					con.setRequestProperty(h.getKey(), h.getValue());
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while((n = in.read(buf))!=-1) out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		}finally{
			con.disconnect();
		}
	}
}
