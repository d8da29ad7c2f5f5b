/*
 * Lets another app read pictures kept in the private files directory through content URIs. uriFor
 * builds a URI whose only path segment is the file's name under AUTHORITY, and openFile maps that
 * name back onto the files directory. Every other provider operation does nothing and returns null
 * or 0, so nothing can be queried, inserted or changed through it.
 */
package jp.co.welrirel.android.SampleCamera;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the pictures kept in the private files directory, read-only, to the app that a capture's
 * intent grants the URI to; no other app can read them.
 */
public class PictureProvider extends ContentProvider {

	static final String AUTHORITY = "jp.co.welrirel.android.SampleCamera.pictures";

	static Uri uriFor(File picture) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
				.appendPath(picture.getName()).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the name is taken, so the file stays inside the files directory.
		File picture = new File(getContext().getFilesDir(), new File(uri.getLastPathSegment()).getName());
		// The mode argument is ignored, so the file always opens read-only; a name with no file
		// behind it makes open throw FileNotFoundException.
		return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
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
