/*
 * A tree node whose getSize adds three private counters instead of returning the inherited size,
 * and which maps to no StorageFile.
 */
package com.oblalix.storageanalyzer.tree;

import java.util.Locale;

public class FileEntry extends StorageNode {

	private long fileCount;
	private long dirCount;
	private long cacheBytes;

	@Override
	public String toString() {
		return String.format( Locale.US, "Name: %s, co: %d, d: %d, ca: %d, total: %d", name, fileCount, dirCount, cacheBytes, getSize() );
	}

	/**
	 * StorageNode.getTotalSize reads the size field directly, so its result does not include this
	 * sum.
	 */
	@Override
	public long getSize() {
		return fileCount + dirCount + cacheBytes;
	}

	@Override
	public StorageFile toFile() {
		return null;
	}

}
