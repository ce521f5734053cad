/*
 * Shows a full-screen translucent dialog for one title, with its cover, name and author, plus
 * either a purchase offer (a credit count or a price) or, when isBuyBook is false, a download
 * prompt after a completed purchase. onCreate runs init, initShapeDrawables, setUI and
 * openDialogAnimation in that order, since the later steps use the views that init looks up. The
 * buy button calls OnBtnBuyClicked and dismisses at once. The cancel button, the back key and
 * touches that no view consumes call onDismissbtnClicked and run closeDialogAnimation, which
 * dismisses when its fade-out ends. isClosingDialog is set when closing starts and blocks a second
 * close.
 */
package net.dravafen.papertrell.bookshelf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.ProductPriceHandler;

public class BuyBookAlert extends AlertDialog
{
	private TitleObject titleobject;
	private LinearLayout llparentbtncontainer;
	private RelativeLayout rlBannerContent;
	private RelativeLayout rlContentLayout;
	private RelativeLayout rlMainLayout;
	private PTextView btnBuy;
	private PTextView tvBookTitle;
	private PTextView tvBookAuthor;
	private PTextView tvCancel;
	private BookView bookView;
	private ShapeDrawable btnbg;
	private Context mContext;
	private PTextView tvBookTitleCredits;
	private ImageView ivIcon;
	private PTextView tvpurchaseMsg; 
	/**
	 * Must be non-null whenever the buy button can be tapped, since its handler calls it directly;
	 * the cancel, back and touch paths check for null.
	 */
	private OnBuyClickListner buyClickListener;
	private Animation fadeInAnimation = null;
	/**
	 * True shows the purchase offer and false the post-purchase download prompt; the
	 * three-argument constructor leaves it true.
	 */
	private boolean isBuyBook = true;
	/**
	 * Set once closing starts and never reset, so the dialog closes only once.
	 */
	private boolean isClosingDialog = false;

	/**
	 * Base constructor taking a theme; the other constructors chain to it.
	 */
	protected BuyBookAlert(Context context, int theme)
	{
		super(context, theme);
	}

	protected BuyBookAlert(Context context, TitleObject titleobject, OnBuyClickListner buyListener)
	{
		// The theme depends on PapyrusConst.IS_KINDLE: the plain translucent theme when it is set,
		// otherwise the translucent full-screen variant without a title bar.
		this(context,PapyrusConst.IS_KINDLE ? android.R.style.Theme_Translucent : android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.mContext = context;
		this.titleobject = titleobject;
		this.buyClickListener = buyListener;
	}
	
	public BuyBookAlert(Context context, TitleObject titleobject, OnBuyClickListner buyListener, boolean isBuyBook)
	{
		this(context,PapyrusConst.IS_KINDLE ? android.R.style.Theme_Translucent : android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.mContext = context;
		this.titleobject = titleobject;
		this.buyClickListener = buyListener;
		this.isBuyBook = isBuyBook;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		init();
		initShapeDrawables();
		setUI();
		openDialogAnimation();
		
	}

	private void init()
	{
		// Inflates the layout; every findViewById below and the later setup steps depend on it.
		setContentView(R.layout.book_buy_alert);

		bookView = (BookView) findViewById(R.id.ivbookiconview);
		bookView.hideShadows();
		bookView.setAlignImageToTop(true);
		bookView.setBookDetails(titleobject, false, false);
		bookView.updateUI(0, false, true);
		tvBookTitle = (PTextView) findViewById(R.id.tvbooktitledetail);
		tvBookTitleCredits = (PTextView) findViewById(R.id.tvbooktitlecredit);
		rlContentLayout = (RelativeLayout) findViewById(R.id.rlContentLayout);
		rlMainLayout = (RelativeLayout) findViewById(R.id.rlMainLayout);
		tvBookAuthor = (PTextView) findViewById(R.id.tvbookauthor);
		rlBannerContent = (RelativeLayout) findViewById(R.id.rlbannercontent);
		// The whole layout fades in here, while openDialogAnimation later animates the content and
		// the banner separately.
		fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
		rlMainLayout.startAnimation(fadeInAnimation);
		tvBookAuthor.setTypeFace(5);
		tvpurchaseMsg = (PTextView) findViewById(R.id.tvpurchaseMsg);
		tvpurchaseMsg.setTypeFace(5);
		llparentbtncontainer = (LinearLayout) findViewById(R.id.llparentbtncontainer);
		
		btnBuy = (PTextView) findViewById(R.id.btBuy);
		tvCancel = (PTextView) findViewById(R.id.tvCancel);
		ivIcon = (ImageView) findViewById(R.id.ivicon);
		btnBuy.setTypeFace(10);
		tvCancel.setTypeFace(6);
		
		// Copies the window's attributes, stretches the width and height to fill the parent and
		// adds the full-screen flag, so the translucent dialog covers the screen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		window.setAttributes(lp);
		
		// A touch that reaches the main layout starts closing without calling onDismissbtnClicked;
		// returning false lets the layout's own touch handling continue, and closeDialogAnimation
		// removes this listener so it fires once.
		rlMainLayout.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				closeDialogAnimation();
				return false;
			}
		});
		
		btnBuy.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Notifies the listener and dismisses straight away, skipping both the closing
				// animation and onDismissbtnClicked.
				buyClickListener.OnBtnBuyClicked();
				dismiss();
			}
		});
		
		tvCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Ignores taps once closing has begun, so the listener hears of a cancel only
				// once.
				if(!isClosingDialog)
				{
					if(buyClickListener != null)
						buyClickListener.onDismissbtnClicked();
					closeDialogAnimation();
				}
			}
		}); 
		
	}

	@SuppressLint("NewApi")
	private void setUI()
	{
		// Sizes the cover to BookView's shared icon dimensions.
		bookView.getLayoutParams().height = BookView.getIconHeight();
		bookView.getLayoutParams().width = BookView.getIconWidth();
		Log.v("PRICE", "ID --> " + titleobject.getId()  + " Title ID --> " + titleobject.getTitleID() + " Price --> " + titleobject.getPrice() + " Author Name --> " + titleobject.getTitleAuthorName());
		tvBookTitle.setText(titleobject.getTitleName());
		tvBookAuthor.setText(titleobject.getTitleAuthorName());
		String id = titleobject.getTitleID().toString();
		id.length();
		// There are three texts: credits when the title is consumable, a plain price otherwise,
		// and the download prompt when isBuyBook is false.
		if(isBuyBook)
		{
			if(ProductPriceHandler.isBookConsumable(mContext,id,titleobject.getPrice()))
			{
				// Read only after isBookConsumable has returned true, then parsed as an int, so
				// text that is not an integer throws NumberFormatException. Example: "3" takes the
				// plural branch with 3 in both labels, while "1" or "0" takes the singular branch.
				int creditcount = Integer.parseInt(ProductPriceHandler.getCreditsRequired());
				if(creditcount > 1)
				{
					btnBuy.setText(mContext.getResources().getString(R.string.bs_buy_book_alert_buy) + " " +  creditcount + mContext.getResources().getString(R.string.bs_buy_book_alert_credits));
					tvBookTitleCredits.setText(mContext.getResources().getString(R.string.bs_buy_book_alert_you_need) + creditcount + " " + ProductPriceHandler.getApplicationName(mContext) + mContext.getResources().getString(R.string.bs_detail_credits) + ProductPriceHandler.getProductPrice(mContext,id,titleobject.getPrice()) + mContext.getResources().getString(R.string.bs_buy_book_alert_to_download_title));
				}
				else
				{
					btnBuy.setText(mContext.getResources().getString(R.string.bs_buy_book_alert_buy) + " " +  creditcount + mContext.getResources().getString(R.string.bs_buy_book_alert_credit));
					tvBookTitleCredits.setText(mContext.getResources().getString(R.string.bs_buy_book_alert_you_need) +  creditcount + " " + ProductPriceHandler.getApplicationName(mContext) + mContext.getResources().getString(R.string.bs_detail_credit) + ProductPriceHandler.getProductPrice(mContext,id,titleobject.getPrice()) + mContext.getResources().getString(R.string.bs_buy_book_alert_to_download_title));
				}
				ivIcon.setVisibility(View.GONE);
			}
			else
			{
				btnBuy.setText(mContext.getResources().getString(R.string.bs_buy_book_alert_buy));
				// Concatenating with an empty string turns the price into label text whatever type
				// getProductPrice returns.
				tvBookTitleCredits.setText("" + ProductPriceHandler.getProductPrice(mContext,id,titleobject.getPrice()));
				ivIcon.setVisibility(View.GONE);
			}
		}
		else
		{
			// In post-purchase mode the button offers a download, the cancel label reads "later",
			// a success message shows and the icon becomes visible.
			btnBuy.setText(mContext.getResources().getString(R.string.bs_book_item_view_download));
			tvBookTitleCredits.setText(mContext.getResources().getString(R.string.bs_buy_book_alert_purchase_successful_can_download));
			tvCancel.setText(mContext.getString(R.string.bs_buy_book_alert_later));
			tvpurchaseMsg.setText(mContext.getResources().getString(R.string.bs_buy_book_alert_purchase_successful));
			ivIcon.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("NewApi")
	private void initShapeDrawables()
	{
		
		// A rectangle with a one-pixel white outline and the theme colour as its fill, used as the
		// buy button's background.
		GradientDrawable shape =  new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setStroke(1, Color.WHITE);
		shape.setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		// setBackground exists only from API 16, so API 15 and below fall back to
		// setBackgroundDrawable; the lint suppression covers the newer call.
		if(Build.VERSION.SDK_INT <= 15)
		{
			btnBuy.setBackgroundDrawable(shape);
		}

		else
		{
			btnBuy.setBackground(shape);
		}

	}
	
	/**
	 * Implemented by the caller: OnBtnBuyClicked for the buy button, and onDismissbtnClicked for
	 * cancel, the back key or a touch that no view consumes.
	 */
	public interface OnBuyClickListner
	{
		 public void OnBtnBuyClicked();
		 public void onDismissbtnClicked();
	}
	
	private void openDialogAnimation()
	{
		// Grows the content vertically from 7% to full height around its centre over 500 ms with
		// the width unchanged; fillAfter keeps the end state.
		ScaleAnimation scale = new ScaleAnimation(1f,1f,0.07f,1f,ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
		scale.setFillAfter(true);
		scale.setDuration(500);
		scale.setInterpolator(new AccelerateDecelerateInterpolator());
		rlContentLayout.startAnimation(scale);
		rlBannerContent.setVisibility(View.VISIBLE);
		rlBannerContent.setVisibility(View.VISIBLE);
		// The banner fades in over the same 500 ms so both animations finish together.
		AlphaAnimation alpha = new AlphaAnimation(0.0f,1.0f);
		alpha.setFillAfter(true);
		alpha.setDuration(500);
		rlBannerContent.startAnimation(alpha);
		scale.setAnimationListener(new Animation.AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
			}
		});
	}

	/**
	 * Dialog touches that no view consumed arrive here. On ACTION_DOWN the event is always
	 * consumed and, unless the dialog is already closing, the listener is notified and closing
	 * starts; other actions get the default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean flag = false;
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if(isClosingDialog)
				return true;
				if(buyClickListener != null)
				buyClickListener.onDismissbtnClicked();
			
			closeDialogAnimation();
			flag = true;
		}
		else
			flag = super.onTouchEvent(event);
		return flag;
	}
	
	@Override
	public void onBackPressed()
	{
		// Back closes with the animation instead of dismissing at once, and does so only once.
		if(!isClosingDialog)
		{
			if(buyClickListener != null)
				buyClickListener.onDismissbtnClicked();
			closeDialogAnimation();
		}
	}
	
	private void closeDialogAnimation()
	{
		// Set before anything else, so touch, back and cancel events that arrive during the
		// animation are ignored.
		isClosingDialog = true;
		// Drops the main layout's touch listener so a touch on it cannot restart the close.
		rlMainLayout.setOnTouchListener(null);
		// Mirrors the opening: the content collapses vertically to zero around its centre while
		// the banner and the whole layout fade from opaque to clear, all over 500 ms, with
		// fillAfter holding the end state.
		ScaleAnimation scale = new ScaleAnimation(1f,1f,1f,0f,ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
		scale.setFillAfter(true);
		scale.setDuration(500);
		scale.setInterpolator(new AccelerateDecelerateInterpolator());
		rlContentLayout.startAnimation(scale);
		rlBannerContent.setVisibility(View.VISIBLE);
		rlBannerContent.setVisibility(View.VISIBLE);
		AlphaAnimation alpha = new AlphaAnimation(1f,0f);
		// The main layout gets its own animation instance, so only that instance carries the
		// listener that dismisses the dialog.
		AlphaAnimation alpha1 = new AlphaAnimation(1f,0f);
		alpha1.setFillAfter(true);
		alpha1.setDuration(500);
		alpha.setFillAfter(true);
		alpha.setDuration(500);
		rlBannerContent.startAnimation(alpha);
		rlMainLayout.startAnimation(alpha1);
		scale.setAnimationListener(new Animation.AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				// When the collapse ends, the purchase message, the banner and the separator are
				// removed from the layout.
				tvpurchaseMsg.setVisibility(View.GONE);
				rlBannerContent.setVisibility(View.GONE);
				findViewById(R.id.seperator).setVisibility(View.GONE);
			}
		});
		
		// the dialog is dismissed once the fade-out of the whole layout ends
		alpha1.setAnimationListener(new Animation.AnimationListener()
		{
			
			@Override
			public void onAnimationStart(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation)
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				dismiss();
			}
		});
	}

}
