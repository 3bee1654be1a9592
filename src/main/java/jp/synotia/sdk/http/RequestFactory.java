package jp.synotia.sdk.http;

/**
 * リクエストを生成する.
 */
public class RequestFactory {

	/**
	 * 指定したURLへのリクエストを生成する.
	 *
	 * @param url
	 *            リクエスト先のURL
	 * @return 新しいリクエスト
	 */
	public static BaseRequest create(String url) {
		// Every URL gets an HttpRequest, and callers see it only as a BaseRequest.
		return new HttpRequest(url);
	}
}
