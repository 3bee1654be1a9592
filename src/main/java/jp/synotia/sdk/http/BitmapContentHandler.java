package jp.synotia.sdk.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * 画像コンテンツを{@link Bitmap}に変換する.
 */
public class BitmapContentHandler extends ContentHandler<Bitmap> {

	/**
	 * The content is then null, so callers must check it before use.
	 */
	@Override
	public void parse(InputStream stream) throws IOException {
		// BitmapFactory returns null for bytes that are no image.
		setContent(BitmapFactory.decodeStream(stream));
	}
}
