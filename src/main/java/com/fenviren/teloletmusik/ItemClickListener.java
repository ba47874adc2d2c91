/*
 * Turns a tap on a gallery cell into a VIEW intent for that photo's content URI.
 */
package com.fenviren.teloletmusik;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.fenviren.teloletmusik.provider.FileAssetProvider;

/**
 * Opens the tapped photo for viewing, through the app's asset provider.
 */
final class ItemClickListener implements AdapterView.OnItemClickListener {

	private final Gallery89272 gallery;

	ItemClickListener(final Gallery89272 gallery) {
		this.gallery = gallery;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
			final long id) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// The asset path is appended straight to the provider's base URI, so the path must already
		// be in URI form.
		intent.setDataAndType(Uri.parse(FileAssetProvider.CONTENT_URI + gallery.getAssetPath(position)),
				"image/*");
		gallery.startActivity(intent);
	}
}
