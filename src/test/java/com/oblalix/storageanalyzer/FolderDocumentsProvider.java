/*
 * A test ContentProvider answers document-tree queries and deletes on the local file system, with
 * each document's id being its file path. install registers it under AUTHORITY and treeOf builds
 * the tree URI for a folder. query returns the children of a folder when the URI ends in
 * "children", and otherwise the one document if it exists. call handles android:deleteDocument
 * with a recursive delete. insert, update, delete and getType do nothing.
 */
package com.oblalix.storageanalyzer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The system's document tree provider as the SD-card picker hands it out, with the calls the app
 * makes: documents are the files of this machine, named by their paths.
 */
public class FolderDocumentsProvider extends ContentProvider {

    static final String AUTHORITY = "com.oblalix.storageanalyzer.test.documents";

    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS};

    /** Registers the provider, as the system has it on a device. */
    static void install() {
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY);
    }

    /** What the folder picker returns for a folder. */
    static Uri treeOf(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // When a projection is given, the cursor has only those columns; RowBuilder.add by column
        // name skips any of the six values whose column is absent.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File document = new File(DocumentsContract.getDocumentId(uri));
        if ("children".equals(uri.getLastPathSegment())) {
            // listFiles returns null for a plain file or a folder that cannot be read, so such a
            // document lists no children.
            File[] children = document.listFiles();
            for (File child : children != null ? children : new File[0]) {
                add(cursor, child);
            }
        } else if (document.exists()) {
            add(cursor, document);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("android:deleteDocument".equals(method)) {
            // The document URI comes in the EXTRA_URI extra, and its id is the path to remove.
            delete(new File(DocumentsContract.getDocumentId((Uri) extras.getParcelable(DocumentsContract.EXTRA_URI))));
        }
        return new Bundle();
    }

    private static void delete(File file) {
        // Children are removed first, because File.delete fails on a folder that is not empty.
        File[] children = file.listFiles();
        for (File child : children != null ? children : new File[0]) {
            delete(child);
        }
        file.delete();
    }

    private static void add(MatrixCursor cursor, File file) {
        // The values follow the order of COLUMNS, and every document reports that it can be
        // deleted.
        Object[] values = {file.getPath(), file.getName(), file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream",
                file.lastModified(), file.length(), Document.FLAG_SUPPORTS_DELETE};
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (int i = 0; i < COLUMNS.length; i++) {
            row.add(COLUMNS[i], values[i]);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
