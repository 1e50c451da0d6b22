/*
 * Caches response text in files under FILE_CACHE, one file per URL, named by turning the URL into
 * a file-safe string. setUrlCache writes an entry. getUrlCache reads it back only while the file
 * is young enough for the current network type. deleteCache and deleteAllCache remove entries. Age
 * comes from the file's last-modified time, so rewriting an entry restarts its lifetime.
 */
package com.bradetra.anjia.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class ConfigCache implements AliTailorClientConstants {
	private static final String TAG = ConfigCache.class.getName();

    public static String getUrlCache(Context context, String url) {
        if (url == null) {
            return null;
        }

        String cacheData = null;
        // Uses the same name mapping as setUrlCache and deleteCache, so all three reach the same
        // file for a given URL.
        File cacheFile = new File(FILE_CACHE + "/" + getCacheDecodeString(url));

        // 判断文件是否存在
        if (cacheFile != null && cacheFile.exists() && cacheFile.isFile()) {
            // Age in milliseconds since the file was last written; a file written two minutes ago
            // gives 120000.
            long expiredTime = System.currentTimeMillis()
                    - cacheFile.lastModified();
            UtilsLog.d(TAG, cacheFile.getAbsolutePath() + " expiredTime:"
                    + expiredTime / (60 * 1000) + "min");
            // On Wi-Fi, a file older than 50 seconds returns null; on mobile, the limit is 10
            // minutes. With any other network code, a file of non-negative age is read regardless
            // of age. Example: an age of 120000 returns null on Wi-Fi but the file text on mobile.
            if (Utils.checkNetworkInfo(context) == NETWORK_WIFI || expiredTime >= 0) {
                if (Utils.checkNetworkInfo(context) == NETWORK_WIFI
                        && expiredTime > CONFIG_CACHE_WIFI_TIMEOUT) {
                    return null;
                } else if (Utils.checkNetworkInfo(context) == NETWORK_MOBILE
                        && expiredTime > CONFIG_CACHE_MOBILE_TIMEOUT) {
                    return null;
                }

                // A read failure is swallowed and null is returned, so callers see it as a cache
                // miss.
                try {
                    cacheData = FileUtils.readTextFile(cacheFile);
                } catch (IOException e) {
                }
            }
        }

        return cacheData;
    }

    public static void setUrlCache(String response, String url) {
        File fileRoot = new File(FILE_CACHE);
        if (fileRoot.exists() == false) {
            // Creates the whole directory chain on first use so the write below has a parent
            // folder.
            fileRoot.mkdirs();
        }

        File cacheFile = new File(FILE_CACHE + "/" + getCacheDecodeString(url));
        try {
            FileUtils.writeTextFile(cacheFile, response);
        } catch (IOException e) {
            UtilsLog.d(TAG, "write " + cacheFile.getAbsolutePath() + " data failed!");
        }
    }

    /**
     * 把URL中包含的../ ./ 以及特殊字符转成+ 以符合文件命名规则
     * 
     * @param url
     * @return
     */
    public static String getCacheDecodeString(String url) {
        // Each run of the listed characters becomes a single "+", so "a.b/c?d=1" becomes
        // "a+b+c+d+1". URLs that differ only in those characters, such as "a/b" and "a.b", share
        // one file.
        return url != null ? url.replaceAll("[.:/,%?&=]", "+").replaceAll(
                "[+]+", "+") : null;
    }

    /**
     * 如果url对应的缓存文件存在则删除
     * 
     * @param url
     * @return true 删除成功 false 删除失败
     */
    public static boolean deleteCache(String url) {
        boolean result = false;
        File mCacheFile = null;
        try {
            mCacheFile = new File(FILE_CACHE + "/"
                    + getCacheDecodeString(url));
            if (mCacheFile.exists()) {
                // result stays false when no file exists, so false covers both "nothing to delete"
                // and a failed delete.
                result = mCacheFile.delete();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * 删除全部缓存文件
     */
    public static void deleteAllCache() {
        File fileRoot = new File(FILE_CACHE);
        if (fileRoot.exists() == false) {
            return;
        } 
        if (fileRoot.isDirectory()) {
            try {
                // Removes entries one level deep; File.delete removes only empty directories, so a
                // subdirectory that still holds files remains.
                File files[] = fileRoot.listFiles();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            } catch (Exception e) {
            }
        } 
    }
    /**
     * 缓存文件失效时间	WIFI失效时间
     */
    public final static int CONFIG_CACHE_WIFI_TIMEOUT = 50*1000;
    
    /**
     * 缓存文件失效时间	手机网失效时间
     */
    public final static int CONFIG_CACHE_MOBILE_TIMEOUT = 10*60*1000;
   
}
