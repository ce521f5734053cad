/*
 * Shows a grid of thumbnails for the images in MG01.currentList and lets the user pick one to jump
 * to. Each cell loads its image through the shared Universal Image Loader, with a default image
 * shown while loading, for an empty URI and on failure. A tap stores the tapped position in the
 * static ImageGallery.index, returns RESULT_OK and closes. Back returns RESULT_CANCELED instead.
 * The caller reads index only on RESULT_OK.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.utils.FileUtils;

public class GalleryThumbnails extends Activity {
	private ArrayList<ContentData> contentList = new ArrayList<ContentData>();
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private GridView lazygrid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gallerythumbnails);

		// Uses the same list object that ImageGallery sorts, so grid positions match pager
		// positions.
		contentList = MG01.currentList.contentlist;

		imageLoader = ImageLoader.getInstance();

		// RGB_565 uses 2 bytes per pixel instead of 4. Thumbnails are cached in memory and on
		// disc.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.defaultimg)
				.showImageForEmptyUri(R.drawable.defaultimg)
				.showImageOnFail(R.drawable.defaultimg)
				.cacheInMemory()
				.cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		// Must be assigned before the adapter is built, because the adapter constructor sets this
		// grid's column width.
		lazygrid = (GridView) findViewById(R.id.lazygrid);
		lazygrid.setAdapter(new ImageAdapter(getApplicationContext(),
				R.layout.gvthumbnailsitem, contentList));

		lazygrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Written before finishing so ImageGallery.onActivityResult can read it as the
				// page to show.
				ImageGallery.index = position;
				setResult(RESULT_OK);
				GalleryThumbnails.this.finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Tells the gallery not to move, even if index still holds an earlier selection.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	private class ImageAdapter extends ArrayAdapter<ContentData> {
		private int resourceid;
		/**
		 * Built from the application context of the enclosing activity when the adapter is
		 * created.
		 */
		private LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private AbsListView.LayoutParams iconParam;
		private ArrayList<Drawable> cacheImageList = new ArrayList<Drawable>();

		public ImageAdapter(Context applicationContext, int resourceId,
				ArrayList<ContentData> contentlist) {
			super(applicationContext, resourceId, contentlist);
			this.resourceid = resourceId;
			// Every cell is forced to 100x100 pixels. The 116-pixel column width set below leaves
			// 16 pixels around each cell.
			this.iconParam = new AbsListView.LayoutParams(100, 100);

			// Initialises the shared loader before any getView call uses it.
			imageLoader.init(ImageLoaderConfiguration
					.createDefault(applicationContext));
			lazygrid.setColumnWidth(116);
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {

			if (rowView == null) {
				// Inflated without a parent, so the cell gets its size only from the params
				// applied below.
				rowView = inflater.inflate(this.resourceid, null);
			}
			synchronized (rowView) {

				// The position indexes the same list handed to the adapter, so it is always within
				// getCount.
				ContentData currContent = contentList
						.get(position);
				ImageView ivThumb = (ImageView) rowView
						.findViewById(R.id.gvthumbnail);
				ivThumb.setBackgroundResource(R.drawable.imageview_border);
				ivThumb.setScaleType(ImageView.ScaleType.FIT_XY);
				rowView.setLayoutParams(this.iconParam);
				
				imageLoader.displayImage(
						FileUtils.getContentPath(getApplicationContext(), currContent.url),
						ivThumb, options);

				return rowView;
			}
		}
	}
}
