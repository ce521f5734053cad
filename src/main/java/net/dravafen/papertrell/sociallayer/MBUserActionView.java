/*
 * Custom LinearLayout that lists who liked or loved an item in a pull-to-refresh list and hosts a
 * round toggle to like or unlike, love or unlove it. showLikeScreen and showLoveScreen set
 * currentScreen, restyle the toggle and empty view, and attach one of four cached
 * MBUserActionAdapters chosen by like or love and by everyone or you. Tapping the toggle shows a
 * progress dialog and runs LikeCommentAsynch or LoveCommentAsynch, which call SocialLayer off the
 * main thread and report through MBActionViewListener, or start registration when the action is
 * refused. List clicks and pulls call the listener without a null check, so setListener must come
 * first.
 */
package net.dravafen.papertrell.sociallayer;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.Utils;

@SuppressLint("NewApi")
public class MBUserActionView extends LinearLayout {
	private PTextView switcher;
	private ImageView ivToggle;
	/**
	 * Shared by all instances; init overwrites it with 50 * density, and that value sizes both the
	 * toggle background and its overlay.
	 */
	public static int toggleBtnDim = (int) (60 * PapyrusConst.DISPLAY_DENSITY);


	private PullToRefreshListView lvItems;

	private ProgressDialog pdDialog;
	private RelativeLayout rlActionEmptyView;
	private TextView tvEmptyView;
	private ImageView ivActionEmptyView;
	private Drawable likeEmptyDrawable, loveEmptyDrawable;
	private Drawable drawableLikeOn, drawableLikeOff, drawableLoveOn, drawableLoveOff;

	private int desTextSize;

	private boolean isEveryOne;

	private String instanceID = "";
	private MBActionViewListener listener = null;

	private Context mContext;

	/**
	 * One cached adapter per like or love and everyone or you combination. Null means the next
	 * show call builds that adapter from the list passed then.
	 */
	private MBUserActionAdapter loveAdapterEveryOne, loveAdapterYou, likeadapterEveryOne, likeadapterYou;

	/**
	 * Static, so one SocialLayer serves every instance of this view and both background tasks.
	 */
	private static SocialLayer socialLayer = new SocialLayer();

	/**
	 * Stays -1 until a screen is shown; 0 means the like screen and 1 the love screen. The toggle
	 * click switches on this value.
	 */
	private int currentScreen = -1;
	private boolean isAllComments = false;
	private String contextName = "";

	public MBUserActionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		// Created once per view. Because it cannot be cancelled, it stays up until hideDialog runs
		// from a task's onPostExecute or from the toggle's default branch.
		pdDialog = new ProgressDialog(mContext);
		pdDialog.setCancelable(false);
		pdDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		Resources mResources = getResources();
		likeEmptyDrawable = mResources.getDrawable(R.drawable.like_bethefirst);
		loveEmptyDrawable = mResources.getDrawable(R.drawable.love_bethefirst);
		drawableLikeOn = mResources.getDrawable(R.drawable.iconsocial_med_like_normal);
		drawableLikeOff = mResources.getDrawable(R.drawable.iconsocial_med_like_on);
		drawableLoveOff = mResources.getDrawable(R.drawable.iconsocial_med_love_on);
		drawableLoveOn = mResources.getDrawable(R.drawable.iconsocial_med_love_normal);

		LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflator.inflate(R.layout.mb_user_action_view, this);
		lvItems = (PullToRefreshListView) findViewById(R.id.lvUserList);
		ivToggle = (ImageView) findViewById(R.id.ivtoggle);

		// Must be set before the two layout-param blocks below, which read it.
		toggleBtnDim = (int) (50 * PapyrusConst.DISPLAY_DENSITY);

		RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) findViewById(R.id.rel).getLayoutParams();
		mParams.width = toggleBtnDim;
		mParams.height = toggleBtnDim;
		findViewById(R.id.rel).setLayoutParams(mParams);

		FrameLayout.LayoutParams nParams = (FrameLayout.LayoutParams) findViewById(R.id.overlay).getLayoutParams();
		nParams.width = toggleBtnDim;
		nParams.height = toggleBtnDim;
		findViewById(R.id.overlay).setLayoutParams(nParams);

		// Toggle colour priority: the bookshelf theme colour when a header foreground image
		// exists, else the home caption background string parsed as a colour, else black.
		if (BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE != null)
			createToggleBG(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		else if (HomeComponentProperties.getInstance().getMainSectionCaptionbackground() != null
			&& !HomeComponentProperties.getInstance().getMainSectionCaptionbackground().equals(""))
			createToggleBG(Color.parseColor(HomeComponentProperties.getInstance().getMainSectionCaptionbackground()));
		else
			createToggleBG(Color.BLACK);

		ivActionEmptyView = (ImageView) findViewById(R.id.ivEmptyView);
		rlActionEmptyView = (RelativeLayout) findViewById(R.id.rlEmptyView);
		tvEmptyView = (TextView) findViewById(R.id.tvEmptyView);
		ivActionEmptyView.setVisibility(View.INVISIBLE);
		tvEmptyView.setVisibility(View.INVISIBLE);

		switcher = (PTextView) findViewById(R.id.tvSwitcher);
		switcher.setTypeFace(6);
		desTextSize = (PapyrusConst.IS_EXTRA_HIGH_RESOLUTION) ? 20 : 28;
		Animation in = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
		switcher.setAnimation(in);


		ivToggle.setOnClickListener(new OnClickListener() {

			@Override
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// Being offline only shows a toast; the dialog and task still start below.
				if (!Utils.checkNetworkStatus(mContext))
					Utils.showToast(mContext, mContext.getResources().getString(R.string.str_no_network_msg));

				showDialog("Loading..");
				// With currentScreen at -1 (no screen shown yet) the dialog is hidden again and
				// nothing runs.
				switch (currentScreen) {
				case 0:
					// From Honeycomb on, execute() runs AsyncTasks one after another, so the
					// thread-pool executor lets this task run alongside others.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						new LikeCommentAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						new LikeCommentAsynch().execute();
					break;
				case 1:
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						new LoveCommentAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						new LoveCommentAsynch().execute();
					break;
				default:
					hideDialog();
					break;
				}

			}
		});

		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
				// The view only hands the tapped UserActionData to the listener; what a tap does
				// is up to the listener.
				UserActionData userActionData = (UserActionData) list.getAdapter().getItem(pos);
				listener.onItemClicked(userActionData);
			}
		});

		lvItems.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The pull-to-refresh indicator keeps spinning until refreshComplete calls
				// onRefreshComplete.
				listener.refreshUserActionList();
			}
		});
	}

	/**
	 * A zero-duration AlphaAnimation with fillAfter holds the image at its end alpha: 0.5 when
	 * selected (the user already acted), otherwise 1. This dims the view without changing its
	 * alpha property.
	 */
	private void setAlphaState(ImageView iv, boolean isSelected) {
		AlphaAnimation mAlphaAnimation = new AlphaAnimation(1F, 1F);
		if (isSelected)
			mAlphaAnimation = new AlphaAnimation(1F, 0.5F);
		else
			mAlphaAnimation = new AlphaAnimation(1F, 1F);
		mAlphaAnimation.setDuration(0);
		mAlphaAnimation.setFillAfter(true);
		iv.startAnimation(mAlphaAnimation);
	}

	@SuppressLint("NewApi")
	private void createToggleBG(int colour) {
		// Two ovals: btnbg in the given colour behind rel, and a semi-transparent black shape on
		// the overlay.
		final ShapeDrawable btnbg = new ShapeDrawable(new OvalShape());
		final ShapeDrawable shape = new ShapeDrawable(new OvalShape());
		btnbg.getPaint().setColor(colour);

		shape.getPaint().setColor(Color.parseColor("#66000000"));

		// setBackground exists from API 16; API 15 and older use setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			findViewById(R.id.rel).setBackgroundDrawable(btnbg);
			findViewById(R.id.overlay).setBackgroundDrawable(shape);
		} else {
			findViewById(R.id.rel).setBackground(btnbg);
			findViewById(R.id.overlay).setBackground(shape);
		}
	}

	public void setListener(MBActionViewListener listener) {
		this.listener = listener;
	}

	public void setIsAllComments(boolean isAllComments) {
		this.isAllComments = isAllComments;
	}

	public void setInstanceID(String id) {
		this.instanceID = id;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public RelativeLayout getActionView() {
		RelativeLayout rlActionView = (RelativeLayout) findViewById(R.id.rlActionView);
		return rlActionView;
	}

	/**
	 * A totSize of zero or less shows the love or like empty image. The "be the first" text shows
	 * only in everyone mode; otherwise it is hidden and cleared. Any items hide both.
	 */
	private void setEmptyViewImage(boolean isLove, int totSize) {
		if (totSize <= 0) {
			ivActionEmptyView.setVisibility(View.VISIBLE);
			ivActionEmptyView.setImageDrawable(isLove ? loveEmptyDrawable : likeEmptyDrawable);
			if (isEveryOne) {
				tvEmptyView.setVisibility(View.VISIBLE);
				if (!isLove)
					tvEmptyView.setText(mContext.getResources().getString(R.string.str_be_the_first) + mContext.getResources().getString(R.string.str_to_like_this));
				else
					tvEmptyView.setText(mContext.getResources().getString(R.string.str_be_the_first) + mContext.getResources().getString(R.string.str_to_love_this));
			} else {
				tvEmptyView.setVisibility(View.INVISIBLE);
				tvEmptyView.setText("");
			}
		} else {
			ivActionEmptyView.setVisibility(View.INVISIBLE);
			tvEmptyView.setVisibility(View.INVISIBLE);
		}
	}

	@SuppressLint("NewApi")
	private void setIconsUI(boolean isLove) {
		if (isLove) {
			switcher.setText(MBConst.IS_LOVE_USER_ACTIVE ? mContext.getResources().getString(R.string.str_unlove_this)
				: mContext.getResources().getString(R.string.str_love_this));
			createToggleBG(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
			setAlphaState(ivToggle, MBConst.IS_LOVE_USER_ACTIVE);
			ivToggle.setImageDrawable(drawableLoveOff);
		} else {
			createToggleBG(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
			switcher.setText(MBConst.IS_LIKE_USER_ACTIVE ? mContext.getResources().getString(R.string.str_unlike_this)
				: mContext.getResources().getString(R.string.str_like_this));
			setAlphaState(ivToggle, MBConst.IS_LIKE_USER_ACTIVE);
			ivToggle.setImageDrawable(drawableLikeOff);
		}
	}

	private final String getDescText(boolean isUserActive, final String likeOrLoveTxt) {
		String txtDesc = "";

		if (isAllComments) {
			if (isEveryOne) {
				if (isUserActive)
					txtDesc = "You and others who " + likeOrLoveTxt + " this";
				else
					txtDesc = "Others who " + likeOrLoveTxt + " this";
			} else
				txtDesc = "";
		} else {
			if (isUserActive)
				txtDesc = "You and others who " + likeOrLoveTxt + " this";
			else
				txtDesc = "Others who " + likeOrLoveTxt + " this";
		}
		return txtDesc;
	}

	/**
	 * Does nothing until init has set up the view. currentScreen and this.isEveryOne are set
	 * before setIconsUI and setEmptyViewImage, which read them. If an adapter for the chosen mode
	 * already exists, it is reused and arrLoveList is ignored, so call onRefreshLove first to show
	 * new data. The adapter slot is chosen by the isEveryOne argument, but the adapter's own flag
	 * comes from getIsEveryOne. Example: with isAllComments false and isEveryOne true,
	 * loveAdapterEveryOne is built with isEveryOne false and shows names only.
	 */
	public void showLoveScreen(ArrayList<UserActionData> arrLoveList, boolean isEveryOne, String serverGMT) {
		if (mContext == null || switcher == null)
			return;
		currentScreen = 1;
		this.isEveryOne = getIsEveryOne(isEveryOne);
		setIconsUI(true);
		if (arrLoveList == null)
			arrLoveList = new ArrayList<UserActionData>();
		setEmptyViewImage(true, arrLoveList.size());
		if (isEveryOne) {
			if (loveAdapterEveryOne == null)
				loveAdapterEveryOne = new MBUserActionAdapter(mContext, R.layout.mb_user_action_view, arrLoveList, true, serverGMT,
					this.isEveryOne, isAllComments);
		} else {
			if (loveAdapterYou == null)
				loveAdapterYou = new MBUserActionAdapter(mContext, R.layout.mb_user_action_view, arrLoveList, true, serverGMT,this.isEveryOne,
					isAllComments);
		}
		lvItems.setAdapter(isEveryOne ? loveAdapterEveryOne : loveAdapterYou);
	}

	/**
	 * Everyone mode applies only when isAllComments is set; for example, isAllComments false with
	 * isEveryOne true returns false.
	 */
	private boolean getIsEveryOne(boolean isEveryOne)
	{
		return isAllComments ? isEveryOne : false;
	}

	/**
	 * Like-screen counterpart of showLoveScreen with currentScreen 0; the same reuse rule applies
	 * to likeadapterEveryOne and likeadapterYou.
	 */
	public void showLikeScreen(ArrayList<UserActionData> arrLikeList, boolean isEveryOne, String serverGMT) {
		if (mContext == null || switcher == null)
			return;
		currentScreen = 0;
		this.isEveryOne = getIsEveryOne(isEveryOne);
		setIconsUI(false);
		if (arrLikeList == null)
			arrLikeList = new ArrayList<UserActionData>();
		setEmptyViewImage(false, arrLikeList.size());
		if (isEveryOne) {
			if (likeadapterEveryOne == null)
				likeadapterEveryOne = new MBUserActionAdapter(mContext, R.layout.mb_user_action_view, arrLikeList, false, serverGMT,this.isEveryOne,
					isAllComments);
		} else {
			if (likeadapterYou == null)
				likeadapterYou = new MBUserActionAdapter(mContext, R.layout.mb_user_action_view, arrLikeList, false, serverGMT,this.isEveryOne,
					isAllComments);

		}
		lvItems.setAdapter(isEveryOne ? likeadapterEveryOne : likeadapterYou);
	}

	/**
	 * Drops the cached adapter for that mode so the next showLoveScreen builds a fresh one. The
	 * list keeps its current adapter until that call.
	 */
	public void onRefreshLove(boolean isEveryOne) {
		if (isEveryOne)
			loveAdapterEveryOne = null;
		else
			loveAdapterYou = null;
	}

	/**
	 * Same as onRefreshLove, for the two like adapters.
	 */
	public void onRefreshLike(boolean isEveryOne) {
		if (isEveryOne)
			likeadapterEveryOne = null;
		else
			likeadapterYou = null;
	}

	/**
	 * Re-reads the MBConst flags for the current screen; a currentScreen of -1 is treated as the
	 * like screen.
	 */
	public void changeIconUI() {
		setIconsUI(currentScreen == 1 ? true : false);
	}

	/**
	 * Dismisses the dialog, whereas hideDialog only hides it.
	 */
	public void onDestroy() {
		pdDialog.dismiss();
	}

	/**
	 * Any exception from setting the message or showing the dialog is printed and swallowed, so
	 * the toggle click carries on.
	 */
	private void showDialog(String msg) {
		try {
			pdDialog.setMessage(msg);
			pdDialog.show();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private void hideDialog() {
		// hide() keeps the dialog so the next toggle tap can reuse it.
		pdDialog.hide();
	}
	/**
	 * actionType is 0 for like and 1 for love, matching the task that calls it.
	 */
	private void startRegisterHome(int actionType) {
		if (listener != null)
			listener.startRegisterHome(actionType, instanceID, contextName, isEveryOne);
	}

	private class LikeCommentAsynch extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// canDoAction with code 0 gates the like action. A false result skips all network
			// calls and lets onPostExecute route to registration.
			if (MBlurbUtils.canDoAction(mContext, 0) ) {

				// Passes isEveryOne only in all-comments mode; otherwise passes true.
				MBlurbUtils.getAllCommentsCount(instanceID, MBConst.ACCESS_TOKEN, isAllComments ? isEveryOne : true);

				// The global IS_LIKE_USER_ACTIVE flag picks the direction: when set, the like is
				// deleted; otherwise the click is tracked and a like is created. This task does
				// not change the flag itself.
				if (MBConst.IS_LIKE_USER_ACTIVE) {
					socialLayer.deleteLike(MBlurbUtils.getInstaceId(instanceID), MBConst.ACCESS_TOKEN, instanceID, PapyrusConst.CURRENT_BOOK_ID);
				} else {
					MBlurbUtils.TrackEvent(MBFlurryParams.DD_LIKE_CLICKED, instanceID);
					socialLayer.createLike(MBlurbUtils.getInstaceId(instanceID), MBConst.ACCESS_TOKEN, contextName, PapyrusConst.CURRENT_BOOK_ID);
				}
				// true means the request was made, not that SocialLayer reported success.
				return true;
			} else {
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Runs on the main thread, so the dialog and listener are handled here rather than in
			// doInBackground.
			hideDialog();

			if (result) {
				if (listener != null)
					listener.onLikeComplete();
			} else if (PapyrusConst.IS_STANDALONE_APP || PapyrusConst.IS_LOGIN_SKIPPED) {
				// Registration starts only when IS_STANDALONE_APP or IS_LOGIN_SKIPPED is set;
				// otherwise a refused action just closes the dialog.
				startRegisterHome(0);

			}
		}

	}

	/**
	 * Love counterpart of LikeCommentAsynch: uses action code 1, the IS_LOVE_USER_ACTIVE flag,
	 * deleteLove or createLove, and onLoveComplete.
	 */
	private class LoveCommentAsynch extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			if(MBlurbUtils.canDoAction(mContext, 1)) {

				MBlurbUtils.getAllCommentsCount(instanceID, MBConst.ACCESS_TOKEN, isAllComments ? isEveryOne : true);
				if (MBConst.IS_LOVE_USER_ACTIVE) {
					socialLayer.deleteLove(MBlurbUtils.getInstaceId(instanceID), MBConst.ACCESS_TOKEN, instanceID, PapyrusConst.CURRENT_BOOK_ID);
				} else {
					MBlurbUtils.TrackEvent(MBFlurryParams.DD_LOVE_CLICKED, instanceID);
					socialLayer.createLove(MBlurbUtils.getInstaceId(instanceID), MBConst.ACCESS_TOKEN, contextName, PapyrusConst.CURRENT_BOOK_ID);
				}
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			hideDialog();
			if (result) {
				if (listener != null)
					listener.onLoveComplete();
			} else if (PapyrusConst.IS_STANDALONE_APP || PapyrusConst.IS_LOGIN_SKIPPED) {
				startRegisterHome(1);

			}
		}

	}

	/**
	 * Callbacks this view depends on; this view calls each of them on the main thread.
	 */
	interface MBActionViewListener {
		public void onItemClicked(UserActionData userActionData);

		public void onLikeComplete();

		public void onLoveComplete();

		public void refreshUserActionList();

		/**
		 * type is 0 for like and 1 for love; refName receives contextName.
		 */
		public void startRegisterHome(int type, String instanceID, String refName, boolean isEveryOne);
	}

	/**
	 * Call when a pull-triggered reload finishes, to stop the pull-to-refresh indicator.
	 */
	public void refreshComplete() {
		lvItems.onRefreshComplete();
	}
}
