/*
 * Backs the list of users who liked or loved an item. Each row shows an avatar, a name line and a
 * formatted time from one UserActionData entry. getView inflates or recycles a row, builds and
 * caches that position's strings and image URL, then binds them. getDisplayname decides whether
 * the name line also carries the verb and context name, styled with grey and semibold spans.
 */
package net.dravafen.papertrell.sociallayer;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.RoundedImageView;
import net.dravafen.papertrell.efficientimageloader.EfficientImageLoader;

public class MBUserActionAdapter extends ArrayAdapter<UserActionData> {
    private LayoutInflater inflater;
    private ArrayList<UserActionData> arrListData;
    private Context mContext;
    private int resourceId;
    private boolean isLove;
    /**
     * When true, each name line is built as display name, then the loves or likes text, then
     * contextName; otherwise it is only the display name.
     */
    private boolean isEveryOne;
    private EfficientImageLoader imageLoader;
    private String serverGMT;
    /**
     * Seven characters; getDisplayname uses this as the width of the verb text after the name when
     * it places spans.
     */
    private final static int loveLikeLength = " loves ".length();
    private final static int greyColor = Color.parseColor("#dd666666");
    private static ForegroundColorSpan forgroundSpannable = new ForegroundColorSpan(greyColor);
    private ArrayList<SpannableString> spDisplayNameList = new ArrayList<SpannableString>();
    private ArrayList<String> commentTimeList = new ArrayList<String>();
    private ArrayList<AdapterImageURl> imageUrlList = new ArrayList<AdapterImageURl>();

    public MBUserActionAdapter(Context context, int textViewResourceId,

	ArrayList<UserActionData> useractiondataList, boolean isLove, String serverGMT, boolean isEveryOne, boolean isAllComments) {
		super(context, textViewResourceId, useractiondataList);
		mContext = context;
		this.isEveryOne = isEveryOne;
		// getView inflates every row from this layout; textViewResourceId only reaches the
		// ArrayAdapter superclass.
		resourceId = R.layout.mb_user_action_item;
		arrListData = useractiondataList;
		this.isLove = isLove;
		this.serverGMT = serverGMT;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // One loader per adapter, shared by all rows and given the R.drawable.user drawable when
	    // it is created.
	    imageLoader = new EfficientImageLoader(mContext, mContext.getResources().getDrawable(R.drawable.user));
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its UserActionHolder in the view tag, so findViewById runs only
		// when a row is first inflated.
		View row = convertView;
		UserActionHolder holder = null;
		if (row == null) {
			row = inflater.inflate(resourceId, null);
			holder = new UserActionHolder((RoundedImageView) row.findViewById(R.id.ivAvatar), (PTextView) row.findViewById(R.id.tvUser),
				(PTextView) row.findViewById(R.id.tvUserActionTime));
			row.setTag(holder);
		} else
			holder = (UserActionHolder) row.getTag();
		UserActionData useractionData = arrListData.get(position);

		// Each row's name, time and image URL are built once and cached by position. Entries are
		// appended in index order up to the requested position, so each index matches its
		// position. Cached values are never rebuilt, even if arrListData changes.
		while (spDisplayNameList.size() <= position)
			spDisplayNameList.add(getDisplayname(arrListData.get(spDisplayNameList.size())));
		while (commentTimeList.size() <= position)
			commentTimeList.add(CommentsAdapter.getDisplayTime(mContext, arrListData.get(commentTimeList.size()).dateModified, serverGMT));
		while (imageUrlList.size() <= position)
			imageUrlList.add(MBlurbUtils.getAdapterUrl(mContext, arrListData.get(imageUrlList.size()).profileUrl));

		// Binds the cached URL and its loadFromSdCard flag, both produced by
		// MBlurbUtils.getAdapterUrl from the entry's profileUrl.
		imageLoader.DisplayImage(imageUrlList.get(position).url, holder.userProfile, imageUrlList.get(position).loadFromSdCard);
		holder.tvuser.setText(spDisplayNameList.get(position), TextView.BufferType.SPANNABLE);
		holder.tvUserActionTime.setText(commentTimeList.get(position));

		holder.tvuser.setTypeFace(5);
		holder.tvUserActionTime.setTypeFace(5);
		return row;
	}

	/**
	 * Example with isEveryOne true and displayName "Ann" (length 3): grey covers characters 3 to 9
	 * (3 + 7 - 1), and semibold covers 0 to 3 and 10 to the end, which is the context name. These
	 * offsets assume the loves or likes resource text is seven characters long, like " loves ";
	 * text of another length moves where the spans fall.
	 */
	private SpannableString getDisplayname(UserActionData userActionData) {
		SpannableString strUserName;
		if (isEveryOne) {
			strUserName = new SpannableString(userActionData.displayName + (isLove ? mContext.getResources().getString(R.string.str_mblurb_loves) : mContext.getResources().
				getString(R.string.str_mblurb_likes)) + userActionData.contextName);
			int nameLength = userActionData.displayName.length();
			strUserName.setSpan(new ForegroundColorSpan(greyColor), nameLength, nameLength + loveLikeLength - 1,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			strUserName.setSpan(new TypefaceSpan("fonts/Raleway-SemiBold.otf"), 0, nameLength,
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			strUserName.setSpan(new TypefaceSpan("fonts/Raleway-SemiBold.otf"), nameLength + loveLikeLength, strUserName.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		} else
			strUserName = new SpannableString(userActionData.displayName);
		return strUserName;
	}


	/**
	 * Holds the three row views found at inflate time; stored as the row's tag.
	 */
	private class UserActionHolder {
		public RoundedImageView userProfile;
		public PTextView tvuser;
		public PTextView tvUserActionTime;

		public UserActionHolder(RoundedImageView userProfile, PTextView tvUser, PTextView tvUserActiontime) {
			this.userProfile = userProfile;
			this.tvuser = tvUser;
			this.tvUserActionTime = tvUserActiontime;
		}
	}
}
