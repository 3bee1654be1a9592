package jp.synotia.sdk.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * {@link HttpURLConnection}から読み込むHTTPレスポンス.
 */
class UrlConnectionResponse extends HttpResponse {

	/**
	 * 接続済みのコネクションからレスポンスを生成する.
	 *
	 * @param request
	 *            レスポンスを閉じる際に閉じるリクエスト
	 * @param connection
	 *            接続済みのコネクション
	 * @return レスポンス
	 * @throws IOException
	 */
	static HttpResponse create(BaseRequest request, HttpURLConnection connection) throws IOException {
		UrlConnectionResponse response = new UrlConnectionResponse();
		response.setRequest(request);
		// The status is read first because it decides which stream holds the body.
		int statusCode = connection.getResponseCode();
		response.setStatusCode(statusCode);
		response.setMessage(connection.getResponseMessage());
		response.setHeaders(connection.getHeaderFields());
		// Error statuses carry their body in the error stream, which is null when there is none.
		InputStream stream = statusCode >= HttpURLConnection.HTTP_BAD_REQUEST
				? connection.getErrorStream() : connection.getInputStream();
		// An empty stream stands in for a missing body, so readers always get a stream.
		response.setStream(stream != null ? stream : new ByteArrayInputStream(new byte[0]));
		return response;
	}
}
