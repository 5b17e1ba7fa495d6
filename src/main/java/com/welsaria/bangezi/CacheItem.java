/*
 * A mutable cache entry: the source URI key, the file path, the size, whether the file is cached,
 * and the download status. AudioCacheMap stores these and copies them out.
 */
package com.welsaria.bangezi;

/**
 * One entry of an AudioCacheMap: the URI it is keyed by and the file that holds its audio.
 */
public class CacheItem {

	/**
	 * AudioCacheMap saves these by name and reads them back with valueOf. Renaming a constant
	 * makes saved files with the old name fail to load.
	 */
	public enum CacheStatus {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String key;

	public String path;

	public int size;

	public boolean cached;

	public CacheStatus status;

	CacheItem(final String key, final String path, final int size, final boolean cached, final CacheStatus status) {
		this.key = key;
		this.path = path;
		this.size = size;
		this.cached = cached;
		this.status = status;
	}

	/**
	 * An item that stands for none: no key, no file, READY.
	 */
	public static CacheItem empty() {
		return new CacheItem("", "", 0, false, CacheStatus.READY);
	}
}
