package com.elmelia.client.android;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ad types; the constant names are the values the playlist and the database use.
 */
enum AdType {
	preapp(44289, 3), inapp(44290, 3), banner(44294, 5);

	/** The type code the public API uses. */
	final int code;
	/** How many files of this type may stay cached. */
	final AtomicInteger maxCached;

	AdType(int code, int maxCached) {
		this.code = code;
		// Atomic, so the cache limit can change at run time from any thread.
		this.maxCached = new AtomicInteger(maxCached);
	}

	static AdType fromCode(int code) {
		for (AdType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		// An unknown code gives null, which callers must check.
		return null;
	}
}
