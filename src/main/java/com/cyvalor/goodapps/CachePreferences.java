/*
 * Static checks that work out the cache's permissions from the file system on every call; nothing
 * is stored between calls.
 */
package com.cyvalor.goodapps;

import java.io.File;

/**
 * What the download cache may do, judged from its storage: files can be kept when the cache
 * folder's storage is readable, downloaded (and deleted) when it is writable and has room.
 */
public final class CachePreferences {

    public static boolean isCachingEnabled() {
        File storage = storage();
        return storage != null && storage.canRead();
    }

    public static boolean isAutoDownloadEnabled() {
        return canDownload();
    }

    public static boolean canDownload() {
        File storage = storage();
        // getUsableSpace counts the bytes this app may still write, so 0 means the storage is
        // full.
        return storage != null && storage.canWrite() && storage.getUsableSpace() > 0;
    }

    /**
     * The cache folder, or the nearest folder above it that exists; null before the cache
     * service has set the folder.
     */
    private static File storage() {
        // Walks up from the cache folder until a folder exists: for a missing /a/b/c where /a
        // exists, storage is /a. An empty directory string gives null, which makes every check
        // false.
        String directory = AudioCacheMap.DEFAULT.getDirectory();
        File file = directory.length() > 0 ? new File(directory) : null;
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file;
    }
}
