package net.dravafen.papertrell.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A list adapter whose items fall into sections: consecutive items with the same header id share
 * one header view.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

	CharSequence getHeaderId(int position);

	View getHeaderView(int position, View convertView, ViewGroup parent);
}
