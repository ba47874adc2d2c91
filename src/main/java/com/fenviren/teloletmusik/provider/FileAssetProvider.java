/*
 * Maps the uri path onto the asset tree and opens that asset as an AssetFileDescriptor. getType
 * guesses the MIME type from the extension, and query, insert, delete and update do nothing.
 */
package com.fenviren.teloletmusik.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the app's assets to other apps: content://com.fenviren.teloletmusik.provider.FileAssetProvider/
 * followed by the asset path opens that asset, so a viewer or share target can read a photo.
 */
public final class FileAssetProvider extends ContentProvider {

	public static final String CONTENT_URI =
			"content://com.fenviren.teloletmusik.provider.FileAssetProvider/";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(final Uri uri, final String mode)
			throws FileNotFoundException {
		try {
			// substring(1) drops the path's leading slash: CONTENT_URI followed by photos/a.jpg
			// has path /photos/a.jpg and opens asset photos/a.jpg. The mode is not read, and
			// openFd works only for assets stored uncompressed in the package.
			return getContext().getAssets().openFd(uri.getPath().substring(1));
		} catch (final IOException e) {
			// Any asset error is reported as FileNotFoundException, the checked exception this
			// method declares.
			throw new FileNotFoundException(uri + ": " + e.getMessage());
		}
	}

	@Override
	public String getType(final Uri uri) {
		// A missing or unknown extension gives null.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		return null;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection,
			final String[] selectionArgs) {
		return 0;
	}
}
