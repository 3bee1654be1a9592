/*
 * Writes a multipart/form-data body and owns the file streams for its parts. writeTo emits each
 * param as a form field, then each file part with its file name and content type, then the closing
 * boundary. close closes every part's stream. Because writing consumes the streams, a body can be
 * written only once.
 */
package jp.synotia.sdk.http;

import jp.synotia.sdk.core.Logger;
import jp.synotia.sdk.core.StreamUtil;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

class MultipartBody implements Closeable {

	public static class FilePart implements Closeable {
		String path;
		InputStream stream;
		String name;
		String contentType;

		public void writePart(OutputStream outputStream, String boundary)
				throws IOException {
			// The File is used only to get the file name for the filename attribute. The content
			// comes from the stream opened earlier.
			File file = new File(path);

			// getBytes with no argument encodes headers in the platform default charset.
			outputStream.write(("--" + boundary + "\r\n").getBytes());
			outputStream.write(("Content-Disposition: form-data; name=\""
					+ name + "\"").getBytes());
			outputStream.write(("; filename=\"" + file.getName() + "\"")
					.getBytes());
			outputStream.write("\r\n".getBytes());
			outputStream.write(("Content-Type: " + contentType + "\r\n\r\n")
					.getBytes());
			StreamUtil.copy(stream, outputStream);
			outputStream.write("\r\n".getBytes());
		}

		/**
		 * stream is cleared in finally even if closing it throws.
		 */
		@Override
		public void close() throws IOException {
			try {
				stream.close();
			} finally {
				stream = null;
			}

		}
	}

	private ArrayList<FilePart> files;

	public void addPart(FilePart part) {
		if (files == null) {
			files = new ArrayList<FilePart>();
		}
		files.add(part);
	}

	public int getFileCount() {
		// Returns 0 when no part was ever added, because the list is created lazily.
		return files == null ? 0 : files.size();
	}

	public void writeTo(OutputStream outputStream, Map<String, String> params,
			String boundary) throws IOException {

		// Params and file paths are logged only when verbose logging is on.
		if (Logger.isVerbose()) {
			if (params != null) {
				for (String key : params.keySet()) {
					Logger.logVerbose(true, key + " : " + params.get(key));
				}
			}
			if (files != null) {
				for (FilePart part : files) {
					Logger.logVerbose(true, "UPLOAD FILE:" + part.path);
					Logger.logVerbose(true, "CONTENT TYPEFILE:" + part.contentType);
				}
			}
		}
		writeFields(outputStream, params, boundary);
		if (files != null) {
			for (int i = 0; i < files.size(); i++) {
				files.get(i).writePart(outputStream, boundary);
			}
		}
		// The final delimiter is the boundary with a trailing "--", for example "--B--".
		outputStream.write(("--" + boundary + "--\r\n").getBytes());
	}

	private void writeFields(OutputStream outputStream,
			Map<String, String> params, String boundary) throws IOException {

		// params must not be null here, since it is iterated without a check.
		for (String key : params.keySet()) {
			String value = params.get(key);
			outputStream.write(("--" + boundary + "\r\n").getBytes());
			outputStream.write(("Content-Disposition: form-data; name=\"" + key
					+ "\"").getBytes());
			outputStream.write("\r\n\r\n".getBytes());
			// Field values are encoded in the platform default charset, not a declared one.
			outputStream.write(value.getBytes());
			outputStream.write("\r\n".getBytes());
		}
	}

	@Override
	public void close() throws IOException {
		// A failure closing one part is logged, and the loop goes on so the remaining streams
		// still get closed.
		if (files != null) {
			for (FilePart part : files) {
				if (part != null) {
					try {
						part.close();
					} catch (IOException e) {
						Logger.debug(e.getMessage());
					}
				}
			}
		}
	}
}
