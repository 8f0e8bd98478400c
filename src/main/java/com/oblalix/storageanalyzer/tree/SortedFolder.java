/*
 * A folder node over FileEntry children. It sorts the children in place by name or by ascending
 * size, and it also hands out copies ordered by name or by descending size. Each ordered copy is
 * built from children on its first request and kept in its field. Later requests reuse that copy
 * instead of sorting again.
 */
package com.oblalix.storageanalyzer.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedFolder extends FolderItem {

	private List<FileEntry> children = new ArrayList<>();
	private ArrayList<FileEntry> sortedByName;
	private ArrayList<FileEntry> sortedBySize;
	private String folderName;

	@Override
	public void sortByName() {
		Collections.sort( children, new Comparator<FileEntry>() {
			@Override
			public int compare( FileEntry a, FileEntry b ) {
				return a.getName().compareTo( b.getName() );
			}
		} );
	}

	@Override
	public void sortBySize() {
		Collections.sort( children, new Comparator<FileEntry>() {
			@Override
			public int compare( FileEntry a, FileEntry b ) {
				// This sorts by ascending size, whereas the cached size order used by
				// getSortedChildren is descending.
				return Long.valueOf( a.getSize() ).compareTo( b.getSize() );
			}
		} );
	}

	@Override
	public ArrayList<StorageNode> getSortedChildren( boolean byName, boolean mix ) {
		ArrayList<StorageNode> list = new ArrayList<>();
		if( byName ) {
			if( sortedByName == null ) {
				sortedByName = new ArrayList<>();
				sortedByName.addAll( children );
				Collections.sort( sortedByName, new Comparator<FileEntry>() {
					@Override
					public int compare( FileEntry a, FileEntry b ) {
						return a.getName().compareTo( b.getName() );
					}
				} );
			}
			// The cache is copied into a new list, so callers may change the returned list without
			// touching the cache.
			list.addAll( sortedByName );
		} else {
			if( sortedBySize == null ) {
				sortedBySize = new ArrayList<>();
				sortedBySize.addAll( children );
				Collections.sort( sortedBySize, new Comparator<FileEntry>() {
					@Override
					public int compare( FileEntry a, FileEntry b ) {
						return Long.valueOf( b.getSize() ).compareTo( a.getSize() );
					}
				} );
			}
			list.addAll( sortedBySize );
		}
		return list;
	}

	@Override
	public String getName() {
		return folderName;
	}

	@Override
	public StorageFile toFile() {
		return null;
	}

	/**
	 * The casts pick which FolderItem constructor receives the two nulls.
	 */
	protected SortedFolder() {
		super( (StorageFile) null, (FolderItem) null );
	}

}
