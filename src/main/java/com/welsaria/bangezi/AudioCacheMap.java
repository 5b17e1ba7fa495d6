/*
 * Keeps cache items in an access-ordered LinkedHashMap whose size cap evicts the least recently
 * used item and deletes that item's file. Getters, setters, merge, and read and write in a binary
 * format all go through one lock on the map. Status changes are reported to the status listener
 * outside the lock. Evictions are reported to the delete listener while the lock is held.
 */
package com.welsaria.bangezi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cached audio files by URI key, at most a given number of them: past that, the least recently
 * used item is evicted and its file deleted. Its methods are synchronized, as the saver, loader
 * and updater services use a map on their worker threads.
 */
public class AudioCacheMap {

	/**
	 * Told of each file that eviction deleted, or failed to delete.
	 */
	public interface DeleteListener {
		void onDelete(String fromUri, String toPath, boolean success);
	}

	/**
	 * Stands for no cache; AudioCacheService replaces it with a real map.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Where item files go. Android points java.io.tmpdir at the app's cache directory.
	 */
	private static final String CACHE_DIRECTORY = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();

	public volatile DeleteListener deleteListener;

	public volatile AudioCacheApi.StatusListener statusListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int size, final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The third argument, true, makes the order follow access, so every get or put moves the
		// key to the most recent end. Getters that call get therefore change which item is evicted
		// next, while containsKey does not.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
				// This runs after each put. For example, with a size of 2, a third distinct key
				// makes size() 3, so the eldest entry is evicted. With a size of 0, as for EMPTY,
				// every put is evicted at once.
				if (size() <= size) {
					return false;
				}
				evict(eldest.getValue());
				return true;
			}
		};
	}

	private void evict(final CacheItem item) {
		// Items made by item() have an empty path, so they leave the map without touching the disk
		// or telling the listener.
		if (item.path == null || item.path.length() == 0) {
			return;
		}
		final File file = new File(item.path);
		// A file that is already gone also counts as deleted.
		final boolean success = file.delete() || !file.exists();
		// The volatile field is read once, so a concurrent change between the null check and the
		// call cannot lead to a null call. Eviction runs inside put, so this listener is called
		// while the map's lock is held.
		final DeleteListener listener = deleteListener;
		if (listener != null) {
			listener.onDelete(item.key, item.path, success);
		}
	}

	/**
	 * The item for the key, made READY and uncached when there is none.
	 */
	private CacheItem item(final String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key, "", 0, false, CacheItem.CacheStatus.READY);
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Adds the other map's items that this one lacks, or holds uncached while the other holds
	 * them cached.
	 */
	public void mergeFrom(final AudioCacheMap other) {
		// The other map's snapshot is taken under its own lock, and each put takes only this map's
		// lock. Both locks are never held at once. The copies are stored, so the two maps share no
		// item objects. A put can evict one of this map's items.
		for (CacheItem theirs : other.snapshot()) {
			synchronized (this) {
				final CacheItem ours = items.get(theirs.key);
				if (ours == null || (!ours.cached && theirs.cached)) {
					items.put(theirs.key, theirs);
				}
			}
		}
	}

	/**
	 * Copies of the items, least recently used first.
	 */
	private synchronized List<CacheItem> snapshot() {
		// The items are copied so that writing or merging reads stable values after the lock is
		// released. values() iterates in access order, least recently used first.
		final List<CacheItem> copies = new ArrayList<CacheItem>(items.size());
		for (CacheItem item : items.values()) {
			copies.add(new CacheItem(item.key, item.path, item.size, item.cached, item.status));
		}
		return copies;
	}

	public synchronized boolean hasItem(final String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem.CacheStatus getItemStatus(final String key) {
		final CacheItem item = items.get(key);
		return (item != null) ? item.status : CacheItem.CacheStatus.READY;
	}

	public void setItemStatus(final String key, final CacheItem.CacheStatus status) {
		updateItemStatus(key, -1, status);
	}

	/**
	 * Sets the status, and the size unless it is negative, then tells the status listener.
	 */
	public void updateItemStatus(final String key, final int itemSize, final CacheItem.CacheStatus status) {
		synchronized (this) {
			final CacheItem item = item(key);
			// A negative size, as setItemStatus passes with -1, keeps the current size.
			if (itemSize >= 0) {
				item.size = itemSize;
			}
			item.status = status;
		}
		// The listener is called after the lock is released.
		final AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setItemSize(final String key, final int size) {
		item(key).size = size;
	}

	public synchronized void setItemCached(final String key, final boolean cached) {
		item(key).cached = cached;
	}

	public synchronized boolean isItemCached(final String key) {
		final CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized String getItemPath(final String key) {
		final CacheItem item = items.get(key);
		return (item != null) ? item.path : "";
	}

	public synchronized void setItemPath(final String key, final String path) {
		item(key).path = path;
	}

	/**
	 * A new file path in the cache directory, named after the key's last path segment.
	 */
	public String createItemPath(final String key) {
		final String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(CACHE_DIRECTORY, UUID.randomUUID() + "-" + name).getPath();
	}

	public String getCacheDirectory() {
		return CACHE_DIRECTORY;
	}

	/**
	 * @return The key of the item whose file is at the path, or "" when there is none.
	 */
	public synchronized String getItemKey(final String path) {
		// A linear scan that does not change the access order. When several items share the path,
		// the least recently used one wins.
		for (CacheItem item : items.values()) {
			if (path.equals(item.path)) {
				return item.key;
			}
		}
		return "";
	}

	/**
	 * @return A copy of the key's item, or CacheItem.empty() when there is none.
	 */
	public synchronized CacheItem getCacheItem(final String key) {
		final CacheItem item = items.get(key);
		// A copy is returned, so changing it does not change the map.
		return (item != null) ? new CacheItem(item.key, item.path, item.size, item.cached, item.status) : CacheItem.empty();
	}

	/**
	 * Writes the items, least recently used first, so that reading them back keeps their order.
	 */
	public void write(final OutputStream stream) throws IOException {
		final List<CacheItem> copies = snapshot();
		final DataOutputStream out = new DataOutputStream(stream);
		// Format: an int count, then for each item a UTF key, a UTF path, an int size, a boolean
		// cached flag and the UTF status name. writeUTF throws when a string encodes to more than
		// 65535 bytes.
		out.writeInt(copies.size());
		for (CacheItem item : copies) {
			out.writeUTF(item.key);
			out.writeUTF(item.path);
			out.writeInt(item.size);
			out.writeBoolean(item.cached);
			out.writeUTF(item.status.name());
		}
		// The stream is flushed but not closed; the caller owns it.
		out.flush();
	}

	/**
	 * Puts the items that write wrote into this map.
	 */
	public void read(final InputStream stream) throws IOException {
		final DataInputStream in = new DataInputStream(stream);
		// Items are put in file order, so the last one written ends up most recently used. An
		// existing key is replaced. A count of zero or less adds nothing. A file with more items
		// than the cap evicts the earliest ones and deletes their files.
		for (int count = in.readInt(); count > 0; count--) {
			final CacheItem item = new CacheItem(in.readUTF(), in.readUTF(), in.readInt(), in.readBoolean(), null);
			try {
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			} catch (final IllegalArgumentException e) {
				// An unknown status name becomes an IOException. The items put before it stay.
				throw new IOException(e);
			}
			synchronized (this) {
				items.put(item.key, item);
			}
		}
	}
}
