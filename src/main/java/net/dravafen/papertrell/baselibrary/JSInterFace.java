package net.dravafen.papertrell.baselibrary;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The Class JSInterFace.
 */
public class JSInterFace {

    /** The wv. */
    private WebView wv;

    /**
     * Instantiates a new jS inter face.
     * 
     * @param wv
     *            the wv
     */
    public JSInterFace(WebView wv) {

        this.wv = wv;

    }

    /**
     * Gets the valuess.
     * 
     * @return the valuess
     */
    @JavascriptInterface
    public String getValuess() {

        // loadUrl returns nothing from the page, so the string below is fixed, not the script's
        // result.
        // The bridge runs on its own thread; the web view takes calls on the UI thread only.
        wv.post(new Runnable() {
            public void run() {
                wv.loadUrl("javascript:getValuess('test','1234')");
            }
        });
        return "take it";

    }
}
