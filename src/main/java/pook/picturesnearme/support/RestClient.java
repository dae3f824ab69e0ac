/*
 * Builds one request from the stored params and runs it synchronously with a DefaultHttpClient. It
 * keeps the body text and the status reason phrase for the caller to read afterwards. Params must
 * be added before Execute. They are never cleared, so a second Execute sends them again.
 */
package pook.picturesnearme.support;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javaEventing.EventManager;
import javaEventing.EventObject;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends the added params to a URL that already holds a query: as a form body with POST, appended
 * to the query with GET. A network failure fires RCNetworkBorkedEvent and is thrown on.
 */
public class RestClient {

	private ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	private String url;
	private String response;
	private String errorMessage;

	public class RCNetworkBorkedEvent extends EventObject {}

	public RestClient(String url) {
		this.url = url;
	}

	public void AddParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void Execute(RequestMethod method) throws Exception {
		HttpUriRequest request;
		// For GET, each pair is URL-encoded and appended with a leading &, so url must already
		// contain a query; for example, a url ending in ?a=1 plus param b=2 becomes ?a=1&b=2.
		if (method == RequestMethod.GET) {
			StringBuilder sb = new StringBuilder(url);
			for (NameValuePair p : params) {
				sb.append("&").append(URLEncoder.encode(p.getName(), "UTF-8"));
				sb.append("=").append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			request = new HttpGet(sb.toString());
		} else {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			request = post;
		}

		try {
			HttpResponse httpResponse = new DefaultHttpClient().execute(request);
			// Set for every reply. A non-success status is not thrown, so the caller has to check
			// this phrase or the body.
			errorMessage = httpResponse.getStatusLine().getReasonPhrase();
			HttpEntity entity = httpResponse.getEntity();
			// With no entity, response keeps its earlier value, which is null on a first call.
			if (entity != null) {
				response = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (IOException e) {
			errorMessage = e.getMessage();
			// Listeners hear of the failure before the exception reaches the caller. Only
			// IOException fires the event; other exceptions pass without it.
			EventManager.triggerEvent(this, new RCNetworkBorkedEvent());
			throw e;
		}
	}
}
