/*
 * Loads images into ImageViews from a shared 32 MB bitmap LRU cache, downloading and downsampling
 * misses on background executors. load and prefetch register a URL in PENDING so each URL is
 * fetched once at a time. deliver runs on the main thread, removes the entry and fades the bitmap
 * into each waiting view whose tag still holds that URL. Prefetches run on their own single
 * thread, so they take no slots from the three loader threads.
 */
package com.syvifen.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 图片：32MB 的 LRU 内存缓存 + 后台线程下载解码。 */
final class Images {

    private static final ExecutorService LOAD = Executors.newFixedThreadPool(3);
    private static final ExecutorService PREFETCH = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(32 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // The cache is sized by the bytes each bitmap holds, so 32 MB fits about eight
            // 1024x1024 ARGB_8888 bitmaps of 4 MB each.
            return bitmap.getByteCount();
        }
    };

    /** 正在下载的 URL 及等待它的视图；预载的占位列表里也会挂上随后请求同一 URL 的视图。 */
    private static final Map<String, List<ImageView>> PENDING = new HashMap<>();

    static void load(ImageView view, String url) {
        // The tag records the URL this view wants now; deliver compares it so a recycled view is
        // not given a stale image.
        view.setTag(url);
        Bitmap cached = CACHE.get(url);
        view.animate().cancel();
        if (cached != null) {
            view.setImageBitmap(cached);
            view.setAlpha(1f);
            return;
        }
        // 同一 URL 只发一次下载，其余视图等待同一结果
        view.setImageDrawable(null);
        view.setAlpha(0f);
        List<ImageView> waiting = PENDING.get(url);
        // A view joining an existing entry, including a prefetch placeholder, gets the bitmap when
        // that download finishes.
        if (waiting != null) { waiting.add(view); return; }
        waiting = new ArrayList<>();
        waiting.add(view);
        PENDING.put(url, waiting);
        LOAD.execute(() -> deliver(url, fetch(url)));
    }

    /** 后台预下载进 LRU（已缓存或在途则跳过）。 */
    static void prefetch(String url) {
        if (CACHE.get(url) != null || PENDING.containsKey(url)) return;
        PENDING.put(url, new ArrayList<>());   // 占位防重复下载
        // The prefetch adds its result to the cache inside fetch; with no waiting views, deliver
        // only clears the placeholder.
        PREFETCH.execute(() -> deliver(url, fetch(url)));
    }

    private static void deliver(String url, Bitmap bitmap) {
        MAIN.post(() -> {
            List<ImageView> views = PENDING.remove(url);
            // The entry is removed even when the download failed, so a later load can try again.
            if (bitmap == null || views == null) return;
            // 视图被复用后 tag 已换，只给仍指向该 url 的视图淡入
            for (ImageView v : views) {
                if (!url.equals(v.getTag())) continue;
                v.setImageBitmap(bitmap);
                v.animate().alpha(1f).setDuration(180).start();
            }
        });
    }

    private Images() {
    }

    private static Bitmap fetch(String url) {
        Bitmap cached = CACHE.get(url);
        if (cached != null) return cached;
        try {
            // Any failure, including a null or undecodable download, is caught and gives null.
            byte[] data = Api.get(url);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= 720) sample *= 2;   // 缩采样，宽度不低于 720
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
            if (bitmap != null) CACHE.put(url, bitmap);
            return bitmap;
        } catch (Exception ignored) {
            return null;
        }
    }
}
