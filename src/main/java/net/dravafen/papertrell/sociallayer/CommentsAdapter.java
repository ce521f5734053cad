/*
 * Builds list rows for comments, reusing each row's child views through a CommentsItemHolder kept
 * in the row's tag. getView picks the reply control, author label and background from whether the
 * item is the author's and whether its parent id is the fixed all-zero value. In the all-comments
 * view the heading is a styled line from getDisplayName; otherwise it is just the display name.
 * The heading, the relative time from getDisplayTime and the avatar URL are cached per position. A
 * reply tap opens PostComment for a result, passing the comment and instance ids.
 */
package net.dravafen.papertrell.sociallayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.RoundedImageView;
import net.dravafen.papertrell.efficientimageloader.EfficientImageLoader;
import net.dravafen.papertrell.utils.Utils;

public class CommentsAdapter extends ArrayAdapter<CommentListData> {
	private Context mContext;
	/**
	 * Static, so each new adapter replaces the reference time used by every instance when getView
	 * computes times.
	 */
	private static String serverGMT;
	private int resourceId;
	private ArrayList<CommentListData> arrCommentData;
	private EfficientImageLoader imageLoader;
	private LayoutInflater inflator;
	private static final String commentedOn =" commented on ";
	private static final String replied = " replied";
	/**
	 * Lengths of the fixed fragments, used as span offsets in getDisplayName: 14 for " commented
	 * on " and 8 for " replied".
	 */
	private static final int commentedOnLength = commentedOn.length();
	private static final int repliedLength = replied.length();
	private static final int commentedOnColor = Color.parseColor("#dd666666");
	private boolean isAllComments;
	private String instanceId;
	/**
	 * Parses timestamps such as 2020-01-31T08:15:00, with no zone field; both getDisplayTime
	 * inputs must match this pattern.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private TextPaint clickableTextStyle = new TextPaint();
	public CommentsAdapter(Context context, int resourceId,
			ArrayList<CommentListData> objects, String serverGMT,boolean isAllComments,String instanceId) {
		super(context, resourceId, objects);
		Utils.Logd("Length", "Length:" + objects.size());
		this.mContext = context;
		CommentsAdapter.serverGMT = serverGMT;
		this.resourceId = resourceId;
		this.arrCommentData = objects;
		this.isAllComments = isAllComments;
		this.instanceId = instanceId;
		clickableTextStyle.setUnderlineText(false);
		
		inflator = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new EfficientImageLoader(mContext, mContext
				.getResources().getDrawable(R.drawable.user));
	}
	/**
	 * These caches are indexed by position, with null held for positions not yet computed. They
	 * are never cleared, so a position keeps its first
	 * computed values even if arrCommentData changes.
	 */
	private ArrayList<SpannableString> spDisplayNameList = new ArrayList<SpannableString>();
	private ArrayList<String> commentTimeList = new ArrayList<String>();
	private ArrayList<AdapterImageURl> imageUrlList = new ArrayList<AdapterImageURl>();

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Row data is read from arrCommentData, the list passed to the constructor.
		CommentListData currItemData = arrCommentData.get(position);
		String instanceParentId = currItemData.getInstanceParentId();
		boolean isAuthor = currItemData.isAuthorValue();
		CommentsItemHolder commentHolder;
		if (view == null ) {
			// A new row gets its holder and fixed typefaces once; recycled rows reach the else
			// branch and reuse the holder stored in the tag.
			view = inflator.inflate(resourceId, null);
			PTextView tvDisplayName = null;
			commentHolder = new CommentsItemHolder(
					(RoundedImageView) view.findViewById(R.id.ivAvatar),
					tvDisplayName,
					(PTextView) view.findViewById(R.id.tvComment),
					(PTextView) view.findViewById(R.id.tvTimePosted),
					(PTextView) view.findViewById(R.id.tvCommentedOn),
					(PTextView) view.findViewById(R.id.tvReplyButton),
					(PTextView) view.findViewById(R.id.tvAuthor),
					(ImageView)view.findViewById(R.id.ivArrowReply)
					);
			commentHolder.tvAuthor.setTypeFace(5);
			commentHolder.tvReply.setTypeFace(5);
			commentHolder.tvCommentedOn.setTypeFace(7);
			view.setTag(commentHolder);
		} else {
			commentHolder = (CommentsItemHolder) view.getTag();
		}
		
		
		// Fresh params on each call, so the container's layout does not depend on what a recycled
		// row last set.
		LinearLayout.LayoutParams mparams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// Top-level comments can be replied to; replies show an arrow instead
		if(instanceParentId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")){
			commentHolder.tvReply.setVisibility(View.VISIBLE);	
			commentHolder.ivArrowReply.setVisibility(View.GONE);
		}else{
			commentHolder.tvReply.setVisibility(View.INVISIBLE);
			commentHolder.ivArrowReply.setVisibility(View.VISIBLE);
		}
		
		view.findViewById(R.id.llContainer).setLayoutParams(mparams);

		LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Every branch sets both the author label visibility and the background, so a recycled row
		// never keeps the previous item's highlight. Author items get one colour, non-author items
		// with a non-zero parent id another, and the rest a transparent background (colour 0).
		if (isAuthor) {
			commentHolder.tvAuthor.setVisibility(View.VISIBLE);

			view.findViewById(R.id.llContainer).setLayoutParams(params);;
			view.findViewById(R.id.llContainer).setBackgroundColor(
					Color.parseColor("#f9f3da"));
		}else {
			if(!isAuthor && !instanceParentId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")){
				commentHolder.tvAuthor.setVisibility(View.INVISIBLE);
				
				view.findViewById(R.id.llContainer).setLayoutParams(params);
				view.findViewById(R.id.llContainer).setBackgroundColor(Color.parseColor("#f4f4f4"));
			}else{
				view.findViewById(R.id.llContainer).setLayoutParams(params);
				commentHolder.tvAuthor.setVisibility(View.INVISIBLE);
				view.findViewById(R.id.llContainer).setBackgroundColor(0);
			}
		}
		
		
		// The position is stored on the view and read back at click time, so a recycled row's
		// listener opens the item it currently shows. The cast below needs the adapter's Context
		// to be an Activity.
		commentHolder.tvReply.setTag(position);
		commentHolder.tvReply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pos = (Integer)(v.getTag());
				CommentListData cmldata = arrCommentData.get(pos);
				String instanceParentId = cmldata.getInstanceParentId();
				Intent i = new Intent(mContext,PostComment.class);
				i.putExtra("commentId", cmldata.getCommentid());
				i.putExtra("instanceParentId", instanceParentId);
				i.putExtra("instnaceId", instanceId);
				((Activity) mContext).startActivityForResult(i,65331);

			}
		});
		
		// The styled heading is built once per position and reused on later scrolls; other lists
		// show the plain display name.
		if(isAllComments){
			while (spDisplayNameList.size() <= position)
				spDisplayNameList.add(null);
			if (spDisplayNameList.get(position) == null)
				spDisplayNameList.set(position, getDisplayName(currItemData,instanceParentId));
			commentHolder.tvCommentedOn.setText(spDisplayNameList.get(position), TextView.BufferType.SPANNABLE);
		}else{
			commentHolder.tvCommentedOn.setText(currItemData.getDisplayName());
		}
		
		
		// Each cache list is padded with nulls up to the position before lookup, so get and set
		// stay in range for positions reached out of order.
		while (commentTimeList.size() <= position)
			commentTimeList.add(null);
		if (commentTimeList.get(position) == null)
			commentTimeList.set(position, getDisplayTime(mContext,
					currItemData.getCreatedDate(), serverGMT));

		while (imageUrlList.size() <= position)
			imageUrlList.add(null);
		if (imageUrlList.get(position) == null)
			imageUrlList.set(position, MBlurbUtils.getAdapterUrl(mContext,
					currItemData.getProfileImageUrl()));

		commentHolder.tvComment.setText(currItemData.getCommentText());
		commentHolder.tvTimePosted.setText(commentTimeList.get(position));
		commentHolder.tvComment.setTypeFace(5);
		commentHolder.tvTimePosted.setTypeFace(5);
		
		// The cached entry supplies the URL and whether EfficientImageLoader should load it from
		// the SD card.
		imageLoader.DisplayImage(imageUrlList.get(position).url,
				commentHolder.ivAvatar,
				imageUrlList.get(position).loadFromSdCard);

		return view;
	}
	
	

	/**
	 * Builds the styled "name commented on context" or "name replied" line.
	 */
	private SpannableString getDisplayName(CommentListData currItemData,String instanceParentId) {

		
		// Span offsets follow from the name length. For "Ann" commenting on X, the text is "Ann
		// commented on X": gray covers 3 to 17, the semibold family covers 0 to 3 and 17 to the
		// end. For a reply, "Ann replied" gets gray from 3 to 11 and no trailing text.
		int displayNameLength = currItemData.getDisplayName().length();
		SpannableString strUserName;
		if(instanceParentId.equalsIgnoreCase("00000000-0000-0000-0000-000000000000")){
			
			strUserName = new SpannableString(currItemData.getDisplayName()+commentedOn+currItemData.getContextName());
			strUserName.setSpan(new ForegroundColorSpan(commentedOnColor),displayNameLength,displayNameLength+commentedOnLength,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			strUserName.setSpan(new TypefaceSpan("fonts/Raleway-SemiBold.otf"), 0,
					displayNameLength,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			strUserName.setSpan(new TypefaceSpan("fonts/Raleway-SemiBold.otf"),
					displayNameLength+commentedOnLength, strUserName.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}else{
			strUserName = new SpannableString(currItemData.getDisplayName()+replied);
			strUserName.setSpan(new ForegroundColorSpan(commentedOnColor),displayNameLength,displayNameLength+repliedLength,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			strUserName.setSpan(new TypefaceSpan("fonts/Raleway-SemiBold.otf"), 0,
					displayNameLength,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			strUserName.setSpan(new TypefaceSpan("fonts/Raleway-SemiBold.otf"),
					displayNameLength+repliedLength, strUserName.length(),
					Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		
		return strUserName;
	}

	/**
	 * Returns how long before serverGMT the given GMTTime was, as display text.
	 */
	public static String getDisplayTime(Context context,String GMTTime, String serverGMT) {
		Date date = null;
		Date date1 = null;
		try {
			// Either timestamp failing to parse makes the method return an empty string instead of
			// a time.
			date = format.parse(GMTTime);
		} catch (ParseException e) {
			Utils.Logd("errortime ", "errortimegmt :" + GMTTime);
			e.printStackTrace();
			return "";
		}
		try {
			date1 = format.parse(serverGMT);
		} catch (ParseException e) {
			Utils.Logd("errortime ", "errortimeserver :" + serverGMT);
			e.printStackTrace();
			
			return "";
		}

		// Positive when GMTTime is earlier than serverGMT, in milliseconds.
		long diff = date1.getTime() - date.getTime();

		long sec=0L,min=0L,hrs=0L,days=0L,months=0L,years=0L;

		StringBuffer sb = new StringBuffer();

		// The difference is split into units by repeated division, with 30-day months and 12-month
		// (360-day) years. For 90061 seconds: sec 1, 1501 minutes gives min 1, 25 hours gives hrs
		// 1, then days 1 and months and years 0.
		long diffInSeconds = diff / 1000;
		sec = diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds;
		diffInSeconds /= 60;
		min = diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds;
		diffInSeconds /= 60;
		hrs = diffInSeconds >= 24 ? diffInSeconds % 24 : diffInSeconds;
		diffInSeconds /= 24;
		days = diffInSeconds >= 30 ? diffInSeconds % 30 : diffInSeconds;
		diffInSeconds /= 30;
		months = diffInSeconds >= 12 ? diffInSeconds % 12 : diffInSeconds;
		diffInSeconds /= 12;
		years = diffInSeconds;
		
		
		// Only the largest non-zero unit is shown, so 90061 seconds becomes the one-day string
		// plus str_ago. A negative difference leaves every unit at zero or below and ends in the
		// about-a-second text.
		if (years > 0) {
			sb.append(years == 1 ? context.getResources().getString(R.string.str_over) + context.getResources().getString(R.string.str_1_year) : 
				context.getResources().getString(R.string.str_over) + years + context.getResources().getString(R.string.str_years));
		}else if (months > 0) {
			sb.append(months == 1 ? context.getResources().getString(R.string.str_1_month) : months + context.getResources().getString(R.string.str_months));
		} else if (days > 0) {
			sb.append(days == 1 ? context.getResources().getString(R.string.str_1_day) : days + context.getResources().getString(R.string.str_days));
		} else if (hrs > 0) {
			sb.append(hrs == 1 ? context.getResources().getString(R.string.str_1_hour) : hrs + context.getResources().getString(R.string.str_hours));
		} else if (min > 0) {
			sb.append(min == 1 ? context.getResources().getString(R.string.str_1_minute) : min + context.getResources().getString(R.string.str_minutes));
		} else {
			sb.append(sec <= 1 ? context.getResources().getString(R.string.str_about_a_sec): sec + context.getResources().getString(R.string.str_seconds));
		}
		sb.append(context.getResources().getString(R.string.str_ago));

		return sb.toString();
	}

	
}
