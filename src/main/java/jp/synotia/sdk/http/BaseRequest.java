/*
 * Base HTTP request that collects a URL, method, query or form params, headers and optional file
 * parts. Subclasses open the connection in openResponse. enqueue wraps the call in a
 * BackgroundTask on the given executor. The task opens the response, has the ContentHandler read
 * it, then passes the response and parsed content to the callback and closes the response. close
 * releases the file streams held by the multipart body.
 */
package jp.synotia.sdk.http;

import android.net.Uri;

import jp.synotia.sdk.core.BackgroundTask;
import jp.synotia.sdk.core.BackgroundTask.TaskResult;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

abstract public class BaseRequest implements Closeable {

	public interface Callback<T> {
		void onResponse(HttpResponse response, T content, TaskResult result);
	}

	protected final String url;
	/**
	 * Left null by the constructor. A subclass must set it before applyParams runs, as HttpRequest
	 * does at the start of openResponse.
	 */
	protected Uri uri;
	protected MultipartBody multipart = null;
	protected String method = "GET";
	protected HashMap<String, String> params = new HashMap<String, String>();
	protected HashMap<String, String> headers = new HashMap<String, String>();
	protected boolean followRedirects = true;

	protected BaseRequest(String url) {
		this.url = url;
	}

	protected boolean hasFiles() {
		return multipart != null && multipart.getFileCount() > 0;
	}

	/**
	 * Builds a form or query string from params in HashMap order, which is unspecified. For
	 * example, {a: "x y"} gives "a=x%20y". A second entry is joined with "&".
	 */
	protected String buildQuery() {
		StringBuilder builder = new StringBuilder();
		String split = "";
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = Uri.encode(entry.getKey());
			String value = Uri.encode(entry.getValue());
			builder.append(split).append(key).append('=').append(value);
			split = "&";
		}
		return builder.toString();
	}

	protected void applyParams() {
		// Appends every param to whatever query the current uri already has, so calling it twice
		// on the same uri repeats them.
		Uri.Builder builder = uri.buildUpon();

		for (Map.Entry<String, String> entry : params.entrySet()) {
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		uri = builder.build();
	}

	public abstract HttpResponse openResponse() throws IOException;

	public void setMethod(String method) {
		if (method == null) {
			throw new NullPointerException("method is null");
		}
		if (method.isEmpty()) {
			throw new IllegalArgumentException("method is empty");
		}
		// Upper-casing lets "post" match the "POST" case in HttpRequest.openResponse.
		this.method = method.toUpperCase();
	}

	public <T> void enqueue(Executor executor, ContentHandler<T> handler, Callback<T> callback) {
		executor.execute(createTask(handler, callback));
	}

	private <T> BackgroundTask<?> createTask(final ContentHandler<T> handler, final Callback<T> callback) {
		return new BackgroundTask<HttpResponse>() {

			@Override
			public void onResult(int status, HttpResponse result, TaskResult taskResult) {
				deliverResult(status, result, taskResult);
			}

			@Override
			public HttpResponse compute() {
				return fetch();
			}

			public HttpResponse fetch() {
				HttpResponse response = null;

				try {
					response = openResponse();
				} catch (IOException e) {
					// A failure to open is reported with code -2 and the exception message. The
					// null response then reaches deliverResult.
					fail(-2, e.getMessage(), e);
					return response;
				}

				try {
					handler.read(response);
				} catch (IOException e) {
					try {
						// A read failure on a status below 400 is rethrown into the inner catch
						// and reported as -2. From 400 up, the HTTP status and server message are
						// reported instead. For example, a 404 gives fail(404, message).
						if (response.getStatusCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
							throw e;
						}
						fail(response.getStatusCode(), response.getMessage(), e);
					} catch (IOException e2) {
						fail(-2, e2.getMessage(), e2);
					}
				}

				return response;
			}

			public void deliverResult(int status, HttpResponse response, TaskResult result) {
				if (callback != null) {
					// getContent is null unless the handler's parse called setContent, so a failed
					// read delivers null content.
					callback.onResponse(response, handler.getContent(), result);
				}
				if (response !=null) {
					// The response is closed right after the callback, so a callback must not keep
					// using its stream.
					response.close();
				}
			}
		};
	}

	public void addParams(Map<String, String> params) {
		this.params.putAll(params);
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void addParam(String name, String value) {
		params.put(name, value);
	}

	/**
	 * Attaches the file at path as a multipart part; its stream is opened now and closed by
	 * openResponse.
	 */
	public void addFile(String name, String path, String contentType) throws FileNotFoundException {
		if (multipart == null) {
			multipart = new MultipartBody();
		}
		MultipartBody.FilePart part = new MultipartBody.FilePart();
		part.name = name;
		part.path = path;
		part.contentType = contentType;
		// The file is opened before the part is added. A missing path throws FileNotFoundException
		// and leaves multipart without that part.
		part.stream = new FileInputStream(path);
		multipart.addPart(part);
	}

	@Override
	public void close() throws IOException {
		if (multipart != null) {
			multipart.close();
			// Clearing the field makes a repeated close a no-op, and hasFiles then returns false.
			multipart = null;
		}
	}

}
