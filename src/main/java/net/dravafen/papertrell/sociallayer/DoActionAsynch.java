/*
 * Runs one social action (like, love or posting a comment) for a comment instance on a background
 * thread, then reports back through DoActionListener on the UI thread. The constructor stores the
 * ids and settings that the action helpers read, and creates the shared static SocialLayer on
 * first use. After the action, doInBackground always refreshes the comment counts through
 * MBlurbUtils. onPostExecute picks the listener callback by the same actionType that chose the
 * action.
 */
package net.dravafen.papertrell.sociallayer;

import android.content.Context;
import android.os.AsyncTask;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

public class DoActionAsynch extends AsyncTask<String, Void, Boolean> {
	private String instanceId;
	private Context mContext;
	private int actionType;
	private String contextName = "";
	private DoActionListener listener;
	/**
	 * Shared by all instances and created by the first constructor call.
	 */
	private static SocialLayer socialLayer = null;
	private boolean isEveryOne = false;
	private String instanceParentID;
	private String commentId;

	public DoActionAsynch(Context context, String instanceId, int actionType,
			DoActionListener listener, String contextName, boolean isEveryOne,String instanceParentID,String commentID) {
		this.instanceId = instanceId;
		this.mContext = context;
		this.actionType = actionType;
		this.contextName = contextName;
		this.listener = listener;
		this.isEveryOne = isEveryOne;
		this.commentId = commentID;
		this.instanceParentID = instanceParentID;
		
		if (socialLayer == null)
			socialLayer = new SocialLayer();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		
		boolean result = true;
		// 0 = like, 1 = love, 2 = post comment
		switch (actionType) {
		case 0:
			onLikeComment();
			break;
		case 1:
			onLoveComment();
			break;
		case 2:
			// For action 2, execute must receive the comment text as params[0] and the context
			// name as params[1].
			result = onPostComment(params[0],params[1]);
			break;
		default:
			break;
		}
		// Runs for every action type, including unknown ones, before onPostExecute fires.
		MBlurbUtils.getAllCommentsCount(MBlurbUtils.getInstaceId(instanceId),
				MBConst.ACCESS_TOKEN, isEveryOne);
		// True except when onPostComment did not post, so onCommentPosted receives its outcome.
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		switch (actionType) {
		case 0:
			listener.onLikePostExecute();
			break;
		case 1:
			listener.onLovePostExecute();
			break;
		case 2:
			listener.onCommentPosted(result);
			break;
		default:
			break;
		}
	}

	/**
	 * On post comment
	 * 
	 * @param contextName
	 */
	private boolean onPostComment(String comment,String contextName) {
		// The result only records that postComment was called; a null comment or a refused
		// canDoAction check leaves it false, and the server's answer is not examined.
		boolean posted = false;
		if (comment != null	&& MBlurbUtils.canDoAction(mContext,2)){
			socialLayer.postComment(MBlurbUtils.getInstaceId(instanceId), comment,	
					MBConst.ACCESS_TOKEN, contextName == null ? "" : contextName,
							PapyrusConst.CURRENT_BOOK_ID,
							instanceParentID,
							commentId);
			posted = true;
		}
		return posted;
	}

	/**
	 * On like comment
	 */
	private void onLikeComment() {
		// Like toggles: the count refresh sets up the state, then IS_LIKE_USER_ACTIVE decides
		// whether the like is deleted or created. Only creation is tracked as an event. The love
		// action follows the same pattern.
		if (MBlurbUtils.canDoAction(mContext,0)) {
			MBlurbUtils.getAllCommentsCount(
					MBlurbUtils.getInstaceId(instanceId),
					MBConst.ACCESS_TOKEN, isEveryOne);
			if (MBConst.IS_LIKE_USER_ACTIVE)
				socialLayer.deleteLike(
						MBlurbUtils.getInstaceId(instanceId),
						MBConst.ACCESS_TOKEN,instanceId,PapyrusConst.CURRENT_BOOK_ID);
			else {
				MBlurbUtils.TrackEvent(MBFlurryParams.DD_LIKE_CLICKED,
						instanceId);
				socialLayer.createLike(MBlurbUtils.getInstaceId(instanceId),
						MBConst.ACCESS_TOKEN, contextName,PapyrusConst.CURRENT_BOOK_ID);
			}
		}
	}

	/**
	 * On love comment
	 */
	private void onLoveComment() {
		if (MBlurbUtils.canDoAction(mContext,
				1)) {
			MBlurbUtils.getAllCommentsCount(
					MBlurbUtils.getInstaceId(instanceId),
					MBConst.ACCESS_TOKEN, isEveryOne);
			
			if(MBConst.IS_LOVE_USER_ACTIVE)
				socialLayer.deleteLove(
						MBlurbUtils.getInstaceId(instanceId),
						MBConst.ACCESS_TOKEN, instanceId,PapyrusConst.CURRENT_BOOK_ID);
			else {
				MBlurbUtils.TrackEvent(MBFlurryParams.DD_LOVE_CLICKED,
						instanceId);
				socialLayer.createLove(MBlurbUtils.getInstaceId(instanceId),
						MBConst.ACCESS_TOKEN, contextName,PapyrusConst.CURRENT_BOOK_ID);
			}

		}
	}
}
