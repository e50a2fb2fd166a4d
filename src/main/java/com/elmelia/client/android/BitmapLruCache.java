package com.elmelia.client.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small thread-safe LRU cache of decoded banners; null keys and values are kept like any other.
 */
final class BitmapLruCache<K, V> {
	private final Map<K, V> map;

	BitmapLruCache(final int maxEntries) {
		// Access order (the true) makes each get count as a use, so the least recently read entry
		// goes first.
		map = new LinkedHashMap<K, V>(maxEntries + 1, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				// Checked after each put: with 3 entries allowed, the fourth put drops the eldest.
				return size() > maxEntries;
			}
		};
	}

	synchronized V get(K key) {
		return map.get(key);
	}

	synchronized void put(K key, V value) {
		map.put(key, value);
	}
}
