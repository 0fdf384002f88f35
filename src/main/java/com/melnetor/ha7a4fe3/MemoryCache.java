/*
 * Maps URLs to bitmaps in a synchronized HashMap, so loader threads and the UI thread can share
 * it. Entries stay until clear(), and there is no size limit.
 */
package com.melnetor.ha7a4fe3;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by URL, shared between threads. A null URL is a key like any other.
 */
public class MemoryCache {

    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }

    public void clear() {
        cache.clear();
    }
}
