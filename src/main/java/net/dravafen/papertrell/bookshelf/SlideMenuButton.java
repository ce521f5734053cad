package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * The header button of the store screens that opens and closes the slide menu.
 */
public class SlideMenuButton extends ImageButton
{
	public SlideMenuButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Hands the panel to the slide menu, with a light box laid over containerView that closes the
	 * menu when tapped, and makes this button toggle the panel.
	 */
	public void initMenu(final CustomSlidingPanel slidingPanel, BookStoreSlideMenu slideMenu, RelativeLayout containerView, boolean isSignedIn,
			BookStoreSlideMenu.SlideViewListener listener)
	{
		FrameLayout lightBox = new FrameLayout(getContext());
		lightBox.setVisibility(View.INVISIBLE);
		containerView.addView(lightBox, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		slideMenu.setContainerLayout(slidingPanel, containerView, lightBox, isSignedIn, listener);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (slidingPanel.isOpen())
					slidingPanel.closePane();
				else
					slidingPanel.openPane();
			}
		});
	}
}
