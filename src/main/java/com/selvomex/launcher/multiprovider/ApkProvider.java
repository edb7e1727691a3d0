/*
 * Hands out read-only file descriptors for files in the app's external Downloads directory, chosen
 * by the last segment of the requested URI. Every other provider operation does nothing and
 * returns null or 0.
 */
package com.selvomex.launcher.multiprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

//serves the installer the downloaded apk that MainActivity grants it
public class ApkProvider extends ContentProvider {

    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last path segment names the file, so any earlier segments of the URI are
        // ignored.
        File apk = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), uri.getLastPathSegment());
        // The requested mode is not consulted: the descriptor is always read-only, and a missing
        // file surfaces as FileNotFoundException.
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Returning true reports a successful load; the provider keeps no state to set up.
     */
    public boolean onCreate() { return true; }
    public String getType(Uri uri) { return null; }
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    public Uri insert(Uri uri, ContentValues values) { return null; }
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
