/*
 * Runs an HTTP GET or POST on a background thread and returns the response body, or null on
 * failure, to a callback through a Handler. asyncConnect saves the callback in a field, starts the
 * thread, has getRequest build the request, and executes it with 15-second connect and read
 * timeouts, reading the body only on status 200. The result then travels as a PARSE_JSON message
 * to mHandler, which calls the saved callback on the thread whose Looper it was bound to. Because
 * the callback lives in one field, each instance handles one request at a time.
 */
package com.chinamobile.iot.smarthome.connection;

import android.os.Handler;
import android.os.Message;

import com.chinamobile.iot.smarthome.common.CommonData;
import com.chinamobile.iot.smarthome.util.LogFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NwConnect {
	/**
	 * Private code for a finished request; its value 1 differs from TASK_FAILED (-1), the only
	 * other code the handler acts on.
	 */
	private static final int PARSE_JSON = 1;
	/**
	 * Set on every asyncConnect call; a second call made before the first finishes replaces it, so
	 * both results then go to the newer callback.
	 */
	private HttpConnectionCallback mCallback = null;

	/**
	 * Built with the no-argument constructor, so it binds to the Looper of the thread that creates
	 * this NwConnect; that thread must have a Looper, and callbacks run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by getRequest when building a POST fails; the exception text in msg.obj is
			// ignored and the callback just gets null.
			case CommonData.TASK_FAILED:
				mCallback.execute(null);
				break;
			case NwConnect.PARSE_JSON:
				// A null obj means a status other than 200 or an exception during the request.
				if (msg.obj != null) {
					String json = (String) msg.obj;
					mCallback.execute(json);
				} else {
					mCallback.execute(null);
				}
				break;

			default:
				break;
			}
		}

	};

	public interface HttpConnectionCallback {
		public void execute(String result);
	}

	public static enum HttpMethod {
		GET, POST
	}

	public void asyncConnect(final String url,
			final Map<String, String> strParams,
			final Map<String, String> fileParams, final HttpMethod method,
			final HttpConnectionCallback callback) {

		mCallback = callback;
		new Thread() {
			public void run() {

				String res = null;
				BufferedReader in = null;
				try {
					HttpParams httpParameters = new BasicHttpParams();
					// Both timeouts are 15000 ms; 15 * 1000 below is the same value.
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							15000);
					HttpConnectionParams
							.setSoTimeout(httpParameters, 15 * 1000);

					HttpClient httpClient = new DefaultHttpClient(httpParameters);
					HttpUriRequest request = getRequest(url, strParams,
							fileParams, method);
					// Only the POST branch of getRequest returns null, and it has already sent
					// TASK_FAILED, so returning here still yields exactly one callback.
					if (request == null) {
						LogFactory.e("Connect", "invalid request params");
						return;
					}
					HttpResponse response = httpClient.execute(request);
					// Any other status leaves res null, so the caller cannot tell a 404 from a
					// timeout.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						in = new BufferedReader(new InputStreamReader(response
								.getEntity().getContent()));
						// readLine drops line breaks, so a multi-line body comes back joined into
						// one line.
						StringBuilder sb = new StringBuilder();
						String line = "";
						while ((line = in.readLine()) != null) {
							sb.append(line);
						}
						res = sb.toString();
					}
				} catch (Exception e) {
					// 出错时仍以空结果回调
					LogFactory.e("Connect", e.getMessage(), e);
				} finally {
					// Closing the reader also closes the entity's content stream beneath it.
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// Reached after success, after a non-200 status and after a caught exception
				// alike, so each of these paths posts exactly one PARSE_JSON.
				Message msg = Message.obtain();
				msg.what = NwConnect.PARSE_JSON;
				msg.obj = res;
				mHandler.sendMessage(msg);

			};
		}.start();
	}

	/**
	 * Turns one parameter map into either a multipart POST or a GET query string; copying the keys
	 * into a TreeMap makes parts and query pairs come out in sorted key order.
	 */
	private HttpUriRequest getRequest(String url,
			Map<String, String> strParams, Map<String, String> fileParams,
			HttpMethod method) {

		HttpUriRequest request = null;
		if (method.equals(HttpMethod.POST)) {
			try {
				MultipartEntity multipartEntity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				StringBuffer sb = new StringBuffer();

				if (strParams != null) {
					TreeMap<String, String> tmapRequest = new TreeMap<String, String>(
							strParams);
					Iterator<String> it;
					String paramKey;
					String value;
					for (String name : tmapRequest.keySet()) {
						multipartEntity.addPart(name, new StringBody(
								tmapRequest.get(name), Charset.forName("UTF-8")));
					}
					it = tmapRequest.keySet().iterator();
					while (it.hasNext()) {
						sb.append("&");
						paramKey = it.next();
						value = tmapRequest.get(paramKey);
						sb.append(paramKey);
						sb.append("=");
						sb.append(value);
					}
				}

				// Values are file paths; a path with no file behind it is skipped, and the request
				// still goes out without that part.
				if (fileParams != null) {
					for (String key : fileParams.keySet()) {
						File f = new File(fileParams.get(key));
						if (f.exists()) {
							FileBody fb = new FileBody(f);
							multipartEntity.addPart(key, fb);
						}
					}
				}

				request = new HttpPost(url);
				String paramUrl = sb.toString();
				if (paramUrl != null && paramUrl.startsWith("&")) {
					paramUrl = paramUrl.substring(1);
				}
				((HttpPost) request).setEntity(multipartEntity);
			} catch (Exception e) {
				// Any error while building the POST is reported through the handler as TASK_FAILED
				// and signalled to asyncConnect by returning null.
				e.printStackTrace();
				Message msg = Message.obtain();
				msg.what = CommonData.TASK_FAILED;
				msg.obj = e.getMessage();
				mHandler.sendMessage(msg);
				return null;
			}

		} else {
			// A '?' is added only when missing, and each pair then follows with a leading '&'.
			// Example: "/p" with {b="x y", a="1"} becomes "/p?&a=1&b=x+y", while "/p?z=1" becomes
			// "/p?z=1&a=1&b=x+y".
			int pos = url.indexOf("?");
			if (pos < 0) {
				url += "?";
			}
			if (strParams != null) {
				TreeMap<String, String> tmapRequest = new TreeMap<String, String>(
						strParams);
				StringBuffer buff = new StringBuffer();
				for (String name : tmapRequest.keySet()) {
					try {
						// Only values are URL-encoded, with spaces turned into '+'; names are
						// appended as given.
						buff.append("&" + name + "="
								+ URLEncoder.encode(tmapRequest.get(name), "utf-8"));
					} catch (UnsupportedEncodingException e) {
						// Every Java platform must support utf-8, so this catch does not fire in
						// practice.
						e.printStackTrace();
					}
				}
				url += buff.toString();
			}
			request = new HttpGet(url);
		}
		return request;
	}

}
