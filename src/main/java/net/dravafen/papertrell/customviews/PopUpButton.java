/*
 * Shows a PopupMenu anchored to the button on each click and reports the picked item's index to
 * the listener. Nothing happens on click until addMenuItems has been called.
 */
package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

/**
 * A Button that opens a menu of the given items under itself and reports the index picked.
 */
public class PopUpButton extends Button {

	public interface MenuClickListener {
		void onMenuClick(int selectedItem);
	}

	private PopupMenu popupMenu;

	public PopUpButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addMenuItems(final MenuClickListener listener, String[] menuItems) {
		// Each call builds a new menu and click handler that replace the old ones.
		popupMenu = new PopupMenu(getContext(), this);
		for (int i = 0; i < menuItems.length; i++)
			popupMenu.getMenu().add(0, i, i, menuItems[i]);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				listener.onMenuClick(item.getItemId());
				// True marks the click as handled.
				return true;
			}
		});
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupMenu.show();
			}
		});
	}

	public void hidePopupMenu() {
		// Before addMenuItems there is no menu, so there is nothing to dismiss.
		if (popupMenu != null)
			popupMenu.dismiss();
	}
}
