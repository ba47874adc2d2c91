/*
 * Supplies the gallery grid with one square, center-cropped ImageView per entry of the photo file
 * array. Each cell's image is requested from an ImageLoader, and a path tag on the view keeps a
 * late result from landing in a cell that has since been reused.
 */
package com.fenviren.teloletmusik;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The gallery's cells: one square image view per photo of the screen's array, each filled from
 * its asset by the image loader.
 */
final class GalleryAdapter extends BaseAdapter {

	private final Context context;
	private final Gallery89272 gallery;
	private final ImageLoader loader;
	private final int count;

	GalleryAdapter(final Context context, final Gallery89272 gallery) {
		this.context = context;
		this.gallery = gallery;
		loader = new ImageLoader(context);
		// The count is read once, so the grid size follows the array as it was at construction.
		count = context.getResources().getStringArray(R.array.Gallery89272_photo_files).length;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(final int position) {
		return gallery.getAssetPath(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final ImageView imageView;
		if (convertView == null) {
			imageView = new ImageView(context);
			// Only new cells are sized; a recycled view already has the square layout params.
			imageView.setLayoutParams(new AbsListView.LayoutParams(gallery.galleryItemSize,
					gallery.galleryItemSize));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			imageView = (ImageView) convertView;
		}
		// A recycled cell keeps only the photo it was last asked for.
		final String path = gallery.getAssetPath(position);
		imageView.setTag(path);
		// Clearing the old image keeps a recycled cell from showing its previous photo while the
		// new one loads.
		imageView.setImageDrawable(null);
		loader.load(path, new DrawableCallback() {
			@Override
			public void onDrawableLoaded(final Drawable drawable) {
				// Example: a cell asked for position 3 is reused for position 10 before the image
				// for 3 arrives. The tag now holds the path of 10, so the image for 3 is dropped.
				if (path.equals(imageView.getTag())) {
					imageView.setImageDrawable(drawable);
				}
			}
		});
		return imageView;
	}
}
