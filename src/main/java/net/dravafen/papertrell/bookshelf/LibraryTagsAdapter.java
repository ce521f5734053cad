/*
 * Shows each tag string by inflating the layout resource given at construction, setting its
 * caption, and painting the row background with the current bookshelf theme colour.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;

public class LibraryTagsAdapter extends BaseAdapter {

	private int resourceid;
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Holds -1 until setSelectedPosition stores a position.
	 */
	private int selectedPos = -1;
	private ArrayList<String> arrTagItems;

	/**
	 * Overwritten on every getView, so it refers to the caption view of the most recently bound
	 * row.
	 */
	public PTextView tvCaption;
	
	LibraryTagsAdapter (Context context, int textviewid, ArrayList<String> arrItems)
	{
		resourceid = textviewid;
		mContext = context;
		arrTagItems = arrItems;

		inflater=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}
	@Override
	public int getCount() {
		return arrTagItems.size();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String tagCaption = arrTagItems.get(position);

		if (convertView == null)
			convertView = (RelativeLayout) inflater.inflate(resourceid, null);

		RelativeLayout rlTagItems = (RelativeLayout) convertView.findViewById(R.id.llTagItems);
		// The theme colour is read at bind time, so a recycled row picks up the current colour.
		rlTagItems.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		tvCaption = (PTextView) convertView.findViewById(R.id.tvCaption);

		tvCaption.setText(tagCaption);

		return convertView;
	}
	public void setSelectedPosition(int pos){
		selectedPos = pos;
	}
}
