/*
 * Builds a browser tab on the main activity with JavaScript and DOM storage on and zoom by
 * gestures. It saves the default user agent so desktop mode can switch back. TabClient keeps web,
 * asset, data and about addresses inside the tab, hands other schemes to other apps, and opens the
 * bookmarks screen for the home page's link. Full-screen video, the waiting file-picker callback
 * and the waiting download live in static fields. So at most one of each exists across all tabs,
 * and MainActivity reaches them through the static methods without needing the tab.
 */
package com.alrera.launcher.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alrera.launcher.R;
import com.alrera.launcherpro.ActivityIds;
import com.alrera.launcherpro.BookmarksActivity;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;

import tools.Tools;

/**
 * One browser tab. Pages open inside the tab; the showing tab keeps the URL bar and the tab list
 * up to date, plays full-screen video over the launcher and serves file pickers and downloads.
 */
public class CustomWebView extends WebView {

    /** ActivityIds.REQUEST_PICK_FILE; MainActivity hands the result to onFileChosen. */
    private static final int REQUEST_PICK_FILE = 303;
    /** The home page's link to the bookmarks screen. */
    private static final String BOOKMARKS_LINK = "launcher:bookmarks";

    /**
     * Shared by every tab. It is set while a full-screen video view sits on the decor view and
     * cleared by closeVideoView.
     */
    private static View videoView;
    private static WebChromeClient.CustomViewCallback videoCallback;
    /**
     * Shared callback of the page waiting on the file picker. Each callback is answered once, with
     * null if a newer request replaces it.
     */
    private static ValueCallback<Uri[]> fileCallback;
    /**
     * Request built before the storage permission was known. resumeDownload enqueues it once and
     * then clears it.
     */
    private static DownloadManager.Request pendingDownload;

    private final MainActivity activity;
    private final String mobileAgent;
    private boolean desktopMode;

    /**
     * A null url opens the home page; "na" loads nothing because restoreState follows.
     */
    public CustomWebView(MainActivity activity, String url) {
        super(activity);
        this.activity = activity;
        setId(R.id.browser_page);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Read before any change, so this is the default mobile agent that desktop mode edits.
        mobileAgent = s.getUserAgentString();
        setWebViewClient(new TabClient());
        setWebChromeClient(new TabChromeClient());
        setDownloadListener((dUrl, userAgent, contentDisposition, mimeType, length) -> download(dUrl, userAgent, contentDisposition, mimeType));
        if (url == null) {
            loadUrl(Properties.webpageProp.assetHomePage);
        } else if (!url.equals("na")) {
            loadUrl(url);
        }
    }

    public boolean isDesktopMode() {
        return desktopMode;
    }

    /**
     * Desktop mode sends a desktop user agent and lays pages out at their full width.
     */
    public void setDesktopMode(boolean desktop) {
        desktopMode = desktop;
        WebSettings s = getSettings();
        // null restores the default agent. For desktop, " Mobile" is dropped and the first
        // parenthesis that names Android becomes a Linux desktop platform. So "Mozilla/5.0 (Linux;
        // Android N; Model) … Mobile Safari" becomes "Mozilla/5.0 (X11; Linux x86_64) … Safari".
        s.setUserAgentString(desktop ? mobileAgent.replace(" Mobile", "").replaceFirst("\\([^)]*Android[^)]*\\)", "(X11; Linux x86_64)") : null);
        s.setUseWideViewPort(desktop);
        s.setLoadWithOverviewMode(desktop);
        // Reloads so the page is fetched again with the new agent and layout.
        reload();
    }

    /**
     * Writes this tab's address into the URL bar without its scheme; bundled pages show blank.
     * Nothing changes while the user is typing there.
     */
    public void updateUrlBar() {
        if (activity.browserBar == null)
            return;
        AutoCompleteTextView bar = activity.browserBar.findViewById(R.id.browser_searchbar);
        // A focused bar means the user is typing, and overwriting it would lose their text.
        if (bar == null || bar.hasFocus())
            return;
        String url = getUrl();
        if (url == null || url.startsWith("file:///android_asset/")) {
            // false keeps setText from starting the drop-down filtering.
            bar.setText("", false);
        } else {
            // Only the http and https prefixes are stripped; addresses with other schemes show in
            // full.
            bar.setText(url.replace("http://", "").replace("https://", ""), false);
        }
    }

    public static boolean isVideoViewOpen() {
        return videoView != null;
    }

    /**
     * Leaves full-screen video; false when none is showing.
     */
    public static boolean closeVideoView() {
        if (videoView == null)
            return false;
        // The fields are cleared before the view is removed and the callback runs, so a repeated
        // call made during the callback returns false at once.
        View v = videoView;
        WebChromeClient.CustomViewCallback callback = videoCallback;
        videoView = null;
        videoCallback = null;
        ((ViewGroup) v.getParent()).removeView(v);
        callback.onCustomViewHidden();
        return true;
    }

    /**
     * Hands the file picker's result (request 303) to the page that asked for it.
     */
    public static void onFileChosen(int resultCode, Intent data) {
        if (fileCallback != null) {
            // parseResult turns a cancelled or empty pick into null, which the page takes as no
            // file chosen.
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            // Cleared so the same callback is never answered twice.
            fileCallback = null;
        }
    }

    /**
     * Starts the download that waited for the storage permission.
     */
    public static void resumeDownload(Context c) {
        if (pendingDownload != null) {
            ((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(pendingDownload);
            pendingDownload = null;
        }
    }

    private void download(String url, String userAgent, String contentDisposition, String mimeType) {
        DownloadManager.Request r;
        try {
            // The Request constructor throws for schemes other than http and https; such a
            // download stops here with a toast.
            r = new DownloadManager.Request(Uri.parse(url));
        } catch (IllegalArgumentException e) {
            Tools.toastString(R.string.failed, activity);
            return;
        }
        // Guessed from the URL, the Content-Disposition header and the MIME type. The result
        // serves both as the notification title and as the file name in Downloads.
        String name = URLUtil.guessFileName(url, contentDisposition, mimeType);
        r.setMimeType(mimeType);
        // Sends the page's cookies and agent with the request, so the server sees the download as
        // coming from the same browser session.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null)
            r.addRequestHeader("Cookie", cookie);
        r.addRequestHeader("User-Agent", userAgent);
        r.setTitle(name);
        r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        // Stored before the permission check, so resumeDownload finds it whether the permission is
        // asked for now or already held. A second download before the answer replaces this one.
        pendingDownload = r;
        // Below Android 10 writing to the public Downloads folder needs the storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ActivityIds.PERMISSIONS_REQUEST_ACCESS_FILES_FOR_DOWNLOAD);
        } else {
            resumeDownload(activity);
        }
    }

    private class TabClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.equals(BOOKMARKS_LINK)) {
                Intent i = new Intent(activity, BookmarksActivity.class);
                // Passes the current page's address and title; the result comes back under
                // REQUEST_OPEN_BOOKMARK.
                i.putExtra(BookmarksActivity.EXTRA_URL, getUrl());
                i.putExtra(BookmarksActivity.EXTRA_TITLE, getTitle());
                activity.startActivityForResult(i, ActivityIds.REQUEST_OPEN_BOOKMARK);
                return true;
            }
            if (URLUtil.isNetworkUrl(url) || URLUtil.isAssetUrl(url) || URLUtil.isDataUrl(url) || URLUtil.isAboutUrl(url)) {
                // false lets the WebView load these addresses itself.
                return false;
            }
            // Other schemes (mail, phone, store, intent: links) belong to other apps.
            try {
                Intent i = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and adding BROWSABLE limits intent: links to activities
                // that accept links from a browser, rather than one the page names.
                i.setComponent(null);
                activity.startActivity(i);
            } catch (Exception e) {
                // Catches a malformed intent: URI, or ActivityNotFoundException when no app
                // handles the link. The link is still reported as handled, so the tab does not try
                // to load it.
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
            // Tabs not attached to the layout leave the shared URL bar alone.
            if (getParent() != null)
                updateUrlBar();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (getParent() != null)
                updateUrlBar();
            // Refreshes the tab list so it shows the page's new address.
            if (activity.browserListViewAdapter != null)
                activity.browserListViewAdapter.notifyDataSetChanged();
        }

        /**
         * A certificate the user accepted once for a host is accepted again until the browser
         * cache is cleared (SettingsV2 clears "sslurls").
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            final SharedPreferences accepted = activity.getSharedPreferences("sslurls", Context.MODE_PRIVATE);
            // Acceptance is stored per host, so once the user accepts, later errors from that host
            // are accepted without asking.
            final String host = Uri.parse(error.getUrl()).getHost();
            if (accepted.getBoolean(host, false)) {
                handler.proceed();
                return;
            }
            // Every exit from the dialog answers the handler once: yes proceeds, while no and back
            // both cancel.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.browser_ssl_title)
                    .setMessage(activity.getString(R.string.browser_ssl_message, host))
                    .setPositiveButton(android.R.string.yes, (d, w) -> {
                        accepted.edit().putBoolean(host, true).apply();
                        handler.proceed();
                    })
                    .setNegativeButton(android.R.string.no, (d, w) -> handler.cancel())
                    .setOnCancelListener(d -> handler.cancel())
                    .show();
        }
    }

    private class TabChromeClient extends WebChromeClient {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (activity.browserListViewAdapter != null)
                activity.browserListViewAdapter.notifyDataSetChanged();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one full-screen view may show at a time; a second request is refused by hiding
            // it at once.
            if (videoView != null) {
                callback.onCustomViewHidden();
                return;
            }
            videoView = view;
            videoCallback = callback;
            view.setBackgroundColor(Color.BLACK);
            // Sticky immersive mode lets a swipe show the system bars briefly without leaving full
            // screen.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideCustomView() {
            closeVideoView();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // An earlier unanswered request gets null, so that page's chooser call is not left
            // open.
            if (fileCallback != null)
                fileCallback.onReceiveValue(null);
            fileCallback = callback;
            try {
                activity.startActivityForResult(params.createIntent(), REQUEST_PICK_FILE);
            } catch (ActivityNotFoundException e) {
                // With no picker app to handle the intent, the callback is dropped and false tells
                // the WebView the request was not taken.
                fileCallback = null;
                return false;
            }
            return true;
        }
    }
}
