/*
 * Runs requests built by RequestFactory against a local TestServer. GET puts params in the query
 * and sends headers. POST sends params as a URL-encoded form, or as multipart when a file is
 * added. Responses are read through content handlers and then closed. enqueue runs the request on
 * a given executor and delivers the response, parsed content and any TaskResult on the main
 * looper. Failures without a usable HTTP status are reported as -2.
 */
package jp.synotia.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import jp.synotia.sdk.core.BackgroundTask.TaskResult;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test, so each test gets its own server, which is stopped
	 * after it.
	 */
	private final TestServer server;
	/**
	 * These fields are set by the enqueue callback, and calls counts how often that callback ran.
	 */
	private HttpResponse delivered;
	private Object content;
	private TaskResult result;
	private int calls;

	public HttpRequestTest() throws IOException {
		server = new TestServer();
	}

	@After
	public void stopServer() {
		server.close();
	}

	@Test
	public void getSendsParamsAndHeadersAndReadsContent() throws IOException {
		server.answer("/get", 200, "こんにちは".getBytes(StandardCharsets.UTF_8));
		BaseRequest request = RequestFactory.create(server.url("/get"));
		request.addParam("q", "a b");
		request.addParams(Collections.singletonMap("n", "1"));
		request.addHeader("X-Test", "yes");

		HttpResponse response = request.openResponse();
		// The non-ASCII body checks that the string handler turns the bytes back into the same
		// text.
		assertEquals("こんにちは", response.read(new StringContentHandler()));
		assertEquals(200, response.getStatusCode());
		assertEquals("OK", response.getMessage());
		response.close();

		String received = server.requests.get(0);
		// The server records the decoded query, so the encoded space appears here as a plain
		// space.
		assertTrue(received, received.startsWith("GET /get?"));
		assertTrue(received, received.contains("q=a b") && received.contains("n=1"));
		assertEquals("yes", server.lastHeaders.getFirst("X-Test"));
		// Closing the response releases its stream, so getStream afterwards throws
		// IllegalStateException.
		try {
			response.getStream();
			fail("a closed response has no stream");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void postSendsParamsAsFormBody() throws IOException {
		server.answer("/post", 200, "ok".getBytes(StandardCharsets.UTF_8));
		BaseRequest request = RequestFactory.create(server.url("/post"));
		// The lower-case method name still arrives at the server as POST.
		request.setMethod("post");
		request.addParam("name", "x y&z");

		HttpResponse response = request.openResponse();
		assertEquals("ok", response.read(new StringContentHandler()));
		response.close();

		// A null query shows that POST params are not put in the URL.
		assertEquals("POST /post?null", server.requests.get(0));
		assertTrue(server.lastHeaders.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
		// The form body encodes the space as %20 and & as %26.
		assertEquals("name=x%20y%26z", new String(server.lastBody, StandardCharsets.UTF_8));
	}

	@Test
	public void postWithFileSendsMultipartBody() throws IOException {
		server.answer("/upload", 200, "ok".getBytes(StandardCharsets.UTF_8));
		File file = folder.newFile("photo.png");
		Files.write(file.toPath(), "PNGDATA".getBytes(StandardCharsets.UTF_8));
		BaseRequest request = RequestFactory.create(server.url("/upload"));
		request.setMethod("POST");
		request.addParam("title", "cat");
		// Adding a file switches the POST body to multipart/form-data.
		request.addFile("upload", file.getPath(), "image/png");

		request.openResponse().close();

		String contentType = server.lastHeaders.getFirst("Content-Type");
		assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
		// The boundary is whatever follows the first '=' in the header, and the body must use it
		// exactly.
		String boundary = contentType.substring(contentType.indexOf('=') + 1);
		// The param part comes first, then the file part with its file name and type. Each part
		// ends with CRLF, and the closing boundary has two trailing dashes.
		assertEquals("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"title\"\r\n\r\ncat\r\n"
				+ "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"upload\"; filename=\"photo.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\nPNGDATA\r\n"
				+ "--" + boundary + "--\r\n", new String(server.lastBody, StandardCharsets.UTF_8));
	}

	@Test
	public void enqueueDeliversContentOnMainThread() throws Exception {
		server.answer("/async", 200, "done".getBytes(StandardCharsets.UTF_8));
		enqueue(server.url("/async"), new StringContentHandler());

		// The callback ran exactly once, with the parsed content and a null TaskResult.
		assertEquals(1, calls);
		assertEquals("done", content);
		assertNull(result);
		assertEquals(200, delivered.getStatusCode());
	}

	@Test
	public void enqueueReportsFailures() throws Exception {
		// A refused connection: -2 and no response.
		int port;
		// Binding port 0 and then closing the socket gives a free port with nothing listening, so
		// the connect is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		enqueue("http://127.0.0.1:" + port + "/", new StringContentHandler());
		assertNull(delivered);
		assertNull(content);
		assertEquals(-2, result.getStatus());

		// An error response that can't be read reports its status; a success one reports -2.
		server.answer("/error", 500, "oops".getBytes(StandardCharsets.UTF_8));
		// A 500 body is read from the error stream. When the handler fails on it, the result
		// carries the HTTP status, the reason phrase and the IOException.
		enqueue(server.url("/error"), new FailingHandler());
		assertEquals(500, result.getStatus());
		assertEquals("Internal Server Error", result.getMessage());
		assertTrue(result.getError() instanceof IOException);

		server.answer("/ok", 200, "fine".getBytes(StandardCharsets.UTF_8));
		enqueue(server.url("/ok"), new FailingHandler());
		// On status 200, the same parse failure is reported as -2 with the exception's message.
		assertEquals(-2, result.getStatus());
		assertEquals("unreadable", result.getMessage());
	}

	/**
	 * This handler always throws, to stand for a body that can't be parsed.
	 */
	private static class FailingHandler extends ContentHandler<String> {
		@Override
		public void parse(InputStream stream) throws IOException {
			throw new IOException("unreadable");
		}
	}

	/**
	 * Runs one request on its own single-thread executor and waits for it to end. It then idles
	 * the main looper so the posted callback has run before the caller's asserts.
	 */
	private <T> void enqueue(String url, ContentHandler<T> handler) throws InterruptedException {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		RequestFactory.create(url).enqueue(executor, handler, (response, value, taskResult) -> {
			assertEquals(Looper.getMainLooper(), Looper.myLooper());
			delivered = response;
			content = value;
			result = taskResult;
			calls++;
		});
		executor.shutdown();
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
