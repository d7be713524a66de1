/*
 * Process-wide registry handing out one ConcurrentFile per file, so that all threads share that
 * file's lock.
 */
package com.ca.arcflash.service.common.io;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One ConcurrentFile for each path.
 */
public class ConcurrentFileManager {
	private static final ConcurrentFileManager instance = new ConcurrentFileManager();
	private final ConcurrentHashMap<Path, ConcurrentFile> files = new ConcurrentHashMap<Path, ConcurrentFile>();

	public static ConcurrentFileManager getInstance() {
		return instance;
	}

	public ConcurrentFile getFile(Path path) {
		// Normalizing first makes "dir/../b.txt" and the absolute form of "b.txt" map to the same
		// entry.
		Path p = path.toAbsolutePath().normalize();
		ConcurrentFile f = files.get(p);
		if (f == null) {
			ConcurrentFile n = new ConcurrentFile(p);
			// putIfAbsent settles a race: if another thread stored first, its instance is returned
			// and ours is dropped. Entries are never removed.
			f = files.putIfAbsent(p, n);
			if (f == null)
				f = n;
		}
		return f;
	}
}
