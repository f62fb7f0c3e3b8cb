/*
 * Maps a book database path and an asset id onto a content URI and serves that asset's bytes when
 * the URI is opened. uriOf puts the book path into the URI path and the asset id into the "id"
 * query parameter, and openFile reads both back to fetch the bytes through
 * DatabaseAsset.readContent. The bytes are written to a temporary file in the cache directory, and
 * a read-only descriptor for that file is returned. The query, type, insert, delete and update
 * methods only return null or 0.
 */
package com.welbebex.android.qbook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.welbebex.android.qbook.model.DatabaseAsset;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves content://&lt;package&gt;&lt;book database path&gt;?id=&lt;asset id&gt; as the content of that asset.
 */
public class BookAudioProvider extends ContentProvider {

    /** The address of an asset of the book database at that path. */
    public static Uri uriOf(Context context, String bookPath, int assetId) {
        return Uri.parse("content://" + context.getPackageName() + bookPath + "?id=" + assetId);
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up, since each openFile call reads its asset afresh.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] content = DatabaseAsset.readContent(uri.getPath(), uri.getQueryParameter("id"));
        // A null result means no content for that path and id, reported the way openFile reports
        // any URI it cannot open.
        if (content == null)
            throw new FileNotFoundException(uri.toString());

        // MediaPlayer seeks in what it plays, so the bytes go to a file rather than a pipe
        try {
            // Each call gets its own uniquely named file, so two opens at once never share one.
            File file = File.createTempFile("asset", null, getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(content);
            } finally {
                // Closing in finally releases the handle even when the write fails.
                out.close();
            }
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // Removing the name after opening leaves the open descriptor still readable, and the
            // cache keeps no copy once the reader closes it.
            file.delete();
            return descriptor;
        } catch (IOException e) {
            // IOException becomes FileNotFoundException, the only checked exception openFile
            // declares.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
