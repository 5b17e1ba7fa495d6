/*
 * Declares what a bound client can do with the audio cache: load or switch the cache file, start,
 * cancel or delete downloads, and read or set the state of cache items keyed by their source URI.
 */
package com.welsaria.bangezi;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService.
 */
public interface AudioCacheApi {

	/**
	 * Told of every status change of a cached item.
	 */
	interface StatusListener {
		/**
		 * AudioCacheMap.updateItemStatus calls this after it releases the map's lock, so a
		 * listener may call back into the map.
		 */
		void onStatusChanged(String file, CacheItem.CacheStatus status);
	}

	void requestLoad(String filename);

	void switchCurrentFile(String filename);

	boolean downloadFile(String fromUri);

	boolean requestDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String fromUri);

	void setItemStatus(String key, CacheItem.CacheStatus status);

	void updateItemStatus(String key, int itemSize, CacheItem.CacheStatus status);

	void setItemSize(String key, int size);

	void setItemCached(String key, boolean isCached);

	boolean deleteCachedFile(String fromUri);

	String getCacheDirectory();

	String getItemPath(String fromUri);

	String getItemKey(String toPath);

	CacheItem getCacheItem(String fromUri);

	boolean isItemCached(String fromUri);

	boolean hasItem(String fromUri);
}
