/*
 * Loads images through one shared ImageLoader, shrinks them by repeated halving toward the screen
 * width, writes any shrunk copy back over its source file, and shows the result in an ImageView or
 * as a view background, with values starting with '#' treated as colors. Bitmaps loaded for a
 * screen are recorded against the context's hash code so recycleBitmapOnDestroy can recycle them
 * when that context ends. Home background and header bitmaps are instead stored in
 * HomeComponentProperties with their paths, so later screens reuse them when the path matches. The
 * class also tears down view trees, saves bitmaps to storage and writes blurred copies of image
 * files.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.GlobalProperties;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.ImageLoader;
import net.dravafen.papertrell.baselibrary.PapyrusConst;

public final class BitmapUtils {
	
	/**
	 * Refreshed from Runtime.totalMemory() each time a loaded bitmap is recorded for recycling.
	 */
	public static long TOTAL_MEMORY = 0;
	public static long MAX_MEMORY = 0;
	public static long CRITICAL_MEMORY = 0;
	public static long THRESHOLD_MEMORY = 0;
	
	/**
	 * Cached once it has loaded, and shared by every header shadow view until resetShadowImage
	 * drops it.
	 */
	private static Bitmap bmpheaderShadow =null;
	// bitmaps handed out per context, keyed by the context's hash code, recycled on destroy
	private static ArrayList<Utils.RecyleItems> bitmapRecyle = new ArrayList<Utils.RecyleItems>();
	/**
	 * Created lazily and shared by the loading methods; each use calls setImageDetails and then
	 * getBitmapImage, because the loader keeps the request between the two calls.
	 */
	private static ImageLoader imageLoader ;
	
	/**
	 * Resizes, and when the width actually changed, overwrites writeBitmapTo with a full-quality
	 * PNG. Callers pass the source's own path, so the next load reads the smaller file. A null
	 * source returns null without touching the file.
	 */
	public static Bitmap getResizedBitmap(Bitmap bmpSrc,int requiredWidth,String writeBitmapTo) throws IOException {
		Bitmap resizedBitmap;
		if(bmpSrc == null){
			resizedBitmap = null;
		}else{
			int oldWidth = bmpSrc.getWidth();
			resizedBitmap = getResizedBitmap(bmpSrc, requiredWidth);
			if(resizedBitmap != null && resizedBitmap.getWidth() != oldWidth){
				Utils.Logd("img resize writing", "img resize writing:"+writeBitmapTo);
				FileOutputStream out = new FileOutputStream(writeBitmapTo);
				resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			}
			
		}
		return resizedBitmap;
	}
	
	
	/**
	 * Each pass scales to half the current size, because the matrix maps a rectangle onto an
	 * identical one and so its scale values are 1. The loop stops once half the width is no longer
	 * above requiredWidth. Example: width 1600 with required 480 gives a half of 800, which is
	 * over 480, so it scales to 800; the new half of 400 stops the loop and 800 is returned. The
	 * result can therefore be up to twice the required width.
	 */
	public static Bitmap getResizedBitmap(Bitmap bmpSrc,int requiredWidth) throws IOException {
		if(bmpSrc != null){
	        int bmpWidth = bmpSrc.getWidth()/2;
			int bmpHeight = bmpSrc.getHeight()/2 ;
			// halve the bitmap until its half width no longer exceeds the required width
			while(bmpWidth > requiredWidth){
				Utils.Logd("img resize", "img resize bmpWidth:"+bmpWidth);
				
				Matrix matrix = new Matrix();			
				RectF r1 = new RectF(0, 0, bmpWidth, bmpHeight);
				RectF r2 = new RectF(0, 0, bmpWidth, bmpHeight);
				matrix.setRectToRect(r1, r2, Matrix.ScaleToFit.CENTER);
				float v[] = new float[9];
				matrix.getValues(v);
				try{
					bmpSrc = Bitmap.createScaledBitmap(bmpSrc, (int)(bmpWidth * v[0]),
							(int)(bmpHeight * v[4]), true);
					 bmpWidth = bmpSrc.getWidth()/2;
					 bmpHeight = bmpSrc.getHeight()/2;
					
				}catch (OutOfMemoryError e) {
					// After an OutOfMemoryError the loop retries from the current bitmap using
					// quarter dimensions instead of halves.
					bmpWidth = bmpSrc.getWidth()/4;
					bmpHeight = bmpSrc.getHeight()/4;
					if(bmpSrc != null){
						getResizedBitmap(bmpSrc, bmpWidth);
					}
				}
			}
		}
		return bmpSrc;
	}
	/**
	 * Loads from the storage path of imagePath, resizes to the screen width, and records the
	 * bitmap under mcontext's hash code so it is recycled when that context is destroyed.
	 */
	public static Bitmap getBitmapFromApplicatioinFolder(Context mcontext,String imagePath,Bundle bundle){
		Bitmap bitmap=null;
		if(imageLoader ==null)	
			imageLoader = new ImageLoader();
		imageLoader.setImageDetails(FileUtils.getSDCardPathOf(imagePath), true,bundle);
		bitmap = imageLoader.getBitmapImage();			
		if(bitmap!=null){
			try {
				bitmap = BitmapUtils.getResizedBitmap(bitmap, PapyrusConst.SCREEN_WIDTH, FileUtils.getSDCardPathOf(imagePath));
				Utils.setMemoryDetails();				
				Utils.Logd("adding ... class "+mcontext.getClass().getSimpleName()+" "+mcontext.hashCode(), "logre");
				bitmapRecyle.add(new Utils.RecyleItems(mcontext.hashCode()+"", bitmap));
				TOTAL_MEMORY = Runtime.getRuntime().totalMemory();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	/**
	 * Same as getBitmapFromApplicatioinFolder, but it uses url as given for both loading and the
	 * resize write-back, and it lets the caller choose forceSDCard.
	 */
	public static  Bitmap getBitmap(Context mContext,String url,boolean forceSDCard,Bundle bundle) {
		Bitmap bitmap = null;
		if(imageLoader ==null)	
			imageLoader = new ImageLoader();
		imageLoader.setImageDetails(url, forceSDCard,bundle);
		bitmap = imageLoader.getBitmapImage();
		if(bitmap!=null){
			try {
				bitmap = getResizedBitmap(bitmap, PapyrusConst.SCREEN_WIDTH, url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Utils.setMemoryDetails();
		// The entry is added even when loading returned null.
		Utils.RecyleItems recyleItems = new Utils.RecyleItems(mContext.hashCode()+"", bitmap);
		bitmapRecyle.add(recyleItems);
		TOTAL_MEMORY = Runtime.getRuntime().totalMemory();	
			
		return bitmap;
	}
	/**
	 * Wraps the loaded and resized bitmap in a BitmapDrawable for use as a view background,
	 * recording it for recycling the same way. It returns null when nothing loaded.
	 */
	public static Drawable getImageFromApplicationFolder(Context mcontext,String imagePath,Bundle bundle){
		Drawable drawable = null;
		Utils.setMemoryDetails();
		Bitmap bitmap=null;
		if(imageLoader ==null)	
			imageLoader = new ImageLoader();
		imageLoader.setImageDetails(FileUtils.getSDCardPathOf(imagePath), true,bundle);
		bitmap = imageLoader.getBitmapImage();
		try {
			bitmap = BitmapUtils.getResizedBitmap(bitmap, PapyrusConst.SCREEN_WIDTH, FileUtils.getSDCardPathOf(imagePath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(bitmap!=null){
			Utils.Logd("adding ... class "+mcontext.getClass().getSimpleName()+" "+mcontext.hashCode(), "logre");
			bitmapRecyle.add(new Utils.RecyleItems(mcontext.hashCode()+"",bitmap));
			TOTAL_MEMORY = Runtime.getRuntime().totalMemory();
			Utils.HEAP_SIZE =Debug.getNativeHeapAllocatedSize();
			
			drawable = new BitmapDrawable(bitmap);
		}
		return drawable;
	}
	

	public static Bitmap getBackgroundImage(Context mContext,String imgUrl,Bundle bundle) {
		Bitmap bmpBG = null;
		boolean bgSet = false;
		// The cached home background is reused only when its stored path equals imgUrl, ignoring
		// case. That bitmap is not added to the per-context list, so destroying this screen does
		// not recycle it.
		if(HomeComponentProperties.getInstance().getBmpHomeScreenBG() != null 
				&& HomeComponentProperties.getInstance().getBgImagePath() != null
				&& HomeComponentProperties.getInstance().getBgImagePath().equalsIgnoreCase(imgUrl)){
			//reusing home bg
			bmpBG = HomeComponentProperties.getInstance().getBmpHomeScreenBG();
			bgSet = true;
			Utils.Logd("img reusing home bg", "img reusing home bg");

		}
		
		if(!bgSet){
			//setting bg
			bmpBG = getBitmapFromApplicatioinFolder(mContext,imgUrl,bundle);
		}
		
				
		return bmpBG;
	}
	
	
	public static void setHeaderImage(Context mContext,String imgUrl,ImageView ivBG,Bundle bundle){
		if(mContext!=null && imgUrl!=null && ivBG!=null){		
			Bitmap bgBitmap = null;
			if(mContext != null){
				// A '#' value is a color, so no bitmap is loaded.
				if(imgUrl.startsWith("#")){
					setImageOrColor(mContext, ivBG, imgUrl, true, bundle);
				}else{
					if(HomeComponentProperties.getInstance() != null){
						boolean set = false;
						// Reuses the home header that setHomeScreenHeader stored, when the path
						// matches. Otherwise it loads a new bitmap, which is then owned by
						// mContext's recycle list.
						if(HomeComponentProperties.getInstance().getBmpHeaderBG() != null
								&& HomeComponentProperties.getInstance().getHeaderImagePath() != null
								&& HomeComponentProperties.getInstance().getHeaderImagePath().equalsIgnoreCase(imgUrl)){

							Utils.Logd("img reusing home header", "img reusing home header");
							set = true;
							bgBitmap = HomeComponentProperties.getInstance().getBmpHeaderBG();
							// Checking isRecycled avoids handing an ImageView a bitmap that has
							// already been recycled.
							if(bgBitmap != null && !bgBitmap.isRecycled()){
								ivBG.setImageBitmap(bgBitmap);
							}
						}
						if(!set){
							bgBitmap = getBitmapFromApplicatioinFolder(mContext, imgUrl,bundle);
							if(bgBitmap != null && !bgBitmap.isRecycled()){
								ivBG.setImageBitmap(bgBitmap);
								
							}
						}
					}
				}
				}
			}
		}
	
	
	/**
	 * Loads the home background and stores both the bitmap and imgUrl in HomeComponentProperties.
	 * getBackgroundImage can then hand the same bitmap to other screens, and because it is not put
	 * on the recycle list it outlives recycleBitmapOnDestroy.
	 */
	public static void setHomeScreenBG(Context mContext,String imgUrl,ImageView ivBG,Bundle bundle){
		if(imgUrl.startsWith("#")){
			setImageOrColor(mContext, ivBG, imgUrl, true, bundle);
		}else{
			Bitmap bmpBG= null;
			if(imageLoader==null)	
				imageLoader = new ImageLoader();
			imageLoader.setImageDetails(FileUtils.getSDCardPathOf(imgUrl), true,bundle);
			bmpBG = imageLoader.getBitmapImage();
			try {
				bmpBG = getResizedBitmap(bmpBG, PapyrusConst.SCREEN_WIDTH, FileUtils.getSDCardPathOf(imgUrl));
				if(bmpBG != null){
					HomeComponentProperties.getInstance().setBmpHomeScreenBG(bmpBG);
				}
				HomeComponentProperties.getInstance().setBmpHomeScreenBG(bmpBG);
				HomeComponentProperties.getInstance().setBgImagePath(imgUrl);
				bmpBG = HomeComponentProperties.getInstance().getBmpHomeScreenBG();
				if(bmpBG != null && !bmpBG.isRecycled()){
					ivBG.setImageBitmap(bmpBG);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads through ImageLoader.setBGImage directly, with no resizing, caching or recycle
	 * registration.
	 */
	public static void setHSScreenBG(Context mContext,String imgUrl,ImageView ivBG,Bundle bundle){
		if(imgUrl.startsWith("#")){
			setImageOrColor(mContext, ivBG, imgUrl, true, bundle);
		}else{
			if(imageLoader ==null)	{imageLoader = new ImageLoader();}

			Bitmap bmpBG= imageLoader.setBGImage((FileUtils.getSDCardPathOf(imgUrl)));
			if(bmpBG != null && !bmpBG.isRecycled()){
				ivBG.setImageBitmap(bmpBG);
			}
		}
		
	}
	
	
	/**
	 * Recycles every recorded bitmap whose key equals mContext's hash code and removes its entry.
	 */
	public static void recycleBitmapOnDestroy(Context mContext){
		if(mContext != null)
		{
			String hashCode = mContext.hashCode()+"";
			for(int i=0; i<bitmapRecyle.size();){
				if(hashCode.equals(bitmapRecyle.get(i).mClassName)){
					Utils.Logd("recycling ...class  "+mContext.getClass().getSimpleName()+" "+hashCode+" totalItems "+bitmapRecyle.size()+" freeMem :"+(float)Runtime.getRuntime().freeMemory()/(1024.0*1024)+" MB", "logre");
					Bitmap bitmap = bitmapRecyle.get(i).mBitmap;
					if(bitmap!=null){
						if(!bitmap.isRecycled())
							bitmap.recycle();
						bitmapRecyle.remove(i);
						// The decrement cancels the increment below, so the element that slid into
						// slot i after the removal is checked next.
						i--;
					}

				}
				i++;
			}

		}
	}
			
	/**
	 * Compresses the bitmap at quality 100 into memory first, then writes the bytes to
	 * directoryTo/imgName inside the directory that FileUtils.createDirectory returns. Failures
	 * are printed and the method returns normally.
	 */
	public static void saveImageToSdCard(Context mContext,Bitmap bitmap ,String imgName,String directoryTo,Bitmap.CompressFormat compressFormat){
		FileOutputStream fileOut = null;
		ByteArrayOutputStream bytesOut = null;
		try{
			bytesOut = new ByteArrayOutputStream();
			bitmap.compress(compressFormat, 100, bytesOut);
			String directoy = FileUtils.createDirectory(mContext,null, directoryTo);
			String imagepath = directoy+File.separator+imgName;
			File file = new File(imagepath);
			file.createNewFile();
			fileOut = new FileOutputStream(file);
			fileOut.write(bytesOut.toByteArray());
		}catch (Exception lexslexception) {
			lexslexception.printStackTrace();
		}
		finally{
			try{
				if(fileOut!=null){
					fileOut.flush();
					fileOut.close();
				}
				bytesOut.flush();
				bytesOut.close();
			}catch (IOException lexslexception) {
				lexslexception.printStackTrace();
			}
		}
	}

	/**
	 * When isImageView is true, view must be an ImageView, or the cast throws.
	 */
	public static void setImageOrColor(Context _context, View view,	String value, boolean isImageView, Bundle bundle) {
		ImageView imgView = null;
		Bitmap bmp;
		View mView = null;
		Drawable image;
		Utils.Logd("hashcode "+_context.hashCode(), "loghash");
		if (isImageView)
			imgView = (ImageView) view;
		else
			mView = view;
		// values starting with '#' are colors, anything else is an image path
		if (value.startsWith("#")) {
			// The image is cleared so the background color is not hidden behind an old bitmap.
			// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
			if (isImageView)
				imgView.setImageBitmap(null);
			
			
			view.setBackgroundColor(Color.parseColor(value));
		} else {
			if (isImageView) {
				bmp = getBitmapFromApplicatioinFolder(_context, value, bundle);
				if (bmp != null && !bmp.isRecycled()) {
					imgView.setImageBitmap(bmp);
				}
			} else {
				// A non-ImageView gets the image as its background; a null drawable removes the
				// existing background.
				image = getImageFromApplicationFolder(_context, value, bundle);
				mView.setBackgroundDrawable(image);
			}
		}
		
	}
	
	/**
	 * When the global flag is off, the view is hidden. Otherwise the shadow bitmap is loaded once
	 * with the flags passed in the bundle, kept in bmpheaderShadow, and shown.
	 */
	public static void setheadershadowImg(Context mcontext,ImageView ivHeaderShadow) {
		if(!GlobalProperties.getInstane().doShowHeaderShadow()){
			ivHeaderShadow.setVisibility(View.GONE);
		}else{
			if(bmpheaderShadow == null){
				Bundle bundle = new Bundle();
				bundle.putBoolean("disableSampleSize", true);
				bundle.putBoolean("returnNull", true);
				ImageLoader imgLoader = new ImageLoader();
				imgLoader.setImageDetails(FileUtils.getSDCardPathOf(GlobalProperties.getInstane().getShadowImagePath()), true, bundle);
				bmpheaderShadow = imgLoader.getBitmapImage();
			}
			ivHeaderShadow.setVisibility(View.VISIBLE);
			if(bmpheaderShadow != null && !bmpheaderShadow.isRecycled()){
				ivHeaderShadow.setImageBitmap(bmpheaderShadow);
			}
		}
	}

	/**
	 * Clears the cached shadow and turns the flag off, so the next setheadershadowImg call hides
	 * the view.
	 */
	public static void resetShadowImage() {
		bmpheaderShadow = null;
		GlobalProperties.getInstane().setShowHeaderShadow(false);
		GlobalProperties.getInstane().setBmpheaderShadow(null);
	}
	
	/**
	 * Does nothing when any argument is null. Image paths go through getBackgroundImage, so the
	 * cached home background is reused when the path matches.
	 */
	public static void setBackgroundImage(Context mContext,String imgUrl,ImageView ivBG, Bundle bundle){
		if(mContext!=null && imgUrl!=null && ivBG!=null){		
			Bitmap bitMap = null;
			if(imgUrl.startsWith("#")){
				setImageOrColor(mContext, ivBG, imgUrl, true,bundle);	
			}else{
				bitMap = getBackgroundImage(mContext, imgUrl,bundle);
				if(bitMap!=null&& ivBG!=null){
					if(bitMap!=null && !bitMap.isRecycled())
						ivBG.setImageBitmap(bitMap);
				}
			}					
		}
	}
	
	
	/**
	 * Like setHomeScreenBG, but for the header. It stores the bitmap and path only when loading
	 * succeeded, and that is what allows setHeaderImage to reuse them.
	 */
	public static void setHomeScreenHeader(Context mContext,String imgUrl,ImageView ivBG,Bundle bundle){
		if(imgUrl.startsWith("#")){
			setImageOrColor(mContext, ivBG, imgUrl, true, bundle);
		}else{
			Bitmap bmpBG= null;
			if(imageLoader ==null)	
				imageLoader = new ImageLoader();
			imageLoader.setImageDetails(FileUtils.getSDCardPathOf(imgUrl), true,bundle);
			bmpBG = imageLoader.getBitmapImage();			
			try {
				bmpBG = getResizedBitmap(bmpBG, PapyrusConst.SCREEN_WIDTH, FileUtils.getSDCardPathOf(imgUrl));
				if(bmpBG != null && HomeComponentProperties.getInstance() != null){
					HomeComponentProperties.getInstance().setBmpHeaderBG(bmpBG);
					HomeComponentProperties.getInstance().setBmpHeaderBG(bmpBG);
					HomeComponentProperties.getInstance().setHeaderImagePath(imgUrl);
					bmpBG = HomeComponentProperties.getInstance().getBmpHeaderBG();
					if(bmpBG != null && !bmpBG.isRecycled()){
						ivBG.setImageBitmap(bmpBG);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Clearing the background's callback stops the drawable from keeping the view referenced. The
	 * drawing cache is recycled only while a background exists.
	 */
	public static void unbindDrawables(View view) {
		try {
			if (view != null) {
				if (view.getBackground() != null) {
					view.getBackground().setCallback(null);
					if(view.getDrawingCache()!=null && !view.getDrawingCache().isRecycled())
					view.getDrawingCache().recycle();
				}
				// AdapterView is skipped because its removeAllViews throws
				// UnsupportedOperationException; its children are left in place. Exceptions from a
				// child are ignored so the remaining children are still processed.
				if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
					for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
						try {
							unbindDrawables(((ViewGroup) view).getChildAt(i));
							Log.v("unbindDrawables", "unbindDrawables" + i);

						} catch (Exception e) {
						}
					}

					((ViewGroup) view).removeAllViews();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void createBlurredImages(String filePath) {
		File file = new File(filePath);
		if(file.exists()){
			FileOutputStream bmpFOUT = null;
			String fileName = file.getName();
			Bitmap.CompressFormat compressFormat =  Bitmap.CompressFormat.PNG;
			// The format comes from the file name. Names containing neither ".png" nor
			// ".jpg"/".jpeg" keep the PNG default.
			if(fileName.toLowerCase().contains(".png")){
				compressFormat = Bitmap.CompressFormat.PNG;
			}else if(fileName.toLowerCase().contains(".jpg") || fileName.toLowerCase().contains(".jpeg")){
				compressFormat = Bitmap.CompressFormat.JPEG;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			Bitmap bitMap = BitmapFactory.decodeFile(filePath,options); 
			// The image is decoded at ARGB_8888 and blurred with radius 10. For example,
			// "cover.jpg" becomes "blurrImage_cover.jpg", written as JPEG in the same directory.
			bitMap = BlurBitmap.fastblur(bitMap, 10, true);
			
			// blurred copy is written next to the original with a "blurrImage_" prefix
			try{					
				String newFilePath = file.getParent();
				newFilePath += File.separator + "blurrImage_" + fileName;
				bmpFOUT = new FileOutputStream(newFilePath);
				bitMap.compress(compressFormat, 100, bmpFOUT);
			}catch (Exception exportError) {
				exportError.printStackTrace();
			}
			finally{
				if(bmpFOUT!=null){
					try{
						bmpFOUT.close();
					}catch (IOException exportError){
						exportError.printStackTrace();
					}
				}
			}
		}
	}

	
	
}
