package net.dravafen.papertrell.bookshelf;

import android.widget.AbsListView;

/**
 * Calls onLoadMore with the next page number (2, 3, ...) when the list is scrolled to within
 * VISIBLE_THRESHOLD items of its end, once per growth of the list.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener
{
	private static final int VISIBLE_THRESHOLD = 5;
	private int currentPage = 1;
	private int previousTotal = 0;
	private boolean loading = true;

	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (totalItemCount < previousTotal) {
			// the list was replaced by a shorter one (new search or filter): start again
			currentPage = 1;
			previousTotal = totalItemCount;
			loading = (totalItemCount == 0);
		}
		if (loading && totalItemCount > previousTotal) {
			loading = false;
			previousTotal = totalItemCount;
		}
		if (!loading && totalItemCount > 0 && (firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD) >= totalItemCount) {
			currentPage++;
			loading = true;
			onLoadMore(currentPage, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}
}
