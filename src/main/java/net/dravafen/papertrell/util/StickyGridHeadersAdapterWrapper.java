package net.dravafen.papertrell.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * Shows a StickyGridHeadersSimpleAdapter in a plain GridView: each section starts a new row with
 * its header view, laid out across the grid's width, and the rest of that row and of the section's
 * last row are empty cells.
 */
public class StickyGridHeadersAdapterWrapper extends BaseAdapter {

	private final GridView grid;
	private final StickyGridHeadersSimpleAdapter adapter;
	// per cell: the adapter position of its item, -1 - the position of the section's first item
	// for its header, or null for an empty cell
	private final ArrayList<Integer> cells = new ArrayList<Integer>();

	public StickyGridHeadersAdapterWrapper(GridView grid, StickyGridHeadersSimpleAdapter adapter) {
		this.grid = grid;
		this.adapter = adapter;
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}
		});
	}

	/** GridView asks for the count again once it has worked out its columns, so the cells follow them. */
	@Override
	public int getCount() {
		int columns = Math.max(1, grid.getNumColumns());
		cells.clear();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (i == 0 || !TextUtils.equals(adapter.getHeaderId(i), adapter.getHeaderId(i - 1))) {
				while (cells.size() % columns != 0)
					cells.add(null);
				cells.add(-1 - i);
				while (cells.size() % columns != 0)
					cells.add(null);
			}
			cells.add(i);
		}
		return cells.size();
	}

	@Override
	public Object getItem(int position) {
		Integer cell = cells.get(position);
		return (cell == null || cell < 0) ? null : adapter.getItem(cell);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return adapter.getViewTypeCount() + 2;
	}

	@Override
	public int getItemViewType(int position) {
		Integer cell = cells.get(position);
		return cell == null ? adapter.getViewTypeCount() + 1 : cell < 0 ? adapter.getViewTypeCount() : adapter.getItemViewType(cell);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Integer cell = cells.get(position);
		if (cell == null)
			return convertView != null ? convertView : new EmptyCell(parent.getContext());
		if (cell >= 0)
			return adapter.getView(cell, convertView, parent);
		View header = adapter.getHeaderView(-1 - cell, convertView, parent);
		// a layout width that is a size is the width GridView lays the cell out with
		header.setLayoutParams(new AbsListView.LayoutParams(grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight(),
				AbsListView.LayoutParams.WRAP_CONTENT));
		return header;
	}

	/**
	 * GridView places the next row below the last cell of a row, so an empty cell is as high as
	 * the cell before it (none for a header that is GONE).
	 */
	private static class EmptyCell extends View {
		EmptyCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			ViewGroup row = (ViewGroup) getParent();
			View before = row.getChildAt(row.indexOfChild(this) - 1);
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), before.getVisibility() == GONE ? 0 : before.getMeasuredHeight());
		}
	}
}
