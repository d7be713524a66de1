/*
 * Hands out one reentrant lock per share root, created on first request and kept for good, so that
 * all threads working on the same share serialize on the same lock object.
 */
package com.ca.arcflash.service.internal;

import com.ca.arcflash.service.common.CommonUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock for each remote share (or local root), so that connecting to a share, using it and
 * disconnecting from it do not interleave between threads.
 */
public class RemoteFolderConnCache {
	private static final RemoteFolderConnCache instance = new RemoteFolderConnCache();
	private final ConcurrentHashMap<String, Lock> locks = new ConcurrentHashMap<String, Lock>();

	public static RemoteFolderConnCache getInstance() {
		return instance;
	}

	/** @return the lock of the path's share, null for an empty path */
	public Lock getLockByPath(String path) {
		// Null or blank paths get no lock, so callers must handle a null result.
		if (path == null || path.trim().isEmpty())
			return null;
		// The root path is lower-cased, so paths whose roots differ only in case share one lock.
		String key = CommonUtils.getRootPath(path.trim()).toLowerCase();
		Lock lock = locks.get(key);
		if (lock == null) {
			Lock n = new ReentrantLock();
			// putIfAbsent keeps a single lock per key when threads race; the loser uses the
			// winner's lock.
			lock = locks.putIfAbsent(key, n);
			if (lock == null)
				lock = n;
		}
		return lock;
	}
}
