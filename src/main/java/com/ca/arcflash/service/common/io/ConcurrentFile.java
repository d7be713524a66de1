/*
 * Guards one file path with a read-write lock that is held for the whole life of each stream
 * handed out. Readers share the read lock. A writer takes the write lock, writes to a sibling
 * ".tmp" file and, on close, moves it over the real path. Each stream's close releases its lock
 * once, so a stream that is never closed keeps the lock and blocks later writers.
 */
package com.ca.arcflash.service.common.io;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A file shared by threads. A reader sees the content as it was before any writer open at the
 * same time; a writer writes to a new copy that replaces the file when the stream is closed.
 * Writers exclude each other and new readers of other threads until then.
 */
public class ConcurrentFile {
	private final Path path;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Package-private so that instances come from ConcurrentFileManager, which keeps one per
	 * normalized path; two instances for one path would hold separate locks.
	 */
	ConcurrentFile(Path path) {
		this.path = path;
	}

	public InputStream getInputStream() throws IOException {
		lock.readLock().lock();
		try {
			// A missing file reads as empty instead of failing.
			InputStream in = Files.exists(path) ? new FileInputStream(path.toFile()) : new ByteArrayInputStream(new byte[0]);
			return new FilterInputStream(in) {
				private boolean closed;

				@Override
				public void close() throws IOException {
					// The flag turns a second close into a no-op, so the read lock is released
					// only once.
					if (closed)
						return;
					closed = true;
					try {
						super.close();
					} finally {
						lock.readLock().unlock();
					}
				}
			};
		} catch (IOException | RuntimeException e) {
			// Opening failed, so no stream owns the lock and it must be released here.
			lock.readLock().unlock();
			throw e;
		}
	}

	public OutputStream getOutputStream() throws IOException {
		lock.writeLock().lock();
		try {
			if (path.getParent() != null)
				Files.createDirectories(path.getParent());
			// For example, data.xml is written as data.xml.tmp in the same folder.
			final Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
			return new FilterOutputStream(new FileOutputStream(tmp.toFile())) {
				private boolean closed;

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
				}

				@Override
				public void close() throws IOException {
					if (closed)
						return;
					closed = true;
					try {
						// super.close flushes and closes the temp file before the move. If either
						// step throws, the old file stays in place and the write lock is still
						// released.
						super.close();
						Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
					} finally {
						lock.writeLock().unlock();
					}
				}
			};
		} catch (IOException | RuntimeException e) {
			// Same as for readers: without a stream, nothing else would ever release the lock.
			lock.writeLock().unlock();
			throw e;
		}
	}
}
