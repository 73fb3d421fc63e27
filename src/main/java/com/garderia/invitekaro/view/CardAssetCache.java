package com.garderia.invitekaro.view;

import java.io.File;

/**
 * Asset cache contract addressed by kind and index. Progress is reported as a total and downloaded
 * byte pair.
 */
interface CardAssetCache {
    boolean isReady();

    boolean isCached(int kind, int index);

    void evict(int kind);

    void reportProgress(long totalBytes, long downloadedBytes);

    File getCachedFile(int kind);
}
