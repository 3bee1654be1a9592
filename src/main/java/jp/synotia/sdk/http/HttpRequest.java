/*
 * Concrete request built on HttpURLConnection. openResponse re-parses the URL, then chooses a path
 * by method. POST writes params as the body, as multipart when files are attached and as
 * URL-encoded UTF-8 otherwise. Every other method appends params to the query string. Headers,
 * redirect policy and 30-second timeouts are set before connecting. The request is closed in a
 * finally block, which releases any file streams whether the call succeeds or fails.
 */
package jp.synotia.sdk.http;

import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

class HttpRequest extends BaseRequest {

	HttpRequest(String url) {
		super(url);
	}

	private void writeBody(HttpURLConnection connection) throws IOException {

		connection.setDoOutput(true);
		OutputStream outputStream = null;
		try {
			if (hasFiles()) {
				connection.setDoOutput(true);

				// The boundary is the current time in milliseconds after a run of dashes, so it
				// differs between calls made in different milliseconds.
				String boundary = "----------------" + System.currentTimeMillis();
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				outputStream = connection.getOutputStream();
				// Params are written as form fields first, then the file parts, using the same
				// boundary as the Content-Type header.
				multipart.writeTo(outputStream, params, boundary);
			} else {
				connection.setRequestProperty("Accept-Charset", "UTF-8");
				String contentType = "application/x-www-form-urlencoded; charset=" + "UTF-8";
				connection.setRequestProperty("Content-Type", contentType);
				byte[] data = buildQuery().getBytes("UTF-8");
				outputStream = connection.getOutputStream();
				outputStream.write(data);
			}

		} finally {
			// The output stream is closed even if writing fails, before openConnection
			// disconnects.
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	private HttpURLConnection openConnection(boolean withBody)
			throws IOException {
		URL realUrl = new URL(uri.toString());
		HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
		connection.setInstanceFollowRedirects(followRedirects);
		// The connect and read timeouts are each 30000 ms, which is 30 seconds.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);

		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}
		}

		connection.setRequestMethod(method);

		if (withBody) {
			try {
				writeBody(connection);
			} catch (IOException e) {
				// If writing the body fails the connection is released before rethrowing.
				connection.disconnect();
				throw e;
			}
		}

		return connection;
	}

	@Override
	public HttpResponse openResponse() throws IOException {
		// Re-parsing the URL on each call keeps applyParams from piling up params left in uri by
		// an earlier call.
		uri = Uri.parse(url);

		try {
			HttpURLConnection connection;


			switch (method) {
			// Any method other than "POST", such as GET, PUT or DELETE, sends no body and carries
			// params in the query string.
			default:
				applyParams();
				connection = openConnection(false);
				break;
			case "POST":
				connection = openConnection(true);
				break;
			}

			try {
				connection.connect();
				return UrlConnectionResponse.create(this, connection);
			} catch (IOException e1) {
				connection.disconnect();
				throw e1;
			}

		} finally {
			// Closing here releases the file streams after the body is written or on failure. A
			// request with files therefore cannot be sent again.
			close();
		}
	}
}
