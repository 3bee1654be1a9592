/*
 * Base for an HTTP response that holds the status code, message, headers and content stream, each
 * filled in by a subclass through the protected setters. read hands the open response to a
 * ContentHandler and returns what it parsed. close releases both the owning request and the
 * stream.
 */
package jp.synotia.sdk.http;

import jp.synotia.sdk.core.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * HTTPレスポンスを表す.
 */
public abstract class HttpResponse implements Closeable {

	/**
	 * Holding the request lets close also close the request, which releases its multipart file
	 * streams.
	 */
	private BaseRequest request;

	private InputStream stream;
	private String message = null;
	private Map<String, List<String>> headers = null;
	private int statusCode = 0;

	protected void setRequest(BaseRequest request) {
		this.request = request;
	}

	/**
	 * レスポンスコンテンツのストリームを取得する.
	 *
	 * @return レスポンスコンテンツのストリーム
	 */
	public InputStream getStream() {
		// Throws IllegalStateException once the response is closed or if no stream was ever set.
		checkOpen();
		return stream;
	}

	protected void setStream(InputStream stream) {
		this.stream = stream;
	}

	/**
	 * 指定したcontentLoaderを利用してコンテンツを取得する.
	 *
	 * <p>
	 * このメソッドは{@link HttpResponse}をcloseしない。
	 * </p>
	 *
	 * @param contentLoader
	 * @throws IOException
	 */
	public <T> T read(ContentHandler<T> contentLoader) throws IOException {
		checkOpen();
		if (contentLoader == null) {
			throw new NullPointerException("contentLoader is null");
		}
		// ContentHandler.read calls back into getStream, so the stream must still be open here.
		contentLoader.read(this);
		return contentLoader.getContent();
	}

	protected void setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
	}

	public int getStatusCode() {
		return statusCode;
	}

	protected void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getMessage() {
		return message;
	}

	protected void setMessage(String message) {
		this.message = message;
	}

	@Override
	public void close() {
		// Both fields are cleared before anything is closed, so a second close does nothing. Each
		// close failure is only logged, so the stream is still closed after a request close fails.
		BaseRequest request = this.request;
		this.request = null;
		InputStream input = this.stream;
		this.stream = null;
		if (request != null) {
			try {
				request.close();
			} catch (IOException e) {
				Logger.exception(e.getMessage(), e);
			}
		}
		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				Logger.exception(e.getMessage(), e);
			}
		}
	}

	private void checkOpen() {
		if (stream == null) {
			throw new IllegalStateException("The stream was closed.");
		}
	}

}
