/*
 * Handles navigation and resource requests for the app's WebViews, turning custom links into
 * native actions. Each link enters through shouldOverrideUrlLoading, which first offers it to the
 * page's WebClientListener and otherwise hands it to processUrl. That method dispatches by scheme,
 * and papertrell-style schemes go on to processNavigationUrl, which dispatches by host to activity
 * launches, component navigation, bookmarks, tracking and sharing. After each page load, injected
 * JavaScript rewrites audio and video clicks into file URLs carrying a query action that
 * processFileScheme later acts on. The Context, the latest client, the audio player and the cached
 * intents are static, so every instance shares them and the context set last is the one that
 * starts activities.
 */
package net.dravafen.papertrell.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import net.dravafen.papertrell.analytics.EventTrackingProcessor;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.EncryptDecryptUtils;
import net.dravafen.papertrell.baselibrary.ImageLoader;
import net.dravafen.papertrell.baselibrary.JSInterFace;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PAudioPlayer;

@SuppressLint("InlinedApi")
public class CustomWebClient extends WebViewClient {

    /**
     * Shared by every instance and by the static helpers, and replaced by each constructor, by
     * setContext and by processUrl, so activity launches use whichever context was set last.
     */
    private static Context mContext = null;
    private static final String stop_audio = "stopAudio";
    private static final String play_audio = "playAudio";
    private static final String play_video = "playVideo";
    private static final String pause_audio = "pauseAudio";
    private static final String APP_STORE_KEY = "AppStore";
    /**
     * None of the methods here create this player; they only pause, stop, reset, release or clear
     * the shared one.
     */
    private static MediaPlayer mAudioPlayer = null;
    /**
     * Created lazily on the first GPS request and then reused.
     */
    private static GPSTracker gpsTracker;
    private ProgressDialog pd = null;

    /**
     * These intents are built once and reused; each call overwrites their data URI before starting
     * them.
     */
    private static Intent skype_intent = null;
    private static Intent goToMarket = null;
    private static Intent call_intent = null;
    public static final String CLICK_TARGET_QUIZ = "quiz";

    /**
     * Null for clients built by getInstance; with no listener, URL handling falls back to
     * app-level defaults such as PapyrusConst.APP_NAME and a null WebView.
     */
    private WebClientListener clientListener = null;
    /**
     * Default context key for bookmark checks and mblurb links; null for clients from getInstance.
     */
    private String instanceID;

    /**
     * singleton object of CustomWebClient class
     */
    private static CustomWebClient customClient = null;

    /**
     * Registers this client as the latest instance before anything else, then extends the
     * WebView's user agent and, when isJsEnabled is set, exposes a JSInterFace object to page
     * scripts under the name "JSInterFace". With a null listener the first getWebView call throws
     * inside the try, so the WebView steps are skipped but the context and fields are still set.
     */
    public CustomWebClient(Context context, boolean isJsEnabled,
            String instanceID, WebClientListener clientListener) {

        customClient = this;
        try {
            if (clientListener.getWebView() != null) {
                // With store name S the agent "UA" becomes "UA AppStore/S"; each construction
                // appends again, so two clients built for one WebView leave the suffix twice.
                clientListener.getWebView().getSettings().setUserAgentString(
                        clientListener.getWebView().getSettings()
                                .getUserAgentString()
                                + " "
                                + CustomWebClient.APP_STORE_KEY
                                + "/"
                                + PapyrusBaseLibraryActivity
                                        .getAppStoreName(context));
                if (isJsEnabled)
                    clientListener.getWebView().addJavascriptInterface(new JSInterFace(clientListener.getWebView()), "JSInterFace");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after the try, so a failure in the WebView setup never leaves the static context
        // unset.
        mContext = context;
        this.clientListener = clientListener;
        this.instanceID = instanceID;
    }

    /**
     * Lets callers replace the shared context without building a client; getInstance later passes
     * this context to the clients it creates.
     */
    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * this event will be called only audio complete event. once the audio is
     * completed playing we have to stop and move clear the audio
     */
    private static MediaPlayer.OnCompletionListener onAudioCompleteListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Acts on the shared field rather than the mp argument; if the field is already null,
            // the resulting exception is printed and ignored.
            try {
                mAudioPlayer.stop();
                mAudioPlayer.reset();
                mAudioPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Only logs the description; the error page itself is left to the default handling.
        Utils.Logd("error webview", "error webview : " + description);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    @SuppressLint("NewApi")
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Active only for encrypted EPUB reading; otherwise every request goes straight to the
        // default handling.
        if (BookShelfTheme.ENABLE_ENCRYPTION && PapyrusConst.IS_EPUB_BOOK) {

            // Only URLs under the app's internal files directory are candidates for decryption.
            String baseFolder = mContext.getFilesDir().getAbsolutePath();

            EncryptDecryptUtils edutil = new EncryptDecryptUtils(mContext);

            if (url != null) {

                // only non-html resources inside the book folder are decrypted
                if ((!(url.contains(".htm") || url.contains(".xht")
                        || url.contains(".jht") || url.contains(".stm") || url
                        .contains(".shtm")))
                        && (url.contains(baseFolder))) {

                    // The replace swaps the prefix filesDir/<book id> for
                    // PAPYRUS_BASE_DIRECTORY/<book id>, so ".../files/B1/img/a.png" is looked up
                    // as PAPYRUS_BASE_DIRECTORY + "/B1/img/a.png". The html exclusion above is a
                    // substring test, so ".html" and ".xhtml" pages are left alone as well.
                    String replaceWith = mContext.getFilesDir() + "/"
                            + PapyrusConst.CURRENT_BOOK_ID;

                    String replaceWhat = PapyrusConst.PAPYRUS_BASE_DIRECTORY
                            + "/" + PapyrusConst.CURRENT_BOOK_ID;

                    String newUrl = url.replace(replaceWith, replaceWhat);

                    WebResourceResponse webResponse = edutil
                            .returnWebResponse(newUrl);

                    // A null response sends the rewritten URL, not the original one, to the
                    // default handling.
                    if (webResponse != null) {
                        return webResponse;
                    } else {
                        return super.shouldInterceptRequest(view, newUrl);
                    }

                }

            }
        }
        return super.shouldInterceptRequest(view, url);
    }

    /**
     * Returning true tells the WebView not to load the URL itself. The listener gets first
     * refusal; if it declines, the link is marked in PapyrusConst.IS_INTERNAL_LINK, which
     * gotToShelf later reads when opening the all-titles page.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        boolean isOverriden = false;

        if (clientListener != null
                && clientListener.onCustomOverrideUrl(view, url)) {
            isOverriden = true;
        } else {
            PapyrusConst.IS_INTERNAL_LINK = true;
            isOverriden = processUrl(mContext, url, instanceID);
        }
        return isOverriden;
    }

    /**
     * Returns false only when the URL cannot be parsed, which lets the WebView load it normally;
     * every parsed URL, including ones with an unknown or missing scheme, counts as handled and is
     * not loaded by the WebView. A null URL throws at the replace call and so also returns false.
     */
    public boolean processUrl(Context context, String url, String instanceID) {

        boolean isProcessed = true;
        String scheme = null;
        String host = null;
        URI mUri = null;
        Utils.Logd("url processUrl", "url processUrl" + url);
        try {

            if (url != null && url.toLowerCase().startsWith("www."))
                url = "http://" + url;

            url = url.replace("|", "%7C");

            mUri = URI.create(url);

        } catch (IllegalArgumentException e) {

            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Stored before dispatch so every static helper below starts activities with this caller's
        // context.
        mContext = context;
        scheme = mUri.getScheme();
        host = mUri.getHost();

        Utils.Logd("scheme ", "scheme " + scheme + ": host :" + host + "::url :"
                + url);

        if (scheme != null) {
            // Accepts the bare papertrell scheme and variants suffixed with the current book,
            // current shelf or default shelf id with hyphens removed; for id "AB-12-CD" the scheme
            // "papertrellAB12CD" matches, in any letter case.
            if (scheme.equalsIgnoreCase("papertrell")) {
                isProcessed = processNavigationUrl(context, url, host, mUri,
                        instanceID);
            } else if (scheme.equalsIgnoreCase("papertrell"
                    + getIdWithoutHyphen(PapyrusConst.CURRENT_BOOK_ID))) {
                isProcessed = processNavigationUrl(context, url, host, mUri,
                        instanceID);
            } else if (scheme.equalsIgnoreCase("papertrell"
                    + getIdWithoutHyphen(PapyrusConst.BOOK_SHELF_ID))) {
                isProcessed = processNavigationUrl(context, url, host, mUri,
                        instanceID);
            } else if (scheme.equalsIgnoreCase("papertrell"
                    + getIdWithoutHyphen(BookShelfTheme.DEFAULT_BOOKSHELF_ID))) {
                isProcessed = processNavigationUrl(context, url, host, mUri,
                        instanceID);

            } else if (scheme.equalsIgnoreCase("http")
                    || scheme.equalsIgnoreCase("https")) {
                if (url.endsWith(".mp4"))
                    startVideoPlayer(url);
                else
                    startExternalBrowser(url);
            } else if (scheme.equalsIgnoreCase("file")) {
                // Only file URLs for which this returns false fall through to the WebView's own
                // loading.
                isProcessed = processFileScheme(mUri);
            } else if (scheme.equalsIgnoreCase("mailto")) {
                processMailTo(url);
            } else if (scheme.equalsIgnoreCase("skype")) {
                openSkype(mUri);
            } else if (scheme.equalsIgnoreCase("tel")) {
                startCalling(mUri);
            }
        }

        return isProcessed;
    }

    /**
     * Runs only when the link has an action name and a context key was supplied; a "contextkey"
     * query value then replaces that key. The context name comes from the listener, or
     * PapyrusConst.APP_NAME without one, and becomes "" if still null, so the handler always
     * receives a non-null name.
     */
    private void processMblurbUrl(String mblurInternalLinkActionName,
            HashMap<String, Object> mapQuery, String instanceID) {
        // when no action name and context is null, MblurbInternalLinkHandler
        // will not process the link.
        if (mblurInternalLinkActionName != null && instanceID != null) {

            // Process the url with the values from below values
            if (mapQuery != null && mapQuery.containsKey("contextkey")) {
                instanceID = (String) mapQuery
                        .get("contextkey");
            }

            String contextName = null;
            if (clientListener == null) {
                contextName = PapyrusConst.APP_NAME;
            } else {
                contextName = clientListener.getContextName();
            }

            if (contextName == null) {
                contextName = "";
            }

            WebView webview = null;

            if (clientListener != null) {
                webview = clientListener.getWebView();
            }

            MblurbInternalLinkHandler.getInstance()
                    .processMblurbInternalLink(mContext, webview,
                            mblurInternalLinkActionName, mapQuery,
                            instanceID, contextName);
        }
    }

    /**
     * Creates the tracker once with the first context supplied and reuses it for later requests,
     * even after the shared context changes.
     */
    private static void getGPSCoordinates(Context mContext, String callback) {

        if (gpsTracker == null) {
            gpsTracker = new GPSTracker(mContext);
        }

        gpsTracker.getLatitude();
        gpsTracker.getLongitude();
    }

    /**
     * Passes the full URL, not only its query, together with the listener's WebView or null.
     */
    private void processGlobalVariables(String url) {
        WebView webView = null;
        if (clientListener != null) {
            webView = clientListener.getWebView();
        }

        new GlobalVariableProcessor(webView,
                                    mContext,
                                    url).process();
    }

    private void processTrackingEvents(String url) {
        new EventTrackingProcessor(mContext,url).process();
    }

    /**
     * Nothing happens unless the query holds a "callback" key; the query here is the decoded form
     * from URI.getQuery.
     */
    private void processGpsCoordinates(URI mUri) {

        HashMap<String, Object> mapQuery = getQryMap(mUri.getQuery());

        if (mapQuery != null && mapQuery.containsKey("callback")) {

            String callback = null;
            callback = mapQuery.get("callback").toString();

            getGPSCoordinates(mContext, callback);
        }

    }

    /**
     * With a '?' in the URL the raw, still percent-encoded query is used, so getQryMap decodes it
     * exactly once; without one, getQuery returns null and goToComponent receives a null query.
     * The listener's internal link, or "" without a listener, decides there whether a link is
     * attached.
     */
    private void processNavigateToComponent(URI mUri, String path) {

        String internalLink = "";

        if (clientListener != null) {
            internalLink = clientListener.getInternalLink();
        }

        if (mUri.toString().contains("?")) {
            goToComponent(path, getQueryStringFromUri(mUri.toString()),
                    internalLink);
        } else {
            goToComponent(path, mUri.getQuery(), internalLink);
        }
    }

    /**
     * For path "/B1/I1" the book id is "B1"; the second segment is read, but only the id and the
     * full URL reach NavigateToBook.
     */
    private void processNavigateToBook(URI mUri, String url) {

        String arrBookDetails[] = getBookDetails(mUri.getPath());

        goToBook(arrBookDetails[0], arrBookDetails[1], url);
    }

    /**
     * Parameters come from the raw query, while the context key is looked up in the decoded query:
     * a "contextkey" value wins, then the listener's internal link, then "". The key goes into the
     * extras under "contextKey", next to the "hashMapExtra" map.
     */
    private void processExecuteInComponent(URI mUri, String path) {

        Bundle extras = getExtras(getQueryStringFromUri(mUri.toString()));

        HashMap<String, Object> mapKeyValPair = getQryMap(mUri.getQuery());

        String contextKey = "";

        if (mapKeyValPair != null && mapKeyValPair.containsKey("contextkey")) {
            contextKey = (String) mapKeyValPair
                    .get("contextkey");
        } else if (clientListener != null) {
            contextKey = clientListener.getInternalLink();
        }

        extras.putString("contextKey", contextKey);

        WebView webview = null;

        if (clientListener != null) {
            webview = clientListener.getWebView();
        }

        PapyrusBaseLibraryActivity.executeInComponent(mContext, path, extras,
                webview);
    }

    /**
     * The context key defaults to this client's instanceID, is overridden by a "contextkey" query
     * value, and is cut to its first two '|'-separated fields, so "a|b|c" becomes "a|b" while "a"
     * stays "a".
     */
    private void processIsBookmarked(URI mUri, String path) {

        Bundle extras = getExtras(mUri.getQuery());

        HashMap<String, Object> mapKeyValPair = getQryMap(mUri.getQuery());

        String contextKey = instanceID;

        if (mapKeyValPair != null) {
            if (mapKeyValPair.containsKey("contextkey")) {
                contextKey = (String) mapKeyValPair
                        .get("contextkey");
            }
        }

        String[] arrSplitValues = contextKey.split("\\|");
        if (arrSplitValues.length > 1) {
            contextKey = arrSplitValues[0] + "|" + arrSplitValues[1];
        }

        extras.putString("contextKey", contextKey);

        PapyrusBaseLibraryActivity.isBookmarked(mContext, path, extras,
                clientListener.getWebView());
    }

    /**
     * Only the "zoom" action does anything; it opens the image zoom activity with the decoded
     * query map as extras.
     */
    private void processOnClickLink(URI mUri, String path) {

        if (path != null && path.equalsIgnoreCase("zoom")) {
            startImageZoom(getExtras(mUri.getQuery()));
        }
    }

    /**
     * 
     * @param context
     * @param url
     * @param host
     * @param mUri
     * this method will parse the request url from HTML and will decide the action based 
     * host parameter in the url
     * 
     * @return
     * since we are always returning the @link true value we should have
     *         some error code for action does not support
     */
    public boolean processNavigationUrl(Context context, String url,
            String host, URI mUri, String instanceID) {

        boolean isProcessed = true;
        /*
         * This will parse the url and get the actual mbook path
         */

        String path = getPath(mUri.getPath());

        // Host names are compared in any letter case; an unknown or null host still returns true,
        // so the WebView drops the link.
        if (host != null) {
            /* start - paper trell navigation support */

            if (host.equalsIgnoreCase("navigatetocomponent")) {
                processNavigateToComponent(mUri, path);
            } else if (host.equalsIgnoreCase("navigatetobook")) {
                processNavigateToBook(mUri, url);
            } else if (host.equalsIgnoreCase("navigatetoshelf")) {

                // navigatetoshelf and skiptoshelf share the shelf logic and differ only in the
                // navigation type string passed to the target activity.
                gotToShelf(mUri, "navigatetoshelf");
            } else if (host.equalsIgnoreCase("skiptoshelf")) {
                gotToShelf(mUri, "skiptoshelf");
            } else if (host.equalsIgnoreCase("navigatetotitle")) {
                // url -
                // papertrell://NavigateToTitle/73524990-DE64-11E2-A28F-0800200C9A66
                processNavigateToBook(mUri, url);

            } else if (host.equalsIgnoreCase("onClick")) {
                processOnClickLink(mUri, path);
            } else if (host.equalsIgnoreCase("executeInComponent")) {
                processExecuteInComponent(mUri, path);
            } else if (host.equalsIgnoreCase("GlobalVariables")) {
                // GlobalVariables and globalfiles both go to GlobalVariableProcessor with the full
                // URL.
                processGlobalVariables(url);
            } else if (host.equalsIgnoreCase("getCurrentGPSCoordinates")) {
                processGpsCoordinates(mUri);
            } else if (host.equalsIgnoreCase("mblurb")) {
                // The mblurb action name is the first path segment.
                HashMap<String, Object> mapQuery = getQryMap(mUri.getQuery());
                processMblurbUrl(path, mapQuery, instanceID);
            } else if (host.equalsIgnoreCase("isBookmarked")) {
                processIsBookmarked(mUri, path);
            } else if (host.equalsIgnoreCase("globalfiles")) {
                processGlobalVariables(url);
            } else if (host.equalsIgnoreCase("trackevent")) {
                processTrackingEvents(url);
            }

            /* end - paper trell navigation support */
        }

        return isProcessed;
    }

    /**
     * Path segments select the target page: splitting "/alltitles/fiction" gives ["", "alltitles",
     * "fiction"], so index 1 is the page and index 2 an optional argument. Fewer than two entries,
     * as for an empty path, mean no page, and unknown page names are ignored.
     */
    private void gotToShelf(URI mUri, String navigation_type) {

        String arrPageDetails[] = getPagename(mUri);

        if (arrPageDetails.length < 2) {
            return;
        }

        String pageName = arrPageDetails[1];

        if (pageName.equalsIgnoreCase("home")) {

            gotoStore();

        } else if (pageName.equalsIgnoreCase("alltitles")) {

            // The flag set by shouldOverrideUrlLoading is consumed once here and turned into
            // IS_FOR_ALL_TITLES for the all-titles screen.
            if (PapyrusConst.IS_INTERNAL_LINK) {
                PapyrusConst.IS_INTERNAL_LINK = false;
                PapyrusConst.IS_FOR_ALL_TITLES = true;
            }

            String filterTag = "";

            if (arrPageDetails.length > 2) {
                filterTag = arrPageDetails[2];
            }

            gotoAlltitles(filterTag, navigation_type);
        } else if (pageName.equalsIgnoreCase("library")) {

            gotoLibrary(navigation_type);

        } else if (pageName.equalsIgnoreCase("titledescription")
                && arrPageDetails.length > 2) {

            // The id from the path goes through both ISBN helpers, in this order, before the
            // detail screen opens.
            String titleId = arrPageDetails[2];
            titleId = Utils.getBookIDWithISBN(titleId);
            titleId = Utils.getISBNBookId(titleId);
            gotoTitleDescription(titleId, navigation_type, "");

        } else if (pageName.equalsIgnoreCase(PapyrusConst.SEARCH)) {

            gotoSearch(navigation_type);

        } else if (pageName.equalsIgnoreCase("samplemoreoptions")) {
            // The theme toggle value "details" opens the current book's detail screen; any other
            // value starts the native share sheet instead.
            if (BookShelfTheme.SAMPLE_MORE_OPTION_TOGGLE
                    .equalsIgnoreCase("details")) {
                gotoTitleDescription(PapyrusConst.CURRENT_BOOK_ID,
                        navigation_type, "");
            } else {
                startNativeShare();
            }
        }

    }

    /**
     * Target activities in these helpers are named by fully-qualified strings rather than class
     * references, so the strings must match the real class names.
     */
    private void gotoStore() {

        Bundle extras = new Bundle();
        extras.putString("home", "home");

        PapyrusBaseLibraryActivity
                .startActivityWithClassName(mContext,
                        "net.dravafen.papertrell.bookshelf.BookStoreActivity", extras);

    }

    private void gotoAlltitles(String filterTag, String isSkipToShelf) {

        Bundle extras = new Bundle();

        extras.putString(PapyrusConst.NAVIGATION_TYPE, isSkipToShelf);

        extras.putString("tagKey", filterTag);

        extras.putString("activityType", "alltitles");

        // Offline, the all-titles request opens the library activity, still with activityType
        // "alltitles" in the extras.
        if (BookShelfTheme.IS_ONLINE) {
            PapyrusBaseLibraryActivity.startActivityWithClassName(mContext,
                    "net.dravafen.papertrell.bookshelf.AllTitlesActivity", extras);
        } else {
            PapyrusBaseLibraryActivity.startActivityWithClassName(mContext,
                    "net.dravafen.papertrell.bookshelf.LibraryActivity", extras);
        }
    }

    private void gotoLibrary(String navigation_Type) {

        Bundle extras = new Bundle();

        extras.putString(PapyrusConst.NAVIGATION_TYPE, navigation_Type);

        extras.putString("activityType", "library");

        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext,
                "net.dravafen.papertrell.bookshelf.LibraryActivity", extras);
    }

    /**
     * Opens the detail screen for bookID, with the navigation type under
     * PapyrusConst.NAVIGATION_TYPE and Url under "REDIRECTURL"; the callers here always pass ""
     * for Url. The "CLEAR_ABOVE_ACTIVTY" key is matched by its exact spelling.
     */
    public void gotoTitleDescription(String bookID, String continueReading,
            String Url) {

        Bundle extras = new Bundle();

        extras.putString(PapyrusConst.NAVIGATION_TYPE, continueReading);

        extras.putString("bookToDisplay", bookID);

        extras.putString("titledescription", "titledescription");

        extras.putString("REDIRECTURL", Url);

        extras.putBoolean("CLEAR_ABOVE_ACTIVTY", true);

        PapyrusBaseLibraryActivity
                .startActivityWithClassName(
                        mContext,
                        "net.dravafen.papertrell.bookshelf.BookDetailActivity",
                        extras);
    }

    private void gotoSearch(String navigationType) {

        Bundle extras = new Bundle();

        extras.putString(PapyrusConst.NAVIGATION_TYPE, navigationType);

        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext,
                "net.dravafen.papertrell.bookshelf.SearchTitleActivity", extras);
    }

    /**
     * Returns every segment of the path, including the leading empty one, not just the page name.
     */
    private String[] getPagename(URI mUri) {

        String arrValue[] = mUri.getPath().split("/");
        String pageName = "";
        String titleDescription = "";

        if (arrValue.length > 1) {
            pageName = arrValue[1];
        }

        if (arrValue.length > 2) {
            titleDescription = arrValue[2];
        }

        return arrValue;
    }

    /**
     * Strips all hyphens so ids can be compared with scheme names: "AB-12" becomes "AB12"; null is
     * returned as null.
     */
    private String getIdWithoutHyphen(String Id) {
        if (Id != null)
            return Id.replaceAll("[-]", "");
        else
            return Id;

    }

    /**
     * Builds a send intent from the parsed mailto parts, adding CC only when present.
     * FLAG_ACTIVITY_NEW_TASK lets the static context, which need not be an activity, start it; a
     * failure such as no matching app is printed and ignored.
     */
    private static final void processMailTo(String url) {

        MailTo mt = MailTo.parse(url);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() });
        i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
        if (mt.getCc() != null) {
            i.putExtra(Intent.EXTRA_CC, new String[] { mt.getCc() });
        }
        i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
        try {
            mContext.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void openSkype(URI mUri) {

        try {

            if (skype_intent == null) {
                skype_intent = new Intent("android.intent.action.CALL_PRIVILEGED");
                skype_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                skype_intent.setClassName("com.skype.raider",
                        "com.skype.raider.Main");
            }

            skype_intent.setData(Uri.parse(mUri.toString()));
            mContext.startActivity(skype_intent);

        } catch (Exception e) {

            try {

                if (goToMarket == null) {
                    goToMarket = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.skype.raider"));
                }

                mContext.startActivity(goToMarket);
            } catch (Exception ee) {
                // failsafe
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. The data
     * given when the cached intent is built is replaced by the tel: link on every call.
     */
    private static void startCalling(URI mUri) {

        try {
            if (call_intent == null) {
                call_intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:Your Phone_number"));
                call_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            call_intent.setData(Uri.parse(mUri.toString()));
            mContext.startActivity(call_intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The query names the action, matching what the script from getJS appends: playAudio launches
     * PAudioPlayer with the file path, playVideo opens the video dialog, and pauseAudio and
     * stopAudio act on the shared player. Returns true only when an action ran; a missing or
     * unknown query, or an exception such as pausing with no player set, returns false, so the
     * WebView then loads the file itself.
     */
    private static boolean processFileScheme(URI mUri) {

        boolean processed = false;

        String queryString = mUri.getQuery();

        if (queryString != null) {
            try {
                if (queryString.equalsIgnoreCase(pause_audio)) {
                    mAudioPlayer.pause();
                    processed = true;
                } else if (queryString.equalsIgnoreCase(play_audio)) {

                    Intent i = new Intent(mContext, PAudioPlayer.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("audioFileName", mUri.getPath());
                    mContext.startActivity(i);
                    processed = true;

                } else if (queryString.equalsIgnoreCase(stop_audio)) {
                    mAudioPlayer.stop();
                    mAudioPlayer.reset();
                    mAudioPlayer = null;
                    processed = true;
                } else if (queryString.equalsIgnoreCase(play_video)) {
                    startVideoPlayer(mUri.getPath());
                    processed = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return processed;
    }

    /**
     * The path is nested in a Bundle stored under "BundleExtra" rather than put directly on the
     * intent, so the dialog must read it from there.
     */
    private static void startVideoPlayer(String videoUrl) {
        Intent i = new Intent(mContext, VideoDialog.class);
        Bundle bundle = new Bundle();
        bundle.putString("videopath", videoUrl);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("BundleExtra", bundle);
        mContext.startActivity(i);
    }

    /**
     * Shares the current book: title, image URL and checksum come from the Books table, and the
     * cover is shared straight from the local cache when present, otherwise after a download. With
     * no database row all three stay "", so the download fails and the share goes out as text
     * only.
     */
    @SuppressLint("NewApi")
    private static void startNativeShare() {

        String bookID = PapyrusConst.CURRENT_BOOK_ID;

        Title titleObj = null;
        titleObj = getTitleObject(bookID);

        String titleName = "";
        String titleImgUrl = "";
        String titleImgCheckSum = "";

        if (titleObj != null) {
            titleName = titleObj.getTitleName();
            titleImgUrl = titleObj.getTitleImgUrl();
            titleImgCheckSum = titleObj.getTitleImgCheckSum();
        }

        if (ImageLoader.isImageCachedInBaseFolder(bookID, titleImgCheckSum)) {
            String imgUrl = ImageLoader.getCachedUrlIfExistsFromBase(bookID,
                    titleImgCheckSum);
            titleImgUrl = "file://" + imgUrl;

            sendShare(titleName, titleImgUrl);

        } else {

            // image not cached, download it before sharing
            try {
                // The cache file is named from the UTF-8 URL-encoded book id, then the checksum,
                // then ".png", under APP_BASE_PATH.
                String filePath = PapyrusConst.APP_BASE_PATH + File.separator
                        + URLEncoder.encode(bookID, "UTF-8") + titleImgCheckSum
                        + ".png";

                // executeOnExecutor with the thread pool runs the download alongside other tasks
                // instead of waiting in AsyncTask's default serial queue.
                if (Utils.doExecuteOnExecutor()) {
                    new DownloadFileFromURL(filePath, titleName)
                            .executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[] { titleImgUrl });
                } else {
                    new DownloadFileFromURL(filePath, titleName)
                            .execute(new String[] { titleImgUrl });
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

    }

    private static void sendShare(String titleName, String resultImagePath) {

        String content = titleName;
        String bookID = PapyrusConst.CURRENT_BOOK_ID;

        bookID = Utils.removeISBN_COUNTRYCODE(bookID);

        if (!BookShelfTheme.EBOOK_SHARE_TEXT.equalsIgnoreCase("")) {
            content = BookShelfTheme.EBOOK_SHARE_TEXT.replace(
                    "{{bookid}}", bookID);
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TITLE, content);
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, titleName);

        if (resultImagePath != null && !resultImagePath.equalsIgnoreCase("")) {
            Uri uri = Uri.parse(resultImagePath);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(resultImagePath));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/*");
        } else {
            shareIntent.setType("text/plain");
        }

        mContext.startActivity(Intent.createChooser(shareIntent, "Share to.."));
    }

    /**
     * Downloads the cover on a background thread behind a non-cancelable spinner, then shares with
     * the file, or as text only if the download failed.
     */
    private static class DownloadFileFromURL extends
            AsyncTask<String, String, String> {

        String filePath = "";
        String titleName = "";
        ProgressDialog progressBar;

        public DownloadFileFromURL(String filePath, String titleName) {
            this.filePath = filePath;
            this.titleName = titleName;
            // The dialog is built with the shared context at construction time, so that context
            // must be able to show a dialog when the task starts.
            progressBar = new ProgressDialog(mContext);
        }

        /**
         * Before starting background thread Show Progress Bar Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setCancelable(false);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.setMessage("Please wait!");
            progressBar.show();
        }

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            // Copies the stream to filePath in 1 KB chunks and returns that path on success. Any
            // failure deletes the partly written file and returns null; the finally block closes
            // whatever is still open, and the repeated close after the normal path does no harm.
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(),
                        8192);

                // Output stream to write file
                output = new FileOutputStream(filePath);

                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                return filePath;

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                new File(filePath).delete();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {

            // A null result means the download failed, so the share falls back to text by passing
            // an empty image path.
            progressBar.dismiss();
            if (file_url != null) {
                sendShare(titleName, "file:///" + filePath);
            } else {
                sendShare(titleName, "");
            }

        }

    }

    /**
     * Reads name, image URL and checksum for one book, or returns null when there is no cursor or
     * no row. Single quotes in the id are doubled to keep the SQL literal intact, so "ab'c"
     * becomes 'ab''c'. The stored name is URL-decoded; if decoding throws, image URL and checksum
     * stay "" because they are read after it in the same try.
     */
    private static Title getTitleObject(String bookID) {
        Title title = null;
        String query = "Select BookName,ImgUrl,BookImageCheckSum from Books WHERE BOOKID = "
                + "'" + String.valueOf(bookID).replace("'", "''") + "'";

        DBProcessor mDBProcessor = new DBProcessor(mContext, 0);
        Cursor c = mDBProcessor.executeQuery(query);

        if (c != null) {
            if (c.moveToFirst()) {
                String titleName = c.getString(c.getColumnIndex("BookName"));
                String imgUrl = "";
                String imgCheckSum = "";
                try {
                    titleName = java.net.URLDecoder.decode(titleName, "UTF-8");
                    imgUrl = c.getString(c.getColumnIndex("ImgUrl"));
                    imgCheckSum = c.getString(c.getColumnIndex("BookImageCheckSum"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                title = new Title(titleName, imgUrl, imgCheckSum);
            }
            c.close();
        }
        return title;
    }

    /**
     * Returns the first path segment, trimmed: "/zoom/img" gives "zoom". A null path, "/" or a
     * path without a second slash-separated part gives "".
     */
    private static String getPath(String hostName) {
        if (hostName == null)
            return "";

        String arrValues[] = hostName.split("/");
        String path = "";
        if (arrValues.length > 1) {
            path = arrValues[1];
            path = path.trim();
            return path;
        } else {
            return path;
        }
    }

    /**
     * Returns the text between the first and second '?', still percent-encoded, or null when there
     * is no '?'. "x?a=1%26b" keeps "a=1%26b", so getQryMap does not split the encoded '&' as it
     * would in the "a=1&b" that URI.getQuery returns; "x?a=1?b=2" gives only "a=1".
     */
    private String getQueryStringFromUri(String uri) {

        String arr[] = uri.split("\\?");
        return arr.length > 1 ? arr[1] : null;

    }

    /**
     * Splits a path like "/B1/I1" into {"B1", "I1"}; missing segments come back as "".
     */
    private static String[] getBookDetails(String url) {

        String arr[] = url.split("/");
        String bookID = "";
        String instanceID = "";

        if (arr.length >= 2) {
            bookID = arr[1];
        }

        if (arr.length >= 3) {
            instanceID = arr[2];
        }

        return new String[] { bookID, instanceID };
    }

    /**
     * The internal link joins the parameters only when there is both a query and a non-empty link;
     * otherwise the component gets the plain query map, which is null for a null query.
     */
    private static void goToComponent(String instanceID, String qryString,
            String internalLink) {

        if (qryString == null || internalLink == null
                || internalLink.equalsIgnoreCase("")) {
            NavigateToComponent.getInstance().navigateToComponent(mContext,
                    instanceID, true, getExtras(qryString));
        } else {
            NavigateToComponent.getInstance().navigateToComponent(mContext,
                    instanceID, true,
                    getExtrasWithInternalLink(qryString, internalLink));
        }
    }

    /**
     * Receivers find the parameters and the internal link together in the one map stored under
     * "hashMapExtra".
     */
    private static Bundle getExtrasWithInternalLink(String qryString,
            String internalLink) {

        HashMap<String, Object> mapKeyValPair = getQryMap(qryString);
        Bundle extras = new Bundle();
        mapKeyValPair.put("internalLink", internalLink);
        extras.putSerializable("hashMapExtra", mapKeyValPair);

        return extras;
    }

    /**
     * A null or empty query stores a null map under "hashMapExtra", so receivers must handle a
     * missing map.
     */
    private static Bundle getExtras(String qryString) {

        HashMap<String, Object> mapKeyValPair = getQryMap(qryString);
        Bundle extras = new Bundle();
        extras.putSerializable("hashMapExtra", mapKeyValPair);
        return extras;
    }

    private static void goToBook(String BookID, String instanceID, String url) {

        NavigateToBook navigateToBook = new NavigateToBook(mContext, BookID, url);
        navigateToBook.goToBook();
    }

    private static void startExternalBrowser(String url) {

        Bundle extras = new Bundle();
        extras.putString("browserUrl", url);
        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext,
                "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser", extras);
    }

    private static void startImageZoom(Bundle extras) {
        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext,
                "net.dravafen.papertrell.components.commoncomponents.webbrowser.ImageZoom", extras);
    }

    /**
     * Injects the media-click script after every load, before the listener's own finish callback
     * runs.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.loadUrl(getJS());

        if (clientListener != null) {
            clientListener.onCustomPageFinished(view, url);
        }
    }

    /**
     * Splits on '&', skips pairs without '=', and splits each pair at its first '=' only, so
     * "k=a=b" gives the value "a=b". Values are URL-decoded as UTF-8 ('+' becomes a space) and
     * fall back to the raw text if decoding throws, as for "%zz"; keys and values are trimmed, and
     * a repeated key keeps its last value. "a=1&b=x%20y&c" yields {a=1, b=x y}; null or empty
     * input returns null, not an empty map.
     */
    static HashMap<String, Object> getQryMap(String qryString) {

        if (qryString == null || qryString.length() < 1)
            return null;

        HashMap<String, Object> mapKeyValPair = new HashMap<String, Object>();

        String arrKeyValPair[] = qryString.split("&");
        int equalSymbolPos = -1;

        for (String keyValPair : arrKeyValPair) {

            equalSymbolPos = keyValPair.indexOf("=");
            if (equalSymbolPos == -1) {
                continue;
            }
            String key = keyValPair.substring(0, equalSymbolPos);
            String value = "";
            boolean isAlreadyDecoded = false;
            try {
                value = java.net.URLDecoder.decode(
                        keyValPair.substring(equalSymbolPos + 1), "utf-8");
            } catch (Exception e) {
                isAlreadyDecoded = true;
                e.printStackTrace();
            }
            if (isAlreadyDecoded) {
                value = keyValPair.substring(equalSymbolPos + 1);
            }
            mapKeyValPair.put(key.trim(), value.trim());
        }
        return mapKeyValPair;
    }

    /**
     * this javascript will convert html5 audio and video tags into href so as
     * to trap the click event on url
     * 
     * @return
     */
    private final String getJS() {
        return "javascript:"
                + "function convertTag(tagToConvert,queryString){"
                + "var arrTags=document.getElementsByTagName(tagToConvert);"
                + "for(var i=0;i<arrTags.length;i++){"
                + "var currTag = arrTags[i];"
                + "currTag.onclick=function (){"
                + "var src = this.getAttribute('src');"
                + "if (src == null) {src = this.getElementsByTagName('source')[0].getAttribute('src');}"
                + "var targetUrl=src;"
                + "if(!(src.indexOf('http') === 0)){"
                + "targetUrl+='?'+queryString+'';"
                + "}"
                + "this.setAttribute('src',src);"
                + "window.location=targetUrl;"
                + "return false;"
                + "};"
                + "}"
                + "}"
                + "convertTag('video','"
                + play_video
                + "');"
                + "convertTag('audio','" + play_audio + "');";

    }

    /**
     * Clears the field even when release throws; with no player it only clears the field.
     */
    public static void releaseAudio() {
        try {
            if (mAudioPlayer != null)
                mAudioPlayer.release();
            mAudioPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static CustomWebClient getInstance() {
        // A page's live client keeps its listener; callers without a page get a client of their own.
        if (customClient == null || customClient.clientListener != null) {
            // The new client has a null listener, so its constructor skips the WebView setup, and
            // it stays the stored instance until a page's client is constructed and replaces it.
            customClient = new CustomWebClient(mContext, false, null, null);
        }
        return customClient;
    }

    /**
     * Implemented by the page hosting the WebView. onCustomOverrideUrl returning true takes a URL
     * away from all built-in handling; getWebView supplies the view for the user agent, the script
     * interface and the handlers; getInternalLink is the fallback context key and the link
     * attached to component navigation; getContextName names the context for mblurb links.
     */
    public interface WebClientListener {

        void onCustomPageFinished(WebView view, String url);

        boolean onCustomOverrideUrl(WebView view, String url);

        String getContextName();

        WebView getWebView();

        String getInternalLink();
    }

    /**
     * Holder for the three Books columns that startNativeShare reads.
     */
    private static class Title {
        private String titleName = "";
        private String titleImgUrl = "";
        private String titleImgCheckSum = "";

        Title(String titleName, String titleImgUrl, String titleImgCheckSum) {

            this.titleName = titleName;
            this.titleImgUrl = titleImgUrl;
            this.titleImgCheckSum = titleImgCheckSum;
        }

        public String getTitleImgCheckSum() {
            return titleImgCheckSum;
        }

        public void setTitleImgCheckSum(String titleImgCheckSum) {
            this.titleImgCheckSum = titleImgCheckSum;
        }

        public String getTitleName() {
            return titleName;
        }

        public void setTitleName(String titleName) {
            this.titleName = titleName;
        }

        public String getTitleImgUrl() {
            return titleImgUrl;
        }

        public void setTitleImgUrl(String titleImgUrl) {
            this.titleImgUrl = titleImgUrl;
        }

    }

}
