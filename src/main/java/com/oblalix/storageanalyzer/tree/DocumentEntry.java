/*
 * A leaf node of the storage tree, built either from a DocumentFile or from a bare name, holding
 * its size, overhead and parent folder. A DocumentFile without a name gets an empty name, and an
 * event carrying its URI is reported. The file and the path are both the parent's path plus "/"
 * plus the name, so each needs a parent.
 */
package com.oblalix.storageanalyzer.tree;

import android.support.v4.provider.DocumentFile;

import com.oblalix.storageanalyzer.core.AdManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DocumentEntry extends StorageNode {

	DocumentEntry( DocumentFile doc, long size, long overhead, FolderItem parent ) {
		name = doc.getName();

		if( name == null ) {
			name = "";
			Map<String,Object> params = new HashMap<>();
			params.put( "file", doc.getUri().toString() );
			AdManager.reportEvent( AdManager.missingNameEvent, params );
		}

		document = doc;
		this.size = size;
		this.overhead = overhead;
		this.parent = parent;
	}

	DocumentEntry( String name, long size, long overhead, FolderItem parent ) {
		this.name = name;
		this.size = size;
		this.overhead = overhead;
		this.parent = parent;
	}

	@Override
	public String toString() {
		return String.format( Locale.US, "Name: %s, size: %d, overhead: %d", name , size, overhead );
	}

	@Override
	public StorageFile toFile() {
		return new StorageFile( parent.getPath() + "/" + name );
	}

	public String getPath() {
		return getParent().getPath() + "/" + name;
	}

}
