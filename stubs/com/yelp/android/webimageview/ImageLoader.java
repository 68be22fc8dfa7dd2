/*
 * Stand-in for com.yelp.android.webimageview.ImageLoader (Yelp WebImageView, 2013, with the
 * registerReceivers/unregisterReceivers pair the app's copy had): downloads images for WebImageView
 * on a small thread pool into a memory cache, and holds the downloads while the network is down.
 * registerReceivers/unregisterReceivers may come before initialize, which loads also start on demand.
 */
package com.yelp.android.webimageview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ImageLoader {
	private static final Object PAUSE_LOCK = new Object();
	private static final Map<Context, BroadcastReceiver> RECEIVERS = new WeakHashMap<Context, BroadcastReceiver>();
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	private static ExecutorService executor;
	private static Handler mainHandler;
	private static boolean paused;

	private ImageLoader() {}

	/** Starts the download pool; its threads report uncaught exceptions to handler when given. The cache is in memory only, so context is not needed. */
	public static synchronized void initialize(Context context, final Thread.UncaughtExceptionHandler handler) {
		if (executor != null)
			return;
		mainHandler = new Handler(Looper.getMainLooper());
		executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "ImageLoader");
				if (handler != null)
					t.setUncaughtExceptionHandler(handler);
				return t;
			}
		});
	}

	/** Holds downloads while the network is down, for as long as context is registered. */
	public static synchronized void registerReceivers(Context context) {
		if (RECEIVERS.containsKey(context))
			return;
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				setPaused(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
			}
		};
		RECEIVERS.put(context, receiver);
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static synchronized void unregisterReceivers(Context context) {
		BroadcastReceiver receiver = RECEIVERS.remove(context);
		if (receiver != null)
			context.unregisterReceiver(receiver);
	}

	private static void setPaused(boolean p) {
		synchronized (PAUSE_LOCK) {
			paused = p;
			PAUSE_LOCK.notifyAll();
		}
	}

	static Bitmap getCached(String url) {
		return CACHE.get(url);
	}

	static void load(final String url, final WebImageView view) {
		initialize(null, null);
		executor.execute(new Runnable() {
			public void run() {
				try {
					synchronized (PAUSE_LOCK) {
						while (paused)
							PAUSE_LOCK.wait();
					}
					final Bitmap bitmap;
					InputStream in = new URL(url).openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					if (bitmap == null)
						throw new IOException("not an image");
					CACHE.put(url, bitmap);
					mainHandler.post(new Runnable() {
						public void run() {
							view.onImageLoaded(url, bitmap);
						}
					});
				} catch (Exception e) {
					Log.w("ImageLoader", "could not load " + url, e);
				}
			}
		});
	}
}
