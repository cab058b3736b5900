/*
 * Page loading goes through loadPageUrl, which prefixes baseUrl to the relative path that
 * showWebView put in the arguments and onCreate read. loadUrl then clears all web view cookies
 * and, once that finishes, copies the app's HTTP session cookies in before loading. POST requests
 * to the server without a csrftoken cookie trigger another copy. Dismissal defers to the host
 * activity when it implements OnWebDismissListener.
 */
package com.wellelor;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.drmolescope.R;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.List;

import org.json.JSONObject;

/**
 * Web view screen that loads a path under WelleLorApplication.baseUrl and closes when the page
 * posts a message whose type matches the string resource dismissActionTypeId.
 */
public class WebViewFragment extends PasswordPolicyFragment {

    /**
     * Bundle keys written by showWebView and read in onCreate.
     */
    public static String DISMISS_ACTION_ARG_KEY = "ARG_DISMISS_ACTION_TYPE_ID";
    public static String URL_ARG_KEY = "ARG_URL";
    /**
     * String resource id; handleJsMessage compares the message type with that resource's text.
     */
    private int dismissActionTypeId;

    private String url;

    @Override
    protected void handleJsMessage(JSONObject json) {
        // A message without a type reads as empty text and never matches; dismissal is posted to
        // the UI thread.
        if (activity == null || json == null) {
            return;
        }

        String type = json.optString(activity.getString(R.string.type), "");

        if (!type.equals(activity.getString(dismissActionTypeId))) { //an unrecognized message type
            return;
        }

        activity.runOnUiThread(this::dismissWebView);
    }

    @Override
    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        String url = request.getUrl().toString();

        if(request.getMethod().equals("POST") && url.startsWith(WelleLorApplication.baseUrl)) {
            String cookies = android.webkit.CookieManager.getInstance().getCookie(url);
            if (cookies == null || !cookies.contains("csrftoken")) {
                //POST without a csrftoken cookie: copy the session cookies into the web view
                syncCookies(url);
                AppLogger.logInfo(activity, "Web view csrftoken interceptRequest "  + url);
            }
        }

        return null;
    }

    @Override
    protected void loadPageUrl() {
        loadUrl(WelleLorApplication.baseUrl + url);
    }

    @Override
    protected void setupCancelButton() {
        setupToolbar();
    }

    /**
     * cookiesRemoved is ignored: session cookies are copied and the page is loaded whether or not
     * removal succeeded.
     */
    private void loadUrlAfterCookies(String url, Boolean cookiesRemoved) {
        syncCookies(url);
        webView.loadUrl(url);
    }

    @Override
    protected void loadUrl(final String url) {
        // The short-break allowance is set even when the guard below returns.
        UxCamTracker.allowShortBreak(activity, true);

        if (activity == null || webView == null || url == null || url.isEmpty()) {
            return;
        }

        HttpRequest.setProgressVisible(progressBar, true);
        //clear the web view cookies first, then copy the session cookies and load the page
        android.webkit.CookieManager.getInstance().removeAllCookies((value) -> loadUrlAfterCookies(url, value));
        AppLogger.logInfo(activity, "Showing web view: " + url);
    }

    private void dismissWebView() {
        // Hosts implementing OnWebDismissListener handle the close; other hosts get dismiss() on
        // this fragment.
        if (activity instanceof OnWebDismissListener) {
            ((OnWebDismissListener)activity).onDismiss();
        } else {
            dismiss();
        }
    }

    public static void showWebView(BaseActivity activity, String url, int dismissActionTypeId) {
        Fragment fragment = new WebViewFragment();

        Bundle arguments = new Bundle();
        arguments.putString(URL_ARG_KEY, url);
        arguments.putInt(DISMISS_ACTION_ARG_KEY, dismissActionTypeId);
        fragment.setArguments(arguments);

        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        // Added without a container, and tagged and back-stacked by class simple name.
        fragmentTransaction.add(fragment, fragment.getClass().getSimpleName());
        fragmentTransaction.addToBackStack(fragment.getClass().getSimpleName());
        fragmentTransaction.commit();
    }

    private void syncCookies(String url) {
        // Without a valid session nothing is copied, leaving the web view with no cookies after
        // loadUrl's clear.
        if (!HttpRequest.hasValidSession()) {
            return;
        }

        CookieManager httpCookieManager = HttpRequest.createCookieManager(activity);
        android.webkit.CookieManager webViewCookieManager = android.webkit.CookieManager.getInstance();
        List<HttpCookie> sessionCookies = httpCookieManager.getCookieStore().getCookies();

        //sync newly valid session cookies
        for (HttpCookie clientCookie : sessionCookies) {
            // Each stored cookie is set for the given url, whatever domain it was stored under.
            webViewCookieManager.setCookie(url, clientCookie.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();

        if (getArguments() != null) {
            url = getArguments().getString(URL_ARG_KEY);
            dismissActionTypeId = getArguments().getInt(DISMISS_ACTION_ARG_KEY);
        }
    }

    @Override
    protected void loadInitialContent() {
        showWebView();
    }

    public interface OnWebDismissListener {
        void onDismiss();
    }
}
