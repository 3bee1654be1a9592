package jp.synotia.sdk.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * HTTPコンテンツを解析する.
 */
public abstract class ContentHandler<T> {

	private T content = null;
	/**
	 * Tracks whether setContent was called, so a null content can still count as loaded.
	 */
	private boolean loaded = false;

	/**
	 * 取得したコンテンツを返す。
	 *
	 * <p>
	 * このメソッドは{@link #read(HttpResponse)}が成功しない限りnullを返す。
	 * </p>
	 *
	 * @return コンテンツ
	 */
	public T getContent() {
		// Until setContent runs, null is returned even if content was assigned elsewhere.
		return loaded ? content : null;
	}

	/**
	 * {@link HttpResponse}からコンテンツを読み込む.
	 *
	 * <p>
	 * このメソッドは{@link HttpResponse#read(ContentHandler)}から呼び出される。
	 * 通常、直接このメソッドを呼び出す必要は無い。
	 * </p>
	 *
	 * @param response
	 *            コンテンツを格納しているレスポンス
	 * @throws IOException
	 * @throws NullPointerException
	 *             responseがnullの場合
	 */
	public void read(HttpResponse response) throws IOException {
		if (response == null) {
			throw new NullPointerException("response is null");
		}

		InputStream stream = response.getStream();
		if (stream == null) {
			// A response whose stream is null is rejected before parse is called.
			throw new IllegalStateException("content stream is null");
		}
		parse(stream);
	}

	/**
	 * コンテンツを解析する.
	 *
	 * @param stream
	 *            コンテンツストリーム
	 * @throws IOException
	 */
	public abstract void parse(InputStream stream) throws IOException;

	/**
	 * 読み込んだコンテンツを登録する.
	 *
	 * <p>
	 * このメソッドを呼び出したあと、{@link #getContent()}は登録したコンテンツを返す。
	 * </p>
	 *
	 * @param content
	 *            読み込んだコンテンツ
	 */
	protected void setContent(T content) {
		this.content = content;
		this.loaded = true;
	}
}
