/*
 * Subclasses give the folder and the report step. run is synchronized, sends the files oldest
 * first, and stops at the first refusal or error, so the remaining files keep their order for the
 * next run.
 */
package com.ca.arcflash.service.common;

import com.ca.arcflash.listener.service.event.FlashEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Sends the files the engine leaves in a folder to the listeners, oldest first, one event a
 * file, and deletes each file once every listener took it.
 */
public abstract class FolderSyncher implements Runnable {
	private static final Logger logger = Logger.getLogger(FolderSyncher.class);
	protected final String nodeId;
	protected final FlashEvent.Source source;

	protected FolderSyncher(String nodeId, FlashEvent.Source source) {
		this.nodeId = nodeId;
		this.source = source;
	}

	protected abstract File getFolder();

	/** @return 0 when the listeners took the content */
	protected abstract int report(String content);

	@Override
	public synchronized void run() {
		File folder = getFolder();
		File[] files = folder == null ? null : folder.listFiles();
		if (files == null)
			return;
		// Oldest modification time first, so files reach the listeners in the order they were
		// written.
		Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		for (File f : files) {
			// Subfolders are skipped: they are never sent or deleted.
			if (!f.isFile())
				continue;
			try {
				String content = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
				if (report(content) != 0)
					return;
				// A file is deleted only after report returns zero; if deleting throws, the file
				// stays and is sent again on the next run.
				Files.delete(f.toPath());
			} catch (Exception e) {
				logger.error("Failed to sync " + f, e);
				return;
			}
		}
	}
}
