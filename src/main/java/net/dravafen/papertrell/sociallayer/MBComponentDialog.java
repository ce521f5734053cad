/*
 * Activity whose buttons, built in code, toggle like or love through DoActionAsynch and open
 * CommentsHome on the likes, loves or comments list or on the comment form. The counts and the
 * user's like and love states come from MBConst, which CountsAsynch refreshes on every resume;
 * they are redrawn after each finished action. A static field points at the latest initialized
 * instance, so other code can find it by instance id.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import net.dravafen.papertrell.baselibrary.R;

/**
 * The social drop-down of a page (opened from MBComponent with "instnaceId" and "contextName"):
 * like and love toggles with their counts, the comment count, and the lists behind them
 * (CommentsHome). A link can also use an instance that is not shown (initMBDialog, createLike).
 */
public class MBComponentDialog extends Activity implements DoActionListener {

	/**
	 * LIKES, LOVES and COMMENTS equal CommentsHome's screen types 1 to 3, so the default click
	 * case passes the view id straight through. LIKE, LOVE and COMMENT are the action buttons.
	 */
	private static final int LIKES = 1, LOVES = 2, COMMENTS = 3, LIKE = 4, LOVE = 5, COMMENT = 6;
	/**
	 * Set by initMBDialog and cleared in onDestroy only while it still points at this instance, so
	 * an older dialog closing does not unset a newer one.
	 */
	private static MBComponentDialog currentInstance;
	private Context mContext;
	private String instanceId;
	private String contextName;
	private Button btnLikes, btnLoves, btnComments, btnLike, btnLove;

	public static MBComponentDialog getCurrentInstance(String instanceId) {
		// Returns the dialog only when its id equals the one asked for; a null current id never
		// matches.
		if (currentInstance != null && currentInstance.instanceId != null && currentInstance.instanceId.equals(instanceId)) {
			return currentInstance;
		}
		return null;
	}

	/**
	 * Usable without onCreate, so createLike can act on an instance that is never shown; mContext
	 * is then the caller's context.
	 */
	public void initMBDialog(Context context, String instanceId, String contextName) {
		this.mContext = context;
		this.instanceId = instanceId;
		// A null context name becomes empty before it goes into any intent.
		this.contextName = contextName == null ? "" : contextName;
		currentInstance = this;
	}

	public void createLike() {
		doAction(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fields are set from the intent before the buttons are built, with the activity itself as
		// the context.
		initMBDialog(this, getIntent().getStringExtra("instnaceId"), getIntent().getStringExtra("contextName"));
		LinearLayout llMain = new LinearLayout(this);
		llMain.setOrientation(LinearLayout.VERTICAL);
		btnLike = addButton(llMain, LIKE);
		btnLove = addButton(llMain, LOVE);
		addButton(llMain, COMMENT).setText("Comment");
		btnLikes = addButton(llMain, LIKES);
		btnLoves = addButton(llMain, LOVES);
		btnComments = addButton(llMain, COMMENTS);
		setContentView(llMain);
		// Draws the cached MBConst values at once; onResume then fetches fresh ones.
		showCounts();
	}

	private Button addButton(LinearLayout llMain, int id) {
		Button button = new Button(this);
		button.setId(id);
		button.setOnClickListener(onClickListener);
		llMain.addView(button);
		return button;
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case LIKE:
				doAction(0);
				break;
			case LOVE:
				doAction(1);
				break;
			case COMMENT:
				startCommentsHome(4);
				break;
			default:
				// Only LIKES, LOVES and COMMENTS reach here, each id being its screen type.
				startCommentsHome(v.getId());
			}
		}
	};

	private void startCommentsHome(int screenType) {
		Intent intent = new Intent(this, CommentsHome.class);
		intent.putExtra("instnaceId", instanceId);
		intent.putExtra("contextName", contextName);
		intent.putExtra("pageTitle", contextName);
		intent.putExtra("screenType", screenType);
		startActivity(intent);
	}

	/** 0 like, 1 love: toggles the user's action; a user not signed in is sent to sign in first. */
	private void doAction(int actionType) {
		// Uses mContext, so an instance set up only through initMBDialog can check and start
		// screens too. FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the sign-in
		// screen.
		if (!MBlurbUtils.mbIsUserLoggedIn(mContext)) {
			boolean isBookShelf = mContext.getString(R.string.curr_app_type).equals(
					mContext.getString(R.string.app_type_book_shelf));
			Intent intent = new Intent(mContext, isBookShelf ? LoginLandingPage.class : MBRegisterHome.class);
			// The action number rides along to the sign-in screen, which runs it once signed in.
			intent.putExtra("doAction", actionType);
			intent.putExtra("instnaceId", instanceId);
			intent.putExtra("contextName", contextName);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} else {
			new DoActionAsynch(mContext, instanceId, actionType, this, contextName, true, null, null).execute();
		}
	}

	private class CountsAsynch extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			MBlurbUtils.getAllCommentsCount(instanceId, MBConst.ACCESS_TOKEN, true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showCounts();
		}
	}

	private void showCounts() {
		// btnLike is null on an instance that was only initialized, so there are no buttons to
		// update.
		if (btnLike == null) {
			return;
		}
		btnLike.setText(MBConst.IS_LIKE_USER_ACTIVE ? "Unlike" : "Like");
		btnLove.setText(MBConst.IS_LOVE_USER_ACTIVE ? "Unlove" : "Love");
		btnLikes.setText(MBConst.tot_like_count + " likes");
		btnLoves.setText(MBConst.tot_love_count + " loves");
		btnComments.setText(MBConst.tot_comments_count + " comments");
	}

	@Override
	protected void onResume() {
		super.onResume();
		new CountsAsynch().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentInstance == this) {
			currentInstance = null;
		}
	}

	@Override
	public void onLikePostExecute() {
		onActionDone();
	}

	@Override
	public void onLovePostExecute() {
		onActionDone();
	}

	@Override
	public void onCommentPosted(Boolean status) {
		onActionDone();
	}

	/** DoActionAsynch has read the counts again: they are shown, and the page reloads them. */
	private void onActionDone() {
		showCounts();
		MBComponent.reloadWebView();
	}
}
