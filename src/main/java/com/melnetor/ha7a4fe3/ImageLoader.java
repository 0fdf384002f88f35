/*
 * Shows an image from a URL in an ImageView. The placeholder is set at once, and a cached bitmap
 * replaces it immediately. On a cache miss, a new thread downloads and decodes the bitmap, caches
 * it and posts it to the main thread.
 */
package com.melnetor.ha7a4fe3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows a list row's image: the placeholder at once, then the bitmap from the cache or, fetched
 * off the UI thread, from its URL.
 */
public class ImageLoader {

    /**
     * One cache per ImageLoader instance, with no size limit; entries stay until clearCache.
     */
    private final MemoryCache memoryCache = new MemoryCache();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int placeholder) {
        // A recycled row gets another URL; the tag tells a late bitmap which URL the row wants now.
        imageView.setTag(url);
        imageView.setImageResource(placeholder);
        // A null or empty URL keeps the placeholder and never reaches the cache or the network.
        if (url == null || url.isEmpty()) {
            return;
        }
        Bitmap cached = memoryCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Each cache miss starts its own thread, so two requests for one URL made before the first
        // finishes both download it.
        new Thread() {
            @Override
            public void run() {
                try (InputStream input = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    // An undecodable response leaves the placeholder and caches nothing, so the
                    // next call tries again.
                    if (bitmap == null) {
                        return;
                    }
                    memoryCache.put(url, bitmap);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
