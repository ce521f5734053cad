/*
 * Detail-screen action control that shows either a download button or a price/buy label for one
 * title. The constructor inflates the layout into this LinearLayout and paints its content area in
 * the theme colour. init must run before the control is meaningful, because it picks which of the
 * two children is visible from the title's price, purchase state and bundling.
 */
package net.dravafen.papertrell.bookshelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.PurchaseStates;

public class BookDetailDownloadButton extends LinearLayout {
	private Context mContext;
	private TextView tvPrice;
	private PTextView btnDownloadDetailView;
	/**
	 * 60 density-independent pixels in physical pixels, fixed when the class loads; a density of
	 * 2.0 gives 120.
	 */
	public static int downloadBtnDim = (int)(60*PapyrusConst.DISPLAY_DENSITY);
	
	@SuppressLint("NewApi")
	public BookDetailDownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.book_detail_download_btn, this);
		tvPrice = (TextView) findViewById(R.id.tvTitlePriceDetailView);
		btnDownloadDetailView = (PTextView) findViewById(R.id.btnDownloadDetailView);
		RectShape rectShape = new RectShape();
		ShapeDrawable btnbg = new ShapeDrawable(rectShape);
		btnbg.getPaint().setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		// setBackground exists only from API 16, so API 15 and below use the older
		// setBackgroundDrawable.
		if(Build.VERSION.SDK_INT <= 15)
		{			
			findViewById(R.id.llMainContent).setBackgroundDrawable(btnbg);			
		}else{
			findViewById(R.id.llMainContent).setBackground(btnbg);
		}
	} 
	
	public void init(TitleObject titleObject) {
        // A bundled book counts as owned only when it has no sample checksum; a bundled sample
        // still shows the price.
        if (titleObject.isFreeTitle() || titleObject.getTitlePurchaseState() == PurchaseStates.PURCHASED ||
        		(BookView.isBundledBook(titleObject, mContext) && titleObject.getSampleTitleChecksum() == null)) {
    		
			showDownloadButton();
    		
    	} else {
    		btnDownloadDetailView.setVisibility(View.GONE);
    		tvPrice.setVisibility(View.VISIBLE);
    		// With in-app purchase disabled, the label shows fixed guidance text instead of the
    		// buy string.
    		if(!BookShelfTheme.ENABLE_INAPPPURCHASE)
    			tvPrice.setText("How to Read ?");
    		else
    			tvPrice.setText(getResources().getString(R.string.bs_book_view_buy));
    		
    		// Zero specs are UNSPECIFIED, so the label is measured at its natural text size right
    		// after the text changes.
    		tvPrice.measure(0, 0);
    	}
    }

    public void showDownloadButton() {
		btnDownloadDetailView.setVisibility(View.VISIBLE);
		tvPrice.setVisibility(View.GONE);
    }

    public void setPriceText(String price) {
		tvPrice.setText(price);
    }
}
