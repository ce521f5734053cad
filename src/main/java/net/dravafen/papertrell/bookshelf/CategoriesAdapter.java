/*
 * Binds a list of CategoryData to list rows. Each row inflates the layout id given to the
 * constructor, paints its container with the shelf theme colour and shows the category name.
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
import net.dravafen.papertrell.bookshelfparser.CategoryData;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;

public class CategoriesAdapter extends BaseAdapter {
	private int resourceid;
	private Context mContext;
	private LayoutInflater inflater;
	private ArrayList<CategoryData> arrTagItems;
	private int selectedPos = -1;
	public PTextView tvCaption;

	CategoriesAdapter(Context context, int viewResourceId,
			ArrayList<CategoryData> arrTagItems) {
		this.resourceid = viewResourceId;
		this.mContext = context;
		this.arrTagItems= arrTagItems;
		this.inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		// The constructor keeps the caller's list itself rather than a copy, so this count follows
		// later changes made to that list.
		return arrTagItems.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryData tagCaption=arrTagItems.get(position);
		// A recycled row is reused as it is; only a null convertView leads to inflation, and no
		// parent is passed to the inflater.
		if (convertView == null) {
			convertView = (RelativeLayout) inflater.inflate(resourceid, null);
		}
		RelativeLayout rlTagItems = (RelativeLayout) convertView.findViewById(R.id.llTagItems);
		rlTagItems.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		// This public field is overwritten on every call, so it ends up pointing at the caption of
		// whichever row was bound last.
		tvCaption = (PTextView) convertView.findViewById(R.id.tvCaption);
		tvCaption.setText(tagCaption.getCategoryName().toString());
		return convertView;
	}

	public void setSelectedPosition(int selectedPos) {
		this.selectedPos = selectedPos;
	}

}
