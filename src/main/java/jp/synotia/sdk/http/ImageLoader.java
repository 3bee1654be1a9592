/*
 * Singleton that loads bitmaps by URL into a byte-sized LRU cache and shares one download among
 * callers waiting on the same URL. load answers cache hits at once. Otherwise it records a
 * PendingRequest and, for the first caller on that URL only, enqueues a download with
 * BitmapContentHandler. The download callback caches the bitmap or builds an error result, then
 * deliver invokes and removes every pending callback for that URL.
 */
package jp.synotia.sdk.http;

import android.graphics.Bitmap;
import android.util.LruCache;

import jp.synotia.sdk.core.BackgroundTask.TaskResult;
import jp.synotia.sdk.core.ThreadManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ImageLoader {

	/**
	 * 4096 * 4096 is 16,777,216. sizeOf counts bytes, so this limit is a byte budget.
	 */
	private static int cacheSize = 4096 * 4096; // 16 MB
	private static ImageLoader instance = null;
	/**
	 * One entry per waiting caller, possibly several for the same URL. It is accessed without
	 * synchronization.
	 */
	private ArrayList<PendingRequest> pending = new ArrayList<>();

	private LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(
			cacheSize) {
		@Override
		protected int sizeOf(String k, Bitmap v) {
			return sizeOfEntry(k, v);
		}

		protected int sizeOfEntry(String k, Bitmap v) {
			return v.getByteCount();
		}

		@Override
		protected void entryRemoved(boolean evicted, String key,
				Bitmap oldValue, Bitmap newValue) {
			// This is also called when a key is replaced or removed, not only on eviction. The old
			// bitmap is then recycled, so callers must not keep using a bitmap once it leaves the
			// cache.
			recycleEntry(evicted, key, oldValue, newValue);
		}

		protected void recycleEntry(boolean evicted, String key,
				Bitmap oldValue, Bitmap newValue) {
			// A removed bitmap that is still live is recycled to free its memory.
			if (!oldValue.isRecycled()) {
				oldValue.recycle();
			}
		}
	};

	private ImageLoader() {

	}

	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	public void load(final String url, ImageCallback callback) {
		checkUrl(url);

		Bitmap image = bitmapCache.get(url);

		if (image != null) {
			// On a cache hit the callback runs on the calling thread with a null result.
			callback.onImageLoaded(url, image, null);
		} else {
			// The check happens before this caller is added, so only the first caller for a URL
			// starts a download. Later callers just wait in the pending list.
			boolean isPending = isPending(url);
			pending.add(new PendingRequest(url, callback));

			if (!isPending) {
				RequestFactory.create(url).enqueue(
						ThreadManager.getExecutor(),
						new BitmapContentHandler(),
						new BaseRequest.Callback<Bitmap>() {
							@Override
							public void onResponse(HttpResponse response,
									Bitmap content, TaskResult result) {
								// A null result means the task did not fail. Null content then
								// means the body could not be turned into a bitmap.
								if (result == null) {
									if (content != null) {
										// An image over the whole budget would be evicted and
										// recycled on arrival, so it is handed over uncached.
										if (content.getByteCount() <= bitmapCache.maxSize()) {
											bitmapCache.put(url, content);
										}
									} else {
										int errorCode = -2;
										String msg = "Failed to decode image";
										// Statuses of 400 and above replace -2 and the decode
										// message.
										if (response.getStatusCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
											errorCode = response
													.getStatusCode();
											msg = response.getMessage();
										}
										// make result
										result = new TaskResult(errorCode, msg,
												null);
									}
								} else {
									// On a task failure, any partial content is dropped and the
									// failure result is passed on.
									content = null;
								}

								deliver(url, content, result);
							}
						});
			}
		}
	}

	private boolean isPending(String url) {
		boolean isLoading = false;
		for (int i = 0; i < pending.size(); i++) {
			PendingRequest next = pending.get(i);
			if (url.equals(next.url)) {
				isLoading = true;
				break;
			}
		}
		return isLoading;
	}

	private void deliver(String url, Bitmap image, TaskResult result) {
		// Walking backwards lets remove(i) run without skipping entries. Callbacks for one URL
		// therefore run in reverse order of registration. For example, with A added before B, B is
		// called first.
		for (int i = pending.size() - 1; i >= 0; i--) {
			PendingRequest request = pending.get(i);

			if (url.equals(request.url)) {
				if (request.callback != null) {
					request.callback.onImageLoaded(url, image, result);
				}
				pending.remove(i);
			}
		}
	}

	private void checkUrl(String url) {
		if (url == null) {
			throw new NullPointerException("url is null");
		}
		if (url.isEmpty()) {
			throw new IllegalArgumentException("url is empty");
		}
	}

	private class PendingRequest {
		String url;
		ImageCallback callback;

		public PendingRequest(String url, ImageCallback callback) {
			this.url = url;
			this.callback = callback;
		}
	}

	public interface ImageCallback {
		void onImageLoaded(String url, Bitmap image, TaskResult result);
	}

}
