/*
 * Tests ImageLoader against a local TestServer. Loads of one URL started together share one
 * request and get the same Bitmap. Later loads come from the cache with no request. A failure
 * arrives as a null image with a TaskResult. Bitmaps evicted from the memory cache are recycled,
 * but one larger than the whole budget is still delivered live. Loads run on ThreadManager's
 * executor, so finishLoads shuts it down and idles the main looper to deliver callbacks.
 */
package jp.synotia.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import jp.synotia.sdk.core.BackgroundTask.TaskResult;
import jp.synotia.sdk.core.ThreadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	private final TestServer server;
	/**
	 * Each callback appends the image and the result together, so the same index in both lists
	 * refers to one load.
	 */
	private final List<Bitmap> images = new ArrayList<>();
	private final List<TaskResult> results = new ArrayList<>();

	public ImageLoaderTest() throws IOException {
		server = new TestServer();
	}

	@After
	public void stopServer() {
		server.close();
	}

	@Test
	public void loadDecodesCachesAndSharesOneRequest() throws Exception {
		server.answer("/cat.png", 200, png(3, 2));
		String url = server.url("/cat.png");

		// Both loads are started before either finishes, so the second joins the pending request
		// instead of sending its own.
		ImageLoader.getInstance().load(url, this::loaded);
		ImageLoader.getInstance().load(url, this::loaded);
		finishLoads();

		assertEquals(1, server.requests.size());
		assertEquals(2, images.size());
		assertEquals(3, images.get(0).getWidth());
		assertSame(images.get(0), images.get(1));
		// A null TaskResult marks success.
		assertNull(results.get(0));

		// Served from the cache at once, with no second request.
		ImageLoader.getInstance().load(url, this::loaded);
		// No finishLoads ran here, so the cached bitmap was delivered during the load call itself.
		assertSame(images.get(0), images.get(2));
		assertEquals(1, server.requests.size());
	}

	@Test
	public void loadReportsErrors() throws Exception {
		// A 200 body that can't be decoded gives no bitmap, which the loader reports as -2 with
		// its own message.
		TaskResult notImage = failedLoad("/text", 200, "no image".getBytes(StandardCharsets.UTF_8));
		assertEquals(-2, notImage.getStatus());
		assertEquals("Failed to decode image", notImage.getMessage());

		// A 404 with no body reports the HTTP status.
		assertEquals(404, failedLoad("/missing", 404, null).getStatus());

		// An error status takes precedence over the decode failure: the status and reason phrase
		// are reported even though the body is no image.
		TaskResult badRequest = failedLoad("/bad", 400, "no image".getBytes(StandardCharsets.UTF_8));
		assertEquals(400, badRequest.getStatus());
		assertEquals("Bad Request", badRequest.getMessage());
	}

	private TaskResult failedLoad(String path, int status, byte[] body) throws InterruptedException {
		server.answer(path, status, body);
		ImageLoader.getInstance().load(server.url(path), this::loaded);
		finishLoads();
		// Every failure delivers a null bitmap.
		assertNull(images.get(images.size() - 1));
		return results.get(results.size() - 1);
	}

	@Test
	public void evictedBitmapIsRecycled() throws Exception {
		// Each 1024 x 1024 image takes 4 MB of the 16 MB cache, so the fifth evicts the first.
		server.answer("/big", 200, png(1024, 1024));
		// The query string makes each of the five URLs a separate cache entry of the same image.
		for (int i = 0; i < 5; i++) {
			ImageLoader.getInstance().load(server.url("/big?" + i), this::loaded);
			finishLoads();
		}
		assertTrue(images.get(0).isRecycled());
		assertFalse(images.get(4).isRecycled());

		// An image over the whole budget is handed over live, not evicted on arrival.
		server.answer("/huge", 200, png(2049, 2048));
		// 2049 x 2048 x 4 bytes is 16785408, just over the 16777216 bytes of 16 MB, so the image
		// can't fit even in an empty cache.
		ImageLoader.getInstance().load(server.url("/huge"), this::loaded);
		finishLoads();
		assertFalse(images.get(5).isRecycled());
	}

	/**
	 * This matches the loader's callback, which passes the URL, the bitmap (null on failure) and
	 * the TaskResult (null on success).
	 */
	private void loaded(String url, Bitmap image, TaskResult result) {
		images.add(image);
		results.add(result);
	}

	/**
	 * Encodes a blank ARGB_8888 bitmap as PNG, so the server returns real image bytes of the given
	 * size.
	 */
	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Waits for the loader's requests, then runs their callbacks on the main thread. */
	private static void finishLoads() throws InterruptedException {
		// The executor is fetched before shutdown, because ThreadManager hands out a new one
		// afterwards; awaiting the old one waits for the queued loads.
		ExecutorService executor = ThreadManager.getExecutor();
		ThreadManager.shutdown();
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
