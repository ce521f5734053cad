/*
 * Drives MBComponentDialog, the social drop-down of a page, against the stub server with a
 * signed-up user and the first store title as the current book. Counts are read from button text.
 * The lists are CommentsHome screens whose ListView is found by walking the decor view. Each
 * server round trip is waited on through the button text instead of being asserted at once. like()
 * lets a test add likes from several users by switching the stored access token between calls.
 */
package net.dravafen.papertrell.sociallayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.dravafen.papertrell.Store;
import net.dravafen.papertrell.StubServerRule;
import net.dravafen.papertrell.Wait;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;

/** The social drop-down of a book page (as MBComponent opens it): like, love, comment, and the lists. */
@RunWith(RobolectricTestRunner.class)
public class LikeCommentTest {
	// MBComponentDialog's button ids
	static final int LIKES = 1, LOVES = 2, LIKE = 4, LOVE = 5, COMMENT = 6;

	@Rule
	public StubServerRule stub = new StubServerRule();

	static String text(Activity a, int id) {
		return ((Button) a.findViewById(id)).getText().toString();
	}

	static ListView list(View v) {
		// Depth-first search: the loop runs only while v is a ViewGroup that is not itself a
		// ListView, and it returns the first ListView found among its children in order.
		for (int i = 0; !(v instanceof ListView) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = list(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		// A ListView returns itself; any other leaf, or a group with no ListView inside, gives
		// null.
		return v instanceof ListView ? (ListView) v : null;
	}

	static int count(ListView list) {
		// A list with no adapter yet gives -1, so a wait on a count of 0 or 1 keeps going until
		// data is bound.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	@Test
	public void likeTogglesLoveCountsAndAPostedCommentIsListed() {
		BookStoreActivity store = Store.open(null);
		SignInTest.signUp(store, "ann@example.org");
		PapyrusConst.CURRENT_BOOK_ID = BookStoreActivity.getStoreTitleIDs().get(0);
		Intent page = new Intent(store, MBComponentDialog.class).putExtra("instnaceId", "7").putExtra("contextName", "Chapter 1");
		MBComponentDialog social = Robolectric.buildActivity(MBComponentDialog.class, page).setup().get();
		Wait.until(() -> text(social, LIKES).equals("0 likes"));

		social.findViewById(LIKE).performClick();
		Wait.until(() -> text(social, LIKES).equals("1 likes"));
		// While the user likes the page, the like button reads Unlike, and a second click takes
		// the like back to 0.
		assertEquals("Unlike", text(social, LIKE));
		social.findViewById(LIKE).performClick();
		Wait.until(() -> text(social, LIKES).equals("0 likes"));
		social.findViewById(LOVE).performClick();
		Wait.until(() -> text(social, LOVES).equals("1 loves"));

		social.findViewById(LOVES).performClick();
		CommentsHome loves = Wait.open(CommentsHome.class);
		Wait.until(() -> count(list(loves.getWindow().getDecorView())) == 1);

		social.findViewById(COMMENT).performClick();
		CommentsHome comments = Wait.open(CommentsHome.class);
		Intent compose = Wait.started(PostComment.class);
		PostComment post = Robolectric.buildActivity(PostComment.class, compose).setup().get();
		((EditText) post.findViewById(R.id.etBookmarkDescription)).setText("A fine chapter");
		post.findViewById(1).performClick();
		Wait.until(post::isFinishing);
		// Robolectric does not deliver the posting screen's result by itself, so it is handed to
		// CommentsHome here, after which its list shows the new comment.
		shadowOf(comments).receiveResult(compose, Activity.RESULT_OK, null);
		ListView list = list(comments.getWindow().getDecorView());
		Wait.until(() -> count(list) == 1);
		assertEquals("A fine chapter", ((CommentListData) list.getAdapter().getItem(0)).getCommentText());
	}

	/** Opens the page's drop-down and likes it as the signed-in user, who is the n-th to like it. */
	static MBComponentDialog like(Intent page, int n) {
		MBComponentDialog social = Robolectric.buildActivity(MBComponentDialog.class, page).setup().get();
		// n counts likes including this one, so the count is n - 1 before the click; for n = 2 it
		// waits for "1 likes" and then for "2 likes".
		Wait.until(() -> text(social, LIKES).equals((n - 1) + " likes"));
		social.findViewById(LIKE).performClick();
		Wait.until(() -> text(social, LIKES).equals(n + " likes"));
		return social;
	}

	@Test
	public void likeListShowsANameWithMarkupWholeAndNoNameForAUserWithout() {
		BookStoreActivity store = Store.open(null);
		String device = PapyrusConst.DEVICE_UNITQUE_ID;
		MBlurbUtils.bookshelfregisterAndSetAccessToken(store, "tom@example.org:secret:Tom & <Jerry>", "Tom & <Jerry>", device,
				"", "", false);
		// Tom's token is kept so that the second like can be made as him after the device user's
		// like.
		String tom = MBConst.ACCESS_TOKEN;
		MBlurbUtils.registerAndSetAccessToken(store, device + ":'':", "", device, "", ""); // a device user with no name
		PapyrusConst.CURRENT_BOOK_ID = BookStoreActivity.getStoreTitleIDs().get(0);
		Intent page = new Intent(store, MBComponentDialog.class).putExtra("instnaceId", "7").putExtra("contextName", "Chapter 1");
		like(page, 1);
		MBlurbUtils.updateAccessTokenInPref(store, tom, true); // Tom's token again
		like(page, 2).findViewById(LIKES).performClick();

		ListView list = list(Wait.open(CommentsHome.class).getWindow().getDecorView());
		Wait.until(() -> count(list) == 2);
		// The name with & and angle brackets comes back whole and unescaped.
		assertEquals("Tom & <Jerry>", ((UserActionData) list.getAdapter().getItem(0)).displayName); // newest first
		assertEquals("", ((UserActionData) list.getAdapter().getItem(1)).displayName);
	}
}
