/*
 * Supplies the rows of the slide menu's list from a list of SlideMenuItem. Each row is one view
 * inflated from resourceId, filled with the entry's title and icon. The list is read live on every
 * call, so swapping it through notifyDataSetChanged(list) changes what the next getCount and
 * getView calls see.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the slide menu: the item layout is a text view showing the caption with its icon.
 * notifyDataSetChanged(list) switches to another list (logged-in or logged-out menus).
 */
public class BookStoreSlideMenuAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private int resourceId;
	/**
	 * Held by reference, so getCount and getView read the caller's list as it stands at each call.
	 */
	private ArrayList<SlideMenuItem> arrMenus;

	public BookStoreSlideMenuAdapter(Context context, int resourceId, ArrayList<SlideMenuItem> arrMenus)
	{
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resourceId = resourceId;
		this.arrMenus = arrMenus;
	}

	/**
	 * Replaces the list before notifying, so the re-query that notifyDataSetChanged() triggers
	 * reads the new list.
	 */
	public void notifyDataSetChanged(ArrayList<SlideMenuItem> arrMenus)
	{
		this.arrMenus = arrMenus;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return arrMenus.size();
	}

	@Override
	public SlideMenuItem getItem(int position)
	{
		return arrMenus.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Returns the entry's own id rather than its position, so click listeners get the same id
		// for an entry wherever it sits in the list.
		return arrMenus.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reuses convertView when the list offers one. The root of resourceId must be a TextView
		// or the cast fails. Passing attachToRoot false keeps the parent's layout params without
		// adding the view, which the list does itself.
		TextView tvItem = (TextView) ((convertView == null) ? inflater.inflate(resourceId, parent, false) : convertView);
		SlideMenuItem item = arrMenus.get(position);
		tvItem.setText(item.getTitle());
		// Puts the icon on the left with no drawable on the other sides; an icon of 0 shows no
		// icon.
		tvItem.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
		return tvItem;
	}
}
