/*
 * Shows one locally stored image full screen in a pinch-zoom view. onCreate builds the view and
 * passes the "url" extra to configUI, which loads the file at its SD card path through a shared
 * ImageLoader, capped at the screen height as its maximum width. Every sensor orientation is
 * allowed once an image loads. A configuration change resets the same bitmap to fit the new shape,
 * and onDestroy recycles it and unbinds the view's drawables.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import net.dravafen.papertrell.baselibrary.ImageLoader;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.BitmapUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

public class ZoomActivity extends Activity {

    private ImageViewTouch imgView;
    private Bitmap bmp;

    /**
     * Static, so one loader is created on first use and reused by every later zoom screen.
     */
    private static ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayUtils.setScreenConfiguration(this);

        imgView = new ImageViewTouch(getApplicationContext(), null);
        setContentView(imgView);
        String imageUrl = getIntent().getExtras().getString("url");
        Utils.Logd("imageUrl" + imageUrl, "logd");
        configUI(imageUrl);

    }

    private void configUI(String imageUrl) {
        if (imageLoader == null) {
            imageLoader = new ImageLoader();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("maxWidth", PapyrusConst.SCREEN_HEIGHT);

        imageLoader.setImageDetails(FileUtils.getSDCardPathOf(imageUrl), true, bundle);
        bmp = imageLoader.getBitmapImage();
        if (bmp != null && !bmp.isRecycled()) {
            imgView.setImageBitmapReset(bmp, 0, true);
            // Rotation is unlocked only when a usable bitmap was loaded; otherwise the view stays
            // empty in the configured orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resetting with the same bitmap refits it to the rotated view instead of keeping the old
        // zoom.
        if (bmp != null && !bmp.isRecycled()) {
            imgView.setImageBitmapReset(bmp, 0, true);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (bmp != null) {
            bmp.recycle();
        }
        // The field is cleared even when no bitmap was loaded, before the view's drawables are
        // unbound and a collection is requested.
        bmp = null;
        BitmapUtils.unbindDrawables(imgView);
        System.gc();

    }

}
