package jp.synotia.sdk.http;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 for the tests: answers each path as told and records what it
 * received.
 */
class TestServer implements AutoCloseable {

	final HttpServer server;
	/** "METHOD path?query" of each request received. */
	final List<String> requests = new CopyOnWriteArrayList<>();
	volatile Headers lastHeaders;
	volatile byte[] lastBody;

	TestServer() throws IOException {
		// Port 0 picks a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Answers path with the status and body; a null body sends none. */
	TestServer answer(String path, int status, byte[] body) {
		// Contexts match by path prefix, and HttpServer rejects a second context on the same path,
		// so each path is answered only once.
		server.createContext(path, exchange -> {
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			// The request body is read in full before any reply is sent.
			exchange.getRequestBody().transferTo(received);
			lastHeaders = exchange.getRequestHeaders();
			lastBody = received.toByteArray();
			// getQuery gives the decoded query, or "null" when there is none.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "?"
					+ exchange.getRequestURI().getQuery());
			// A length of -1 sends no body, whereas 0 would mean a chunked one.
			exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		return this;
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}
}
