/*
 * Keeps image downloads off the UI thread. A view first gets its placeholder, then a cached bitmap
 * if there is one; otherwise one of three pool threads fetches and decodes the URL, caches the
 * result and posts it to the main thread. The weak map from view to its latest URL decides, when
 * the bitmap arrives, whether the view still wants it. Views that are no longer referenced drop
 * out of the map.
 */
package com.melnetor.m33ec68018;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images of URLs in list rows: a placeholder at once, then the bitmap, downloaded once on a
 * background thread and kept in its MemoryCache.
 */
public class ImageLoader {
    private final MemoryCache memoryCache = new MemoryCache();
    // The URL each view was last given, so a recycled row does not get an older row's image.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholderId) {
        // Recorded before anything else, so an earlier download for this reused view no longer
        // matches and its result is discarded.
        imageViews.put(imageView, url);
        imageView.setImageResource(placeholderId);
        // A null or empty URL keeps the placeholder and starts no download.
        if (url == null || url.isEmpty()) {
            return;
        }
        Bitmap cached = memoryCache.get(url);
        // A failed decode is cached as null, which reads here as a miss, so that URL is downloaded
        // again on the next call.
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap;
                try (InputStream input = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(input);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // Cached on the pool thread even when decodeStream returned null.
                memoryCache.put(url, bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread, where DisplayImage also writes the map, so
                        // the URL most recently given to the view always wins.
                        if (bitmap != null && url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
