/*
 * Adapts a list of ContentData into rows that are either group headers (shorter, caption only) or
 * items with a thumbnail. Row views are recycled through a HolderView stored in each view's tag.
 * Thumbnails are loaded lazily into cachThumbList, indexed by position, and kept for the adapter's
 * lifetime. The row background image is loaded once in the constructor, unless the background
 * string is a '#' colour.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.BitmapUtils;

public class AudioVideoListAdapter extends ArrayAdapter<ContentData> {
    private int resourceid;
    private List<ContentData> folderList;
    private Context mContext;
    /**
     * Entry i belongs to position i. Item rows pad the list with null up to their position and
     * load their thumbnail into a null entry.
     */
    private ArrayList<Bitmap> cachThumbList = new ArrayList<Bitmap>();
    private LayoutInflater inflater;
    private Bundle imgExtra = null;
    private int captionForeColor;
    private int fontSize;
    private String menuItemBg;
    private int menuHeight;
    private int groupViewHeight;
    private LinearLayout.LayoutParams iconParams;
    private Drawable menuitemDrawable;
    

    public AudioVideoListAdapter(Context context, int resourceID,List<ContentData> folder,int captionForeColor,String menuItemBackground) {
        super(context, resourceID, folder);
        this.resourceid = resourceID;
        this.folderList = folder;
        this.mContext = context;
        this.captionForeColor = captionForeColor;
        this.menuHeight = PapyrusConst.layoutHeights.getMenuComponenentItemHeight();
        // Group rows are two-thirds of the menu item height; for example, 90 gives 60.
        this.groupViewHeight = (int) (menuHeight / 1.5);
        this.menuItemBg = menuItemBackground;
        int itemHeight = PapyrusConst.layoutHeights.getMenuComponenentItemHeight();
        // The thumbnail is square, with a side equal to the item height.
        int iconDimention = (int) (itemHeight * 1.0f);
        iconParams = new LinearLayout.LayoutParams(iconDimention,iconDimention);
        this.imgExtra = new Bundle();
        // Passed with every thumbnail load, carrying a maxWidth of 300.
        this.imgExtra.putInt("maxWidth", 300);
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Nested ternary: an extra-high-resolution tablet gets 18, any other tablet 25, and a
        // phone 15.
        fontSize = PapyrusConst.IS_TABLET ? PapyrusConst.IS_EXTRA_HIGH_RESOLUTION ? 18 : 25 : 15;
        // menuItemBackground must be non-null. For a '#' colour string menuitemDrawable stays
        // null, so rows show only the background colour.
        if (!menuItemBackground.startsWith("#")) {
            this.menuitemDrawable = BitmapUtils.getImageFromApplicationFolder(mContext, this.menuItemBg,null);
        }
    }
    
    @Override
    public View getView(int position,View convertView, ViewGroup parent) {
        ContentData currContent = folderList.get(position);
        HolderView holderView = null;
        if (convertView == null) {
            convertView = (LinearLayout) inflater.inflate(resourceid, null); 
            holderView = new HolderView((ImageView) convertView.findViewById(R.id.ivBackground),
                                        (ImageView) convertView.findViewById(R.id.ivThumb),
                                        (PTextView) convertView.findViewById(R.id.tvCaption),
                                        (FrameLayout) convertView.findViewById(R.id.flItemContainer),
                                        (FrameLayout) convertView.findViewById(R.id.falternateColors));
            // The holder goes on the tag so that recycled views skip the findViewById lookups.
            convertView.setTag(holderView);  
        } else {
            holderView = (HolderView) convertView.getTag();           
        }
        // A null isGroup is treated as an item row, and the false value is written back into the
        // data object.
        if (currContent.isGroup == null) {
            currContent.isGroup = false;
        }

        PTextView tvCaption = holderView.tvCaption;
        ImageView ivThumb = holderView.ivThumb;
        if (currContent.isGroup) {
        	holderView.backGround.getLayoutParams().height = groupViewHeight;
            tvCaption.setText(currContent.groupName);
            tvCaption.setTextSize(fontSize);
            tvCaption.setPadding(10, 10, 10, 10);
            ivThumb.setVisibility(View.GONE);
            // Group rows add only a single null entry; the item branch pads fully with its loop.
            if (position >= this.cachThumbList.size()) {
                this.cachThumbList.add(null);
            }
        } else {
        	// A height of -1 is MATCH_PARENT.
        	holderView.backGround.getLayoutParams().height = -1;
            tvCaption.setText(currContent.caption);
            tvCaption.setPadding(30, 10, 10, 10);
            tvCaption.setTextColor(Color.WHITE);
            tvCaption.setTextSize(fontSize);
            ivThumb.setVisibility(View.VISIBLE);
            ivThumb.setLayoutParams(iconParams);
            // For example, position 3 with a list of size 1 adds nulls at 1, 2 and 3 before
            // loading. A null load result stays null, so the load is retried on the next bind.
            while (this.cachThumbList.size() <= position) {
                this.cachThumbList.add(null);
            }
            if (this.cachThumbList.get(position) == null) {
                this.cachThumbList.set(position, BitmapUtils.getBitmapFromApplicatioinFolder(mContext,currContent.thumbnail, this.imgExtra));
            }

            Bitmap img =  this.cachThumbList.get(position);
            // A recycled bitmap that is still cached is not reloaded, since the entry is no longer
            // null; the thumbnail is cleared instead.
            if (img != null && !img.isRecycled()) {
                ivThumb.setImageBitmap(img);
            } else {
                ivThumb.setImageDrawable(null);
            }
        }
        // The overlay frame is shown only on odd positions, which gives alternating row colours.
        holderView.falternateColor.setVisibility(position % 2 == 0 ? View.GONE: View.VISIBLE);
        holderView.ivBg.getLayoutParams().height = menuHeight;
    	holderView.ivBg.getLayoutParams().height = menuHeight;
        // The colour is read from the static field on every bind, so later changes apply to newly
        // bound rows.
        holderView.ivBg.setBackgroundColor(MGBaseActivity.menuItembgColor);
        holderView.ivBg.setImageDrawable(menuitemDrawable);
        // This overrides the white set for item rows, so every caption ends up in
        // captionForeColor.
        tvCaption.setTextColor(captionForeColor);
        return convertView;
    }

    /**
     * Caches one row's child views so getView does not search for them again on reuse.
     */
    private class HolderView {
        public ImageView ivBg;
        public ImageView ivThumb;
        public PTextView tvCaption;
        public FrameLayout backGround;
        public FrameLayout falternateColor;
        public HolderView(ImageView ivBg,ImageView ivThumb, PTextView tvCaption,FrameLayout backGround,FrameLayout falternateColor) {
            this.ivBg = ivBg;
            this.ivThumb = ivThumb;
            this.tvCaption = tvCaption;
            this.backGround = backGround;
            this.falternateColor = falternateColor;
            }
    }
}
