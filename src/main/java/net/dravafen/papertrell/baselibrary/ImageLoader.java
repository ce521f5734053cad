/*
 * Loads a bitmap for display and falls back to a placeholder when that fails. setImageDetails
 * resets the per-request fields, reads any options from a Bundle, and then takes one of three
 * paths: decode a local file, decode a disk-cache copy keyed by the URL-encoded address plus a
 * checksum, or download over HTTP and write the result into that cache as PNG. Local decoding
 * first measures the file and then picks a sample size from the max-width, disable and force
 * options. Decoding retries with a larger sample size when memory runs out. Every call overwrites
 * the instance fields, so getBitmapImage returns the result of the most recent setImageDetails.
 */
package net.dravafen.papertrell.baselibrary;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import net.dravafen.papertrell.utils.Utils;

/**
 * The Class ImageLoader used to show scaled image on the screen from local if already downloaded else load from
 * internet.
 */
public class ImageLoader {

    private static final String TAG = "image loader";
    /**
     * Bundle keys read by init; a missing int key reads as 0 and a missing boolean key reads as
     * false.
     */
    public static final String IMG_FORCEINSAMPLE_SIZE_KEY = "insamplesize";
    public static final String IMG_COLOR_KEY = "Color";
    public static final String IMG_DEFAULT_IS_BOOK_ICON = "defaulsBookIcon";
    public static final String IMG_DEFAULT_NULL = "returnNull";
    public static final String IMG_DISABLE_SAMPLE_SIZE_KEY = "disableSampleSize";
    public static final String IMG_MAXWIDTH = "maxWidth";
    /**
     * A missing checksum yields null, which string concatenation writes as the text null in cache
     * file names.
     */
    public static final String IMG_CHECKSUM = "checkSum";

    /** The bmp loaded image. */
    private Bitmap bmpLoadedImage = null;
    /** The defaults is book icon. */
    private Boolean defaultIsBookIcon = false;
    /** The force in sample size. */
    private int forceInSampleSize = 0;
    /** The disable in sample size. */
    private Boolean disableInSampleSize = false;
    /**
     * When true, getDefaultBitmap returns null instead of building a placeholder.
     */
    private boolean defaultNull = false;
    /**
     * Values of zero or less mean no width limit; init only copies a positive Bundle value.
     */
    private int maxWidth = -1;
    
    /** The image url used to download respective image file. */
    private String imageUrl;
    /**
     * Colour string for Color.parseColor; when set and the book icon is off, the placeholder is a
     * solid tile of this colour.
     */
    private String bgColor;
    /**
     * Appended after the encoded URL in cache file names, so a different checksum makes a
     * different cache entry for the same URL.
     */
    private String checkSum = "";

    /**
     * Sets the image.
     * 
     * @param imageUrl
     *            the image url
     * @param loadfromSDCard
     *            the check to denote whether image will be loaded from sdcard or not
     */
    public void setImageDetails(String imageUrl, Boolean loadfromSDCard, Bundle options) {

        // The whole load runs synchronously on the calling thread, including any network download.
        init(imageUrl, loadfromSDCard, options);
    }

    /**
     * Initialize image url,defaultIS bookIcon,force size.
     * 
     * @param imageUrl
     *            the image url
     * @param loadfromSDCard
     *            the load from sd card
     */
    private void init(String imageUrl, Boolean loadfromSDCard, Bundle options) {

        this.imageUrl = imageUrl;
        this.bmpLoadedImage = null;
        this.bgColor = null;
        this.forceInSampleSize = 0;
        // With no Bundle, sampling stays disabled; with a Bundle lacking the key, getBoolean makes
        // it false.
        this.disableInSampleSize = true;
        this.maxWidth = -1;
        this.defaultNull = false;
        this.checkSum = "";
        if (options != null) {
            this.bgColor = options.getString(IMG_COLOR_KEY);
            this.forceInSampleSize = options.getInt(IMG_FORCEINSAMPLE_SIZE_KEY);
            this.disableInSampleSize = options.getBoolean(IMG_DISABLE_SAMPLE_SIZE_KEY);
            // defaultIsBookIcon is not reset above, so with null options it keeps the value set by
            // an earlier call.
            this.defaultIsBookIcon = options.getBoolean(IMG_DEFAULT_IS_BOOK_ICON);
            this.checkSum = options.getString(IMG_CHECKSUM);

            if (options.getInt(IMG_MAXWIDTH) > 0) {
                this.maxWidth = options.getInt(IMG_MAXWIDTH);
            }
            this.defaultNull = options.getBoolean(IMG_DEFAULT_NULL);
        }
        Utils.Logd(TAG, "image url:" + imageUrl);
        if (!loadfromSDCard) {
            // Only the cache-hit test decides the path: a hit rewrites imageUrl to the cache file
            // path and decodes it as a local file, and a miss downloads it.
            if (isImageCached(imageUrl, checkSum)) {
                this.imageUrl = getCachedUrlIfExists(imageUrl, checkSum);
                loadImagefromSDCard();
            } else {
                loadImage();
            }
        } else {
            loadImagefromSDCard();
        }
    }

    /**
     * Decodes a local file with the options left by the last init and returns it without storing
     * it in bmpLoadedImage.
     */
    public Bitmap setBGImage(String imageUrl) {

        return loadBGImagefromSDCard(imageUrl);

    }

    /**
     * Returns the image file. If a variant with the current image suffix exists it is used, otherwise the given path.
     */
    private File getImageFile(String imageURL) {
        File fileImage = null;
        if (imageURL == null) {
            fileImage = null;
        } else if (PapyrusConst.CURR_IMAGE_SUFFIX != null && !PapyrusConst.CURR_IMAGE_SUFFIX.equals("")) {
            String thumpil = "";
            String imgExtension = "";
            String mainPath = "";
            String fileName = imageURL.substring(imageURL.lastIndexOf("/") + 1);
            if (fileName != null && !fileName.equals("") && fileName.contains(".")) {
                // The split is at the first dot, so "a.b.png" becomes "a" plus the suffix plus
                // ".b.png".
                thumpil = fileName.substring(0, fileName.indexOf("."));
                imgExtension = fileName.substring(fileName.indexOf("."));
                mainPath = imageURL.substring(0, imageURL.lastIndexOf("/") + 1);
                fileImage = new File(mainPath + thumpil + PapyrusConst.CURR_IMAGE_SUFFIX + imgExtension);
                if (fileImage.exists()) {
                    Utils.Logd(TAG, "after getting original image :" + fileImage.getAbsolutePath());
                } else {
                    fileImage = new File(imageURL);
                }
            } else {
                fileImage = new File(imageURL);
            }

        } else {
            fileImage = new File(imageURL);
        }
        return fileImage;
    }

    private Bitmap loadBGImagefromSDCard(String theImgURL) {
        File fileImage = null;
        Bitmap theBitmapImage = null;
        Log.v("MEMORY", "url : " + theImgURL);

        // A null path gives a placeholder; a missing file or failed decode also ends in a
        // placeholder below.
        fileImage = getImageFile(theImgURL);
        if (fileImage == null) {
            theBitmapImage = getDefaultBitmap();
        } else {
            if (fileImage.exists() && fileImage.isFile()) {
                String lstrImageUrl = fileImage.getAbsolutePath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTempStorage = new byte[16 * 1024];
                options.inJustDecodeBounds = true;
                Utils.Logd(" heap size :" + Utils.HEAP_SIZE, "logimg");
                Utils.Logd(TAG, "final image url :" + lstrImageUrl);
                // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
                BitmapFactory.decodeFile(lstrImageUrl, options);
                if (maxWidth > 0) {
                    if (options.outWidth >= maxWidth) {
                        // Integer division happens before floor, so a 1000-pixel-wide image with
                        // maxWidth 300 gives 1000/300 = 3, times 2 = 6.
                        options.inSampleSize = (int) (Math.floor((options.outWidth / maxWidth)) * 2);
                        Utils.Logd(TAG, "in sample size " + options.inSampleSize);
                    }
                }
                // The order is width-based value, then disable to 0, then force; so a forced size
                // wins over both.
                if (disableInSampleSize) {
                    options.inSampleSize = 0;
                }
                if (forceInSampleSize > 0) {
                    Utils.Logd(TAG, "doing force in sample size :" + forceInSampleSize);
                    options.inSampleSize = forceInSampleSize;
                }
                options.inScaled = false;
                options.inJustDecodeBounds = false;
                options.inDither = true;
                try {
                    // check 0 with inSampleSize 0 keeps whatever sample size was set on options
                    // above.
                    theBitmapImage = decodeSampledBitmapFromResource(0, lstrImageUrl, options, null, 0);
                    if (theBitmapImage != null) {
                        Log.v("MEMORY", "image from SD Card --> " + theBitmapImage.getWidth() + "x"
                            + theBitmapImage.getHeight());
                    } else {
                        Log.v("MEMORY", "url --> " + lstrImageUrl);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (theBitmapImage == null) {
                theBitmapImage = getDefaultBitmap();
            }
        }

        return theBitmapImage;
    }

    /**
     * Same decoding steps as loadBGImagefromSDCard but stores the result in bmpLoadedImage.
     */
    private void loadImagefromSDCard() {

        File fileImage;
        try {
            fileImage = getImageFile(imageUrl);
            if (fileImage == null) {
                bmpLoadedImage = getDefaultBitmap();
            } else {
                if (fileImage.exists() && fileImage.isFile()) {
                    // imageUrl is replaced by the resolved absolute path, which may be the
                    // suffixed variant.
                    imageUrl = fileImage.getAbsolutePath();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inTempStorage = new byte[16 * 1024];
                    options.inJustDecodeBounds = true;
                    Utils.Logd(" heap size :" + Utils.HEAP_SIZE, "logimg");
                    Utils.Logd(TAG, "final image url :" + imageUrl);
                    BitmapFactory.decodeFile(imageUrl, options);
                    if (maxWidth > 0) {
                        if (options.outWidth >= maxWidth) {
                            options.inSampleSize = (int) (Math.floor((options.outWidth / maxWidth)) * 2);
                            Utils.Logd(TAG, "in sample size " + options.inSampleSize);
                        }
                    }
                    if (disableInSampleSize != null && disableInSampleSize) {
                        options.inSampleSize = 0;
                    }
                    if (forceInSampleSize > 0) {
                        Utils.Logd(TAG, "doing force in sample size :" + forceInSampleSize);
                        options.inSampleSize = forceInSampleSize;
                    }
                    options.inScaled = false;
                    options.inJustDecodeBounds = false;
                    options.inDither = true;

                    bmpLoadedImage = decodeSampledBitmapFromResource(0, imageUrl, options, null, 0);
                    if (bmpLoadedImage != null) {
                        Log.v("MEMORY", "image from SD Card --> " + bmpLoadedImage.getWidth() + "x"
                            + bmpLoadedImage.getHeight());
                    } else {
                        Log.v("MEMORY", "imageUrl --> " + imageUrl);
                    }
                }
                if (bmpLoadedImage == null) {
                    bmpLoadedImage = getDefaultBitmap();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Gets the default bitmap.
     * 
     * @return the default bitmap
     */
    private Bitmap getDefaultBitmap() {
        Bitmap bitmapOrg = null;
        if (!defaultNull) {

            Log.v("RECYCLE", "RECYCLE 1 start");

            Bitmap bitmapAux2 = null;
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inTempStorage = new byte[16 * 1024];
            if (defaultIsBookIcon) {
                bitmapAux2 = ((BitmapDrawable) PapyrusConst.DEFAULT_BOOKICON).getBitmap();
            } else if (bgColor == null) {
                InputStream assetIn = null;
                try {
                    assetIn = PapyrusConst.assetManager.open("defaultimg.png");
                    // Type 2 reads the whole asset stream into memory before decoding.
                    bitmapAux2 = decodeSampledBitmapFromResource(2, null, options, assetIn, 0);
                    if (bitmapAux2 != null) {
                        Log.v("MEMORY", "getDefaultBitmap() --> " + bitmapAux2.getWidth() + "x" + bitmapAux2.getHeight());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (assetIn != null) {
                        try {
                            assetIn.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // A 50 by 60 tile; Color.parseColor throws IllegalArgumentException on an
                // unparseable bgColor.
                bitmapAux2 = Bitmap.createBitmap(50, 60, Bitmap.Config.ARGB_8888);

                Log.v("RECYCLE", "RECYCLE 1 end");

                if (!bitmapAux2.isRecycled()) {

                    Canvas canvas = new Canvas(bitmapAux2);
                    Rect dst = new Rect(0, 0, bitmapAux2.getWidth(), bitmapAux2.getHeight());
                    RectF rect = new RectF(dst);
                    Paint mPaint = new Paint();
                    mPaint.setColor(Color.parseColor(this.bgColor));
                    canvas.drawRect(dst, mPaint);
                }
            }
            Utils.Logd(TAG, "getting default imageUrl:" + this.imageUrl);
            // Copies the chosen bitmap at its own size with filtering.
            bitmapOrg = Bitmap.createScaledBitmap(bitmapAux2, bitmapAux2.getWidth(), bitmapAux2.getHeight(), true);
        }
        return bitmapOrg;
    }

    /**
     * Calculates a power-of-two sample size for the requested width and height.
     */
    public static int calculateInSampleSize(int reqWidth, int reqHeight) {
        // Raw height and width of image
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The dimensions read below come from this new Options object, which no decode call fills.
        options.inJustDecodeBounds = true;
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize > reqHeight
                && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * check selects the source: 0 decodes the file at imageUrl, 2 decodes the bytes read from in,
     * and any other value decodes the bundled default asset. The options object is changed in
     * place, so a caller's Options keeps the final sample size.
     */
    public static Bitmap decodeSampledBitmapFromResource(int check, String imageUrl, BitmapFactory.Options options,
            InputStream in, int inSampleSize) throws IOException {

        BitmapFactory.Options innerOptions = options == null ? new BitmapFactory.Options() : options;

        Bitmap bitmap = null;
        switch (check) {
        case 0:
            // The first pass only measures. Then a positive inSampleSize argument replaces any
            // value already set on the options. Values of 1 or less decode at full
            // size.
            innerOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageUrl, innerOptions);
            if (inSampleSize > 0) {
                innerOptions.inSampleSize = inSampleSize;
            }
            innerOptions.inJustDecodeBounds = false;
            try {
                bitmap = BitmapFactory.decodeFile(imageUrl, innerOptions);
            } catch (OutOfMemoryError e) {
                // Each out-of-memory retry raises the sample size by 10, e.g. 6 becomes 16, and
                // passes it as the new explicit size.
                innerOptions.inSampleSize += 10;
                bitmap = decodeSampledBitmapFromResource(0, imageUrl, innerOptions, null, innerOptions.inSampleSize);
            }
            break;
        case 2:
            // The stream is fully consumed here and is not closed; callers close it.
            bitmap = decodeByteArraySafely(readStreamBytes(in), innerOptions);
            break;
        default:
            InputStream assetIn = PapyrusConst.assetManager.open("defaultimg.png");
            try {
                bitmap = BitmapFactory.decodeStream(assetIn, null, innerOptions);
            } finally {
                assetIn.close();
            }
            break;
        }
        return bitmap;
    }

    private static byte[] readStreamBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        // Copies in 16 KB chunks until read returns -1 at end of stream.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Retries after out of memory with the sample size raised by 10 each time, reusing the same
     * byte array.
     */
    private static Bitmap decodeByteArraySafely(byte[] data, BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            options.inSampleSize += 10;
            return decodeByteArraySafely(data, options);
        }
    }

    /**
     * Decodes a resource; on out of memory it requests garbage collection and retries with the
     * sample size raised by 1.
     */
    private Bitmap getBitmapSafely(Resources res, int id, int sampleSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        opts.inSampleSize = sampleSize;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(res, id, opts);
        } catch (OutOfMemoryError oom) {
            Log.w("ImageView", "OOM with sampleSize " + sampleSize, oom);
            System.gc();
            bitmap = getBitmapSafely(res, id, sampleSize + 1);
        }
        return bitmap;
    }

    /**
     * Loads image.
     */
    private void loadImage() {
        InputStream is = null;
        try {
            // A blank URL skips the network and gives the placeholder; a null URL throws here and
            // is caught below with the same result.
            if (!imageUrl.trim().equals("")) {
                URL mUrl;
                mUrl = new URL(imageUrl);
                HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
                // Connect and read each time out after 30 seconds, and redirects are followed.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setUseCaches(true);
                conn.setInstanceFollowRedirects(true);

                is = conn.getInputStream();
                Log.v("imageUrl" + imageUrl, "logg7");
                // Null options make the decoder start from a fresh Options with default sampling.
                bmpLoadedImage = decodeSampledBitmapFromResource(2, null, null, is, 0);
                if (bmpLoadedImage != null) {
                    Log.v("MEMORY",
                        "loadImage() --> " + bmpLoadedImage.getWidth() + "x" + bmpLoadedImage.getHeight());
                } else {
                    Log.v("MEMORY", "HttpURLConnection  imageUrl --> " + imageUrl);
                }
                // The download is stored under the cache name that isImageCached checks, so the
                // next init with the same URL and checksum reads it from disk.
                cacheImage(bmpLoadedImage, imageUrl, checkSum);

            } else {
                bmpLoadedImage = getDefaultBitmap();
            }
        } catch (Exception ex) {
            bmpLoadedImage = getDefaultBitmap();
            ex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }

        }
        if (bmpLoadedImage == null) {
            bmpLoadedImage = getDefaultBitmap();
        }
    }

    /**
     * Writes the bitmap as PNG to a sibling file ending in _temp and then renames it to the final
     * cache name, so readers checking the final name never see a partial file.
     */
    public static void cacheImage(Bitmap bmp, String acampImgURL, String checkSum) {
        FileOutputStream fos = null;
        ByteArrayOutputStream baos = null;
        File tempImageUrl = null;
        try {

            File currImageUrl =
                new File(PapyrusConst.CACHE_IMAGE_DIR + File.separator + URLEncoder.encode(acampImgURL, "UTF-8")
                    + checkSum + ".png");
            if (currImageUrl != null) {
                String lstrTempPath = currImageUrl.getAbsolutePath() + "_temp";
                tempImageUrl = new File(lstrTempPath);
                // An existing temp file makes this call skip writing entirely.
                if (!tempImageUrl.exists()) {
                    baos = new ByteArrayOutputStream();
                    // Quality 100 is passed, but PNG compression is lossless, so it does not
                    // change the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    byte[] imageSrc = baos.toByteArray();

                    tempImageUrl.createNewFile();
                    fos = new FileOutputStream(tempImageUrl);
                    fos.write(imageSrc);

                    tempImageUrl.renameTo(currImageUrl);

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            // On failure the temp file is removed so that a later call can write again.
            if (tempImageUrl != null) {
                tempImageUrl.delete();
            }

        } finally {
            try {
                if (fos != null) {
                    // The streams are flushed and closed only here, after the rename above.
                    fos.flush();
                    fos.close();
                }
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Uses the same name formula as cacheImage, so both must change together.
     */
    public static boolean isImageCached(String aImgUrl, String checkSum) {
        boolean isCached = false;
        if (aImgUrl != null) {
            try {
                isCached =
                    (new File(PapyrusConst.CACHE_IMAGE_DIR + File.separator + URLEncoder.encode(aImgUrl, "UTF-8")
                        + checkSum + ".png")).exists();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return isCached;
    }

    /**
     * Same name formula as isImageCached, but under APP_BASE_PATH instead of the cache directory.
     */
    public static boolean isImageCachedInBaseFolder(String aImgUrl, String checkSum) {
        boolean isCached = false;
        if (aImgUrl != null) {
            try {
                isCached =
                    (new File(PapyrusConst.APP_BASE_PATH + File.separator + URLEncoder.encode(aImgUrl, "UTF-8")
                        + checkSum + ".png")).exists();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return isCached;
    }


    /*
     * Returns the cached path if it exists, otherwise the given url.
     */
    public static String getCachedUrlIfExists(String aImgUrl, String checkSum) {
        String result = null;
        try {
            result =
                PapyrusConst.CACHE_IMAGE_DIR + File.separator + URLEncoder.encode(aImgUrl, "UTF-8") + checkSum
                    + ".png";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // When the cache file is absent, the original URL is returned unchanged, so callers can
        // pass the result straight to a loader.
        if (!(new File(result)).exists()) {
            result = aImgUrl;
        }
        return result;
    }

    /*
     * Returns the path in the base folder if it exists, otherwise the given url.
     */
    public static String getCachedUrlIfExistsFromBase(String aImgUrl, String checkSum) {
        String result = null;
        try {
            result =
                PapyrusConst.APP_BASE_PATH + File.separator + URLEncoder.encode(aImgUrl, "UTF-8") + checkSum + ".png";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Falls back to the given URL when the base-folder file is absent.
        if (!(new File(result)).exists()) {
            result = aImgUrl;
        }
        return result;
    }
    /**
     * Gets the bitmap image.
     * 
     * @return the bitmap image
     */
    public Bitmap getBitmapImage() {
        // Null before any load, or when defaultNull is set and loading failed.
        return bmpLoadedImage;
    }

}
