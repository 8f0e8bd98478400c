/*
 * An abstract node of the storage tree with a name, size, overhead, parent folder, an optional
 * DocumentFile and three boolean flags, where total size is size plus overhead. loadDocument fills
 * a missing DocumentFile by first resolving the parent's document. It then matches each document
 * the parent lists to a child node by name, which fills every sibling in one pass. The flags are
 * indexed slots that NodeList uses to mark membership.
 */
package com.oblalix.storageanalyzer.tree;

import android.support.v4.provider.DocumentFile;

import com.oblalix.storageanalyzer.util.DebugLog;


public abstract class StorageNode {

	String name;
	long size;
	long overhead = 0;
	FolderItem parent = null;
	DocumentFile document;
	/**
	 * Valid indexes for getFlag and setFlag are 0 to 2; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final boolean[] flags = new boolean[3];

	public String getName() {
		return name;
	}

	public long getTotalSize() {
		return size + overhead;
	}

	public long getSize() {
		return size;
	}

	public long getOverhead() {
		return overhead;
	}

	public boolean getFlag( int number ) {
		return flags[number];
	}

	public void setFlag( boolean value, int number ) {
		flags[number] = value;
	}

	public FolderItem getParent() {
		return parent;
	}

	/**
	 * Only direct children are checked, by identity, not deeper descendants.
	 */
	public boolean isChildOf( StorageNode node ) {
		if( node instanceof FolderItem ) {
			Iterable<StorageNode> children = ((FolderItem) node).getChildren();
			for( StorageNode c : children ) {
				if( this == c ) return true;
			}
		}
		return false;
	}

	public DocumentFile loadDocument() {
		if( document != null ) {
			return document;
		} else if( parent != null ) {
			DocumentFile parentDocument = parent.loadDocument();
			if( parentDocument != null ) {
				for( DocumentFile child : parentDocument.listFiles() ) {
					if( child.getName() != null ) {
						StorageNode node = parent.findChild( child.getName() );
						if( node != null ) {
							node.document = child;
						} else {
							DebugLog.logError( DebugLog.modifyTag, "child document found with no corresponding node" );
						}
					}
				}
			}
			// This stays null when no listed document had this node's name.
			return document;
		}
		return null;
	}

	public void printTree( int depth ) {
		StringBuilder buff = new StringBuilder();
		// The loop runs depth + 1 times, so depth 0 indents four spaces and depth 2 indents
		// twelve.
		for( int i = 0; i <= depth; i++ ) {
			buff.append( "    " );
		}
		DebugLog.logDebug( DebugLog.miscTag, buff.toString() + toString() );
		if( this instanceof FolderItem ) {
			for( StorageNode node : ((FolderItem) this).getChildren() ) {
				node.printTree( depth + 1 );
			}
		}
	}

	public abstract StorageFile toFile();

	public void setName( String name ) {
		this.name = name;
	}

}
