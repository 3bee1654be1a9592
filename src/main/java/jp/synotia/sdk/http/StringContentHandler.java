/*
 * ContentHandler that reads the whole stream into a String using the given charset, or UTF-8 by
 * default. It stores the result through setContent so getContent returns it.
 */
package jp.synotia.sdk.http;

import jp.synotia.sdk.core.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

public class StringContentHandler extends ContentHandler<String> {

	private String charset = null;

	public StringContentHandler(String charset) {
		this.charset = charset;
	}

	public StringContentHandler() {
		this("UTF-8");
	}

	@Override
	public void parse(InputStream stream) throws IOException {
		if (stream == null) {
			throw new NullPointerException("stream is null");
		}
		String content = StreamUtil
				.readString(stream, charset);
		setContent(content);
	}
}
