/*
 * Activity that builds its layout in code from screenType. Types 1 and 2 host an MBUserActionView.
 * Any other type gets a post button over a ListView of comments, and type 4 also opens PostComment
 * at once. Each refresh runs LoadListAsynch, which refreshes the shared counts, then fetches
 * either the user-action list (parsed with a SAX handler) or the comments (read with dom4j). It
 * returns a pair of list and server time, which onPostExecute hands to the adapter or the action
 * view. A PostComment that returns OK, or a finished like or love, starts another refresh.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;

/**
 * The lists of a context ("instnaceId", titled "pageTitle"): who likes it (screenType 1), who
 * loves it (2), its comments (3), or the comment form first (4, prefilled with
 * "userActionText"). Comment replies read per EntityInstanceDTO: InstanceID,
 * InstanceParentId, DateModified, ContextName, IsAuthor,
 * InstanceValues/InstanceValue[Entityname='Text']/Value and
 * UserValues/*[Entityname='DisplayName'|'ProfileImageUrl']/Value, plus CurrentGMT.
 */
public class CommentsHome extends Activity implements MBUserActionView.MBActionViewListener {

	/** true while a CommentsHome is open */
	public static boolean SCREEN_ACTIVE = false;

	/**
	 * Matched in onActivityResult; any other request, or a cancelled post, leaves the list as it
	 * is.
	 */
	private static final int POST_COMMENT = 65331;
	/**
	 * Parent id given to comments whose InstanceParentId is empty, so all top-level comments share
	 * this one fixed value.
	 */
	private static final String NO_PARENT = "00000000-0000-0000-0000-000000000000";
	private String instanceId;
	private String contextName;
	private int screenType;
	private MBUserActionView userActionView;
	private ListView lvComments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SCREEN_ACTIVE = true;
		instanceId = getIntent().getStringExtra("instnaceId");
		// A missing extra becomes an empty id, so later calls always get a non-null string.
		if (instanceId == null) {
			instanceId = "";
		}
		contextName = getIntent().getStringExtra("contextName");
		// Without a screenType extra, the screen shows comments (3).
		screenType = getIntent().getIntExtra("screenType", 3);

		LinearLayout llMain = new LinearLayout(this);
		llMain.setOrientation(LinearLayout.VERTICAL);
		TextView tvTitle = new TextView(this);
		tvTitle.setText(getIntent().getStringExtra("pageTitle"));
		llMain.addView(tvTitle);
		LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// userActionView is set only here. Later code uses its being null to tell the comments
		// screen from the likes and loves screens.
		if (screenType == 1 || screenType == 2) {
			userActionView = new MBUserActionView(this, null);
			userActionView.setListener(this);
			userActionView.setInstanceID(instanceId);
			userActionView.setContextName(contextName);
			llMain.addView(userActionView, fill);
		} else {
			Button btnPost = new Button(this);
			btnPost.setText("Post a comment");
			btnPost.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startPostComment(null);
				}
			});
			llMain.addView(btnPost);
			lvComments = new ListView(this);
			llMain.addView(lvComments, fill);
		}
		setContentView(llMain);
		// Type 4 opens the form right after the layout exists, prefilled with the text. The
		// comment list below it still loads.
		if (screenType == 4) {
			startPostComment(getIntent().getStringExtra("userActionText"));
		}
		refreshUserActionList();
	}

	private void startPostComment(String text) {
		Intent intent = new Intent(this, PostComment.class);
		intent.putExtra("instnaceId", instanceId);
		intent.putExtra("contextName", contextName);
		intent.putExtra(PostComment.MBLURB_USER_ACTION_TEXT, text);
		startActivityForResult(intent, POST_COMMENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == POST_COMMENT && resultCode == RESULT_OK) {
			refreshUserActionList();
		}
	}

	@Override
	public void refreshUserActionList() {
		new LoadListAsynch().execute();
	}

	private class LoadListAsynch extends AsyncTask<Void, Void, Object[]> {
		@Override
		protected Object[] doInBackground(Void... params) {
			// Refreshes the counts kept in MBConst before the list is read; its return value is
			// not used here.
			MBlurbUtils.getAllCommentsCount(instanceId, MBConst.ACCESS_TOKEN, true);
			String contextKey = MBlurbUtils.getInstaceId(instanceId);
			SocialLayer socialLayer = new SocialLayer();
			try {
				if (userActionView != null) {
					// The list type is 1 for loves (screenType 2) and 0 otherwise, so screen 1
					// asks for likes.
					InputStream in = socialLayer.getUserActionList(contextKey, MBConst.ACCESS_TOKEN, screenType == 2 ? 1 : 0,
							true, PapyrusConst.CURRENT_BOOK_ID);
					MBActionHandler handler = new MBActionHandler();
					// With no stream, the new handler's list and server time are returned without
					// parsing.
					if (in != null) {
						SAXParserFactory factory = SAXParserFactory.newInstance();
						factory.setNamespaceAware(true);
						factory.newSAXParser().parse(in, handler);
					}
					return new Object[] { handler.arrUserACtionList, handler.getServerGMT() };
				}
				ArrayList<CommentListData> comments = new ArrayList<CommentListData>();
				InputStream in = socialLayer.getComments(contextKey, MBConst.ACCESS_TOKEN, true, PapyrusConst.CURRENT_BOOK_ID);
				if (in == null) {
					// An empty list with an empty server time, so the adapter still gets a
					// well-formed pair.
					return new Object[] { comments, "" };
				}
				Document doc = new SAXReader().read(in);
				// The // path matches EntityInstanceDTO elements at any depth of the reply, in
				// document order.
				for (Object item : doc.selectNodes("//EntityInstanceDTO")) {
					Node node = (Node) item;
					String parentId = node.valueOf("InstanceParentId");
					// dom4j's valueOf gives "" for a missing or empty element, so
					// <InstanceParentId/> becomes NO_PARENT here.
					comments.add(new CommentListData(node.valueOf("InstanceID"), parentId.equals("") ? NO_PARENT : parentId,
							node.valueOf("InstanceValues/InstanceValue[Entityname='Text']/Value"), node.valueOf("DateModified"),
							node.valueOf("UserValues/*[Entityname='DisplayName']/Value"),
							node.valueOf("UserValues/*[Entityname='ProfileImageUrl']/Value"), node.valueOf("ContextName"),
							Boolean.parseBoolean(node.valueOf("IsAuthor"))));
				}
				return new Object[] { comments, doc.valueOf("//CurrentGMT") };
			} catch (Exception e) {
				// Any failure in fetching or parsing becomes a null result, which onPostExecute
				// reports.
				e.printStackTrace();
				return null;
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object[] result) {
			// On failure, while the screen is still open, a toast is shown and the action view is
			// told its refresh ended.
			if (result == null && !isFinishing()) {
				Toast.makeText(CommentsHome.this, getString(R.string.str_some_error_occurred_msg), Toast.LENGTH_SHORT).show();
				if (userActionView != null) {
					userActionView.refreshComplete();
				}
			}
			// Nothing is drawn after a failure, or once the activity is finishing.
			if (result == null || isFinishing()) {
				return;
			}
			// result[0] holds CommentListData here and UserActionData on the action screens. The
			// unchecked casts rely on doInBackground having taken the matching branch.
			if (userActionView == null) {
				lvComments.setAdapter(new CommentsAdapter(CommentsHome.this, R.layout.comment_list_item,
						(ArrayList<CommentListData>) result[0], (String) result[1], true, instanceId));
			} else if (screenType == 2) {
				userActionView.onRefreshLove(true);
				userActionView.showLoveScreen((ArrayList<UserActionData>) result[0], true, (String) result[1]);
			} else {
				userActionView.onRefreshLike(true);
				userActionView.showLikeScreen((ArrayList<UserActionData>) result[0], true, (String) result[1]);
			}
			if (userActionView != null) {
				userActionView.refreshComplete();
			}
		}
	}

	@Override
	public void onItemClicked(UserActionData userActionData) {
	}

	@Override
	public void onLikeComplete() {
		refreshUserActionList();
	}

	@Override
	public void onLoveComplete() {
		refreshUserActionList();
	}

	@Override
	public void startRegisterHome(int type, String instanceID, String refName, boolean isEveryOne) {
		// Bookshelf builds go to LoginLandingPage and others to MBRegisterHome, both with the same
		// extras.
		boolean isBookShelf = getString(R.string.curr_app_type).equals(getString(R.string.app_type_book_shelf));
		Intent intent = new Intent(this, isBookShelf ? LoginLandingPage.class : MBRegisterHome.class);
		intent.putExtra("doAction", type);
		intent.putExtra("instnaceId", instanceID);
		intent.putExtra("contextName", refName);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set in onCreate and cleared here.
		SCREEN_ACTIVE = false;
		if (userActionView != null) {
			userActionView.onDestroy();
		}
	}
}
