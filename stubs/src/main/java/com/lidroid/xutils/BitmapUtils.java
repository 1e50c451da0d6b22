/*
 * Stand-in for the xUtils bitmap library: loads an image from a URL or a file on a worker thread,
 * keeps it in a memory cache and a disk cache folder, and hands it to the callback on the main
 * looper; the default images show while loading and on failure.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapUtils {
    /**
     * Static, so every instance shares one memory cache keyed by URI, and entries are never
     * evicted; the library bounds its memory cache by size.
     */
    private static final Map<String, Bitmap> memoryCache = new ConcurrentHashMap<String, Bitmap>();
    private final Context context;
    private final File diskCache;
    private final BitmapDisplayConfig config = new BitmapDisplayConfig();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BitmapUtils(Context context) {
        this(context, new File(context.getCacheDir(), "xBitmapCache").getPath());
    }

    public BitmapUtils(Context context, String diskCachePath) {
        this.context = context;
        this.diskCache = new File(diskCachePath);
    }

    public void configDefaultLoadingImage(int resId) {
        config.loadingDrawable = context.getResources().getDrawable(resId);
    }

    public void configDefaultLoadFailedImage(int resId) {
        config.loadFailedDrawable = context.getResources().getDrawable(resId);
    }

    public void clearCache(String uri) {
        memoryCache.remove(uri);
        cacheFile(uri).delete();
    }

    public <T extends View> void display(final T container, final String uri, final BitmapLoadCallBack<T> callBack) {
        Bitmap cached = uri == null ? null : memoryCache.get(uri);
        if (cached != null) {
            callBack.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
            return;
        }
        show(container, config.loadingDrawable);
        // Bookkeeping of this stub only: HttpUtils.busy() stays true from here until the result
        // posted below runs and decrements the count.
        HttpUtils.pending.incrementAndGet();
        // One new thread per load, where the library uses a thread pool.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BitmapLoadFrom from = BitmapLoadFrom.DISK_CACHE;
                Bitmap bitmap = null;
                try {
                    File file = cacheFile(uri);
                    if (!file.exists()) {
                        from = BitmapLoadFrom.URI;
                        download(uri, file);
                    }
                    bitmap = BitmapFactory.decodeFile(file.getPath());
                } catch (IOException | RuntimeException e) {
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                final BitmapLoadFrom source = from;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        HttpUtils.pending.decrementAndGet();
                        if (result == null) {
                            show(container, config.loadFailedDrawable);
                            callBack.onLoadFailed(container, uri, config.loadFailedDrawable);
                        } else {
                            memoryCache.put(uri, result);
                            callBack.onLoadCompleted(container, uri, result, config, source);
                        }
                    }
                });
            }
        }).start();
    }

    private File cacheFile(String uri) {
        return new File(diskCache, Integer.toHexString(String.valueOf(uri).hashCode()));
    }

    private static void download(String uri, File file) throws IOException {
        file.getParentFile().mkdirs();
        InputStream in = uri.startsWith("/") ? new FileInputStream(uri) : new URL(uri).openStream();
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(HttpUtils.readAll(in));
        } finally {
            out.close();
        }
    }

    private static void show(View container, Drawable drawable) {
        if (drawable != null && container instanceof ImageView) {
            ((ImageView) container).setImageDrawable(drawable);
        }
    }
}
