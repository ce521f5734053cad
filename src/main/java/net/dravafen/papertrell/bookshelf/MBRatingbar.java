/*
 * Shows a title's average star rating and rating count, and lets the user submit their own rating
 * through a dialog. init inflates the layout and builds the dialog. Touching the title bar opens
 * the dialog, preset with the stored user rating. Submit passes the rounded dialog rating to
 * initRatingComponent, which runs Ratingasync to send it through SocialLayer and then reopens
 * BookDetailActivity. The title bar, the count text and the title id, name, user rating and
 * create-or-update value are static, so the static initRating fills whichever instance ran init
 * last, and a submit sends whatever initRating stored last.
 */
package net.dravafen.papertrell.bookshelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.Utils;

public class MBRatingbar extends RelativeLayout {
	/**
	 * Static, so each new instance's init replaces it; initRating, being static, can only reach
	 * the most recently built bar this way.
	 */
	private static RatingBar titleratingbar;
	private RatingBar ratingBar1;
	private static TextView ratingcount;
	private RelativeLayout mbratingbar;
	private MBRatingbar ratingbarComponent = null;
	private Context mContext;

	private String instanceId;
	private static String totalcount;
	/**
	 * Last rating set by initRating or by a submit; the dialog bar is preset from it each time the
	 * dialog opens.
	 */
	private static int UserRating;
	private static String titleid;
	private static String titlename;
	/**
	 * Passed unchanged to SocialLayer.createRating; its value comes from the caller of initRating.
	 */
	private static String CreateorUpdate;
	private static SocialLayer socialLayer = new SocialLayer();

	public MBRatingbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		init();
	}

	@SuppressLint("NewApi")
	public void init() {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the layout to this view and returns this view itself,
		// so the lookups below search this component's children.
		mbratingbar = (RelativeLayout) inflater.inflate(R.layout.mbratingbar,
				this);

		LayoutInflater li = LayoutInflater.from(mContext);

		titleratingbar = (RatingBar) mbratingbar
				.findViewById(R.id.MBRatingbar);
		ratingcount = (TextView) mbratingbar
				.findViewById(R.id.MBratingcount);

		AlertDialog.Builder alert;
		try {
			// The themed constructor is missing on older platforms; the NoSuchMethodError falls
			// back to the default dialog theme.
			alert = new AlertDialog.Builder(mContext,
					AlertDialog.THEME_HOLO_LIGHT);
		} catch (NoSuchMethodError e) {
			alert = new AlertDialog.Builder(mContext);
		}

		LinearLayout vv = (LinearLayout) li.inflate(R.layout.ratingbarlayout,
				null);
		ratingBar1 = (RatingBar) vv.findViewById(R.id.MyRatingbar);

		// setScaleX and setScaleY exist from API 12 on, so older devices show both bars at normal
		// size.
		if (Build.VERSION.SDK_INT >= 12) {
			titleratingbar.setScaleX(1.5f);
			titleratingbar.setScaleY(1.5f);
			ratingBar1.setScaleX(1.4f);
			ratingBar1.setScaleY(1.4f);

		}

		alert.setView(vv);

		alert.setPositiveButton("Submit",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Layer 2 of a RatingBar's progress drawable holds the filled stars, so
						// only those are tinted.
						LayerDrawable stars = (LayerDrawable) titleratingbar
								.getProgressDrawable();
						stars.getDrawable(2).setColorFilter(
								Color.parseColor("#CBB24B"),
								PorterDuff.Mode.SRC_ATOP);

						// Math.round turns a half-star such as 3.5 into 4, so only whole stars are
						// sent.
						initRatingComponent(Math.round(ratingBar1.getRating()));

						dialog.cancel();
						dialog.dismiss();
					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						// Canceled.
						dialog.dismiss();
					}
				});

		// Built once per init and reused on every touch of the title bar.
		final AlertDialog alertd = alert.create();

		// Any touch event calls show; returning true consumes it, so the title bar never changes
		// its own rating from a touch.
		titleratingbar.setOnTouchListener(new OnTouchListener() {

			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				WindowManager manager = (WindowManager) mContext
						.getSystemService(Context.WINDOW_SERVICE);
				alertd.getWindow().setLayout(manager.getDefaultDisplay().getWidth(),
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
				Window window = alertd.getWindow();
				lp.copyFrom(window.getAttributes());
				// This makes the dialog take up the full width
				lp.width = WindowManager.LayoutParams.MATCH_PARENT;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				window.setAttributes(lp);
				LayerDrawable stars = (LayerDrawable) ratingBar1
						.getProgressDrawable();

				stars.getDrawable(2).setColorFilter(
						Color.parseColor("#CBB24B"), PorterDuff.Mode.SRC_ATOP);
				// Presets the dialog to the last user rating, for example 0 if none was set yet.
				ratingBar1.setRating(UserRating);
				alertd.show();
				return true;
			}
		});

		ratingBar1.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LayerDrawable stars = (LayerDrawable) ratingBar1
						.getProgressDrawable();
				stars.getDrawable(2).setColorFilter(
						Color.parseColor("#CBB24B"), PorterDuff.Mode.SRC_ATOP);
				// Returning false lets the RatingBar still handle the touch and change its rating.
				return false;
			}
		});

	}

	/**
	 * Static: writes to the most recently inflated bar and count. The count text is wrapped in
	 * parentheses, so "12" shows as "(12)".
	 */
	public static void initRating(int ratingString, String totalcountval,
			int userRating, String createOrupdate, String MBRatingID,
			String MBRatingName) {
		titleratingbar.setRating(ratingString);
		ratingcount.setText("(" + totalcountval + ")");
		titleid = MBRatingID;
		titlename = MBRatingName;
		UserRating = userRating;
		CreateorUpdate = createOrupdate;
		LayerDrawable stars = (LayerDrawable) titleratingbar
				.getProgressDrawable();

		stars.getDrawable(2).setColorFilter(Color.parseColor("#CBB24B"),
				PorterDuff.Mode.SRC_ATOP);
		titleratingbar.setRating(ratingString);

	}

	@SuppressLint("NewApi")
	public void initRatingComponent(int userrating) {

		UserRating = userrating;
		MBlurbUtils.initSocialLayerValues(mContext);

		MBlurbUtils.mbIsUserLoggedIn(mContext);

		// From Honeycomb on, execute runs tasks one at a time, so the thread pool executor is used
		// to run this one in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new Ratingasync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new Ratingasync().execute();

		}
	}

	public class Ratingasync extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			  // Sets the shared current book id to this title before the rating call.
			  PapyrusConst.CURRENT_BOOK_ID = titleid;
			  socialLayer.createRating(MBlurbUtils.getInstaceId(""),
                          MBConst.ACCESS_TOKEN,
			  titlename, titleid, UserRating, CreateorUpdate);
			  
			  return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the UI thread after the rating call and reopens the book detail screen for the same title (its BundleExtra),
			// flagged as coming from a rating.
			Utils.storeMbratingbarvalue(mContext, true);
			// Needs the view's context to be an Activity, whose launch intent supplies the
			// BundleExtra passed on.
			Intent i = new Intent(mContext, BookDetailActivity.class);
			i.putExtra("fromRating", true);
			i.putExtra("BundleExtra", ((Activity) mContext).getIntent().getBundleExtra("BundleExtra"));
			mContext.startActivity(i);
			super.onPostExecute(result);
		}

	}

}
