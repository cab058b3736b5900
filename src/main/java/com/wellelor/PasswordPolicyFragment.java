/*
 * Full-screen dialog that drives password and token flows, either in a web view or in a native
 * message panel. The mode given to the constructor decides what loadInitialContent does. RESET,
 * APPOINTMENT and QUESTIONNAIRE open the web view only when a stored single-sign-on token and its
 * expiry date pass the expiry check; otherwise they start SingleSignOnTokenTask. FORGOT opens the
 * web view directly. WEAK_PASSWORD and PASSWORD_EXPIRED show the native panel and send a reset
 * email. The web page reports back through the appInterface JavaScript bridge, whose JSON messages
 * either turn the cancel button into Done or end the session after a successful change. On dismiss
 * the keyboard is hidden, and when finishOnClose or finishAfterChange is set the activity finishes
 * and the user is logged out.
 */
package com.wellelor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.drmolescope.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class PasswordPolicyFragment extends DialogFragment {

    protected Activity activity;
    protected WebView webView;
    protected View rootView;
    protected RelativeLayout webViewContainer;
    protected View progressBar;
    /**
     * Set only by the parameterised constructors; every branch in loadInitialContent and
     * loadPageUrl depends on it.
     */
    protected PasswordMode mode;
    protected View cancelButton;
    private LinearLayout policyContainer;
    private Button doneButton;
    private boolean finishOnClose;
    /**
     * Set by the change-success message; onDismiss reads it to finish the activity and log out.
     */
    private boolean finishAfterChange;
    /**
     * Set only by the four-argument constructor; passed to PasswordResetTask when the reset email
     * is sent.
     */
    private String email;
    enum PasswordMode {
        FORGOT, RESET, WEAK_PASSWORD, PASSWORD_EXPIRED, APPOINTMENT, QUESTIONNAIRE
    }

    /**
     * The framework uses this constructor when it re-creates the fragment, which leaves activity
     * and mode null.
     */
    public PasswordPolicyFragment() {
        super();
    }

    private void configureWebView() {
        UxCamTracker.occludeSensitiveView(activity, webView);
    }

    /**
     * Parses the first value with the shared ISO format and the second with a fixed UTC
     * millisecond pattern, after turning "+00:00" into "Z" in both. The result is true when the
     * first instant is equal to or later than the second. A parse failure or null input returns
     * false, so loadInitialContent then treats the stored token as still valid.
     */
    static boolean isDateAtOrAfter (String first, String second) {
        try {
            DateFormat isoFormat = DateFormatter.createIsoFormat();
            DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            gmtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date firstDate = isoFormat.parse(first.replace("+00:00", "Z"));
            Date secondDate = gmtFormat.parse(second.replace("+00:00", "Z"));

            return firstDate.getTime() >= secondDate.getTime();

        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Done only dismisses; onDismiss still decides whether to finish and log out.
     */
    private void onDoneClick(View v) { dismiss(); }

    private void configureDoneButton() {
        // The click handler is replaced even when the view is not a TextView; only the Done label
        // depends on the type check.
        cancelButton.setOnClickListener(this::onDoneClick);
        if (!(cancelButton instanceof TextView)) return;
        ((TextView) cancelButton).setText(activity.getString(R.string.done));
    }

    /**
     * Ends the session: closes the dialog and the activity, then signs out of the app, Google and
     * Facebook.
     */
    private void finishFlow () {
        dismiss();
        activity.finish();
        HttpRequest.logout(activity);
        GoogleLoginFragment.signOutGoogle(activity);
        FacebookLoginFragment.logoutFacebook(activity, true);
    }

    /**
     * Callback after the cookies are removed; loads the given page.
     * @param removed Ignored
     */
    private void loadUrlAfterCookies (String urlToLoad, Boolean removed) {
        // The removal flag is ignored; the page loads whether or not any cookies were removed.
        webView.loadUrl(urlToLoad);
    }

    private void onCancelClick(View v) {
        dismiss();

        // Cancel ends the session only in RESET mode with finishOnClose set.
        if (mode == PasswordMode.RESET && this.finishOnClose) {
            HttpRequest.logout(activity);
            activity.finish();
        }
    }

    private void onCloseClick(View v) { dismiss(); }

    private void showPasswordIssue (boolean resend) {
        // When resend is true, a reset email goes out as soon as the panel is shown. The span
        // below can send another.
        if (resend) {
            HttpRequest.executeTask(activity, new PasswordResetTask(activity, email));
        }

        policyContainer.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        webViewContainer.setVisibility(View.GONE);

        TextView titleTextView = policyContainer.findViewById(R.id.titleTextView);
        TextView messageTextView = policyContainer.findViewById(R.id.messageTextView);
        TextView resendEmail = policyContainer.findViewById(R.id.resend_email_textView);
        // Only the two password-issue modes set titles and messages; other modes keep the layout
        // text.
        if (mode == PasswordMode.PASSWORD_EXPIRED) {
            titleTextView.setText(R.string.expired_password_title);
            messageTextView.setText(R.string.expired_password_message);
        } else if (mode == PasswordMode.WEAK_PASSWORD) {
            titleTextView.setText(R.string.weak_password_title);
            messageTextView.setText(R.string.weak_password_message);
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        SpannableString spannableString = new SpannableString(getString(R.string.password_policy_resend_email));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                HttpRequest.executeTask(activity, new PasswordResetTask(activity, email));
            }
        };
        // The clickable part starts just after the first '?'. If the '?' is at index 10, the span
        // covers 11 to the end. With no '?', indexOf returns -1 and the whole string becomes
        // clickable.
        int clickPosition = spannableString.toString().indexOf('?');
        spannableString.setSpan(clickableSpan, clickPosition + 1, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        resendEmail.setText(spannableString, TextView.BufferType.SPANNABLE);
        // A transparent highlight keeps the tapped span from being tinted.
        resendEmail.setHighlightColor(Color.TRANSPARENT);
        resendEmail.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Exposed to page scripts through addJavascriptInterface. WebView calls its annotated methods
     * on a background thread, not the main thread.
     */
    class PasswordJsBridge {
        private Activity activity;

        PasswordJsBridge(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void postMessage (String message) {
            try {
                AppLogger.logInfo(PasswordPolicyFragment.this.activity, "postMessage: " + message);
                JSONObject json = new JSONObject(message);
                handleJsMessage(json);
            } catch (Exception ex) {
                // Any failure while parsing or handling the message is logged as a warning and not
                // rethrown to the page.
                AppLogger.logWarning(PasswordPolicyFragment.this.activity, ex, this.getClass(),
                        "Exception while reading the javascript interface in password change fragment: " + ex.getMessage(),
                        -1, "", AppLogger.ActionType.read, SyncedRecord.EntityType.OTHER);
            }
        }
    }

    /**
     * The email stays null, so a reset task started from this instance gets a null email.
     */
    PasswordPolicyFragment(Activity activity, PasswordMode mode, boolean finishOnClose) {
        this.activity = activity;
        this.mode = mode;
        this.finishOnClose = finishOnClose;
        this.finishAfterChange = false;
    }

    PasswordPolicyFragment(Activity activity, PasswordMode mode, boolean finishOnClose, String email) {
        this.activity = activity;
        this.mode = mode;
        this.finishOnClose = finishOnClose;
        this.email = email;
        this.finishAfterChange = false;
    }

    protected void handleJsMessage (JSONObject json) {
        // optString returns "" when the key is missing; that matches neither message type, so the
        // message is ignored.
        String type = json.optString(activity.getString(R.string.type));
        if (type.equals(activity.getString(R.string.reset_password_request_success))) {
            // Moved to the UI thread because bridge calls arrive on a WebView background thread.
            activity.runOnUiThread(this::configureDoneButton);
        } else if (type.equals(activity.getString(R.string.change_password_success))){
            finishAfterChange = true;
            // finishFlow runs after the short-toast length, in milliseconds, on the main looper.
            new Handler(Looper.getMainLooper()).postDelayed(this::finishFlow, activity.getResources().getInteger(R.integer.length_toast_short));
        }
    }

    /**
     * Returning null lets the WebView load every request itself; an override can supply responses
     * instead.
     */
    public WebResourceResponse interceptRequest(WebResourceRequest request) {return null;}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView =  inflater.inflate(R.layout.fragment_password_policy, container, false);
        webViewContainer = rootView.findViewById(R.id.web_view_container);
        policyContainer = rootView.findViewById(R.id.password_policy_container);
        doneButton = rootView.findViewById(R.id.doneButton);
        progressBar = rootView.findViewById(R.id.progressBar);

        // Must come after the containers, Done button and progress bar are bound, since every
        // content path uses them.
        loadInitialContent ();

        ThemeHelper.applyAppTheme(activity, rootView);
        configureWebView();
        return rootView;
    }

    protected void loadPageUrl() {
        String baseUrl;
        // A base URL from the default preferences takes priority, with the server resource as
        // fallback. Otherwise the application's base URL is used.
        if (WelleLorApplication.isWellelor()) {
            baseUrl = PreferenceManager.getDefaultSharedPreferences(activity).getString(getString(R.string.key_preference_base_url), "");
            if (baseUrl.isEmpty()) {
                baseUrl = getResources().getString(R.string.url_server_patient);
            }
        } else {
            baseUrl = WelleLorApplication.baseUrl;
        }
        String url = "";
        // QUESTIONNAIRE, and RESET or APPOINTMENT without both token and date, leave the URL
        // empty, which loadUrl ignores.
        if (mode == PasswordMode.FORGOT) {
            url = baseUrl + getString(R.string.url_password_reset);
        } else if (mode == PasswordMode.RESET || mode == PasswordMode.APPOINTMENT) {
            SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            String token = preferences.getString(activity.getString(R.string.key_single_sign_in_token), null);
            String date = preferences.getString(activity.getString(R.string.key_single_sign_in_token_expiration_date), null);
            if (token != null && date != null) {
                if (mode == PasswordMode.APPOINTMENT) {
                    // The format gets the token and the base URL, and the result is appended to
                    // the base URL. Expiry is not checked again here.
                    url = baseUrl + String.format(getString(R.string.url_appointment_token), token, baseUrl);
                } else if (mode == PasswordMode.RESET) {
                    url = baseUrl + String.format(getString(R.string.url_authorize_token), token, baseUrl);
                }
            }
        }

        loadUrl(url);
    }

    /**
     * Loads a specified URL into the web view if it's valid.
     * @param url URL to load.
     */
    protected void loadUrl(String url) {
        UxCamTracker.allowShortBreak(activity, true);
        // Does nothing while the web view is unbound or the URL is empty, so the progress bar is
        // not shown in those cases.
        if (activity != null && webView != null && url != null && !url.isEmpty()) {

            HttpRequest.setProgressVisible(progressBar, true);

            // With a valid session the cookie manager is set up and the page loads at once.
            // Otherwise all cookies are removed first and the page loads in the removal callback.
            if (HttpRequest.hasValidSession()) {
                HttpRequest.createCookieManager(activity);
                webView.loadUrl(url);
            } else {
                // Remove all cookies before loading the page
                CookieManager cookieManager = CookieManager.getInstance();
                // The lambda needs an effectively final copy because url is reassigned below.
                String urlCopy = url;
                cookieManager.removeAllCookies(accepted -> this.loadUrlAfterCookies(urlCopy, accepted));
            }
            // When the URL contains the lowercased next string, only the last segment after a
            // regex split on it is logged.
            String nextTag = activity.getString(R.string.next).toLowerCase();
            if (url.contains(nextTag)) {
                String[] parts = url.split(nextTag);
                url = parts.length > 1 ? parts[parts.length - 1] : "";
            }
            AppLogger.logInfo(activity, "Showing web view: " + url);
        }
    }

    /**
     * Without both token and date it loads base URL plus target directly. With them, the
     * authorize-next format wraps the token, base URL and target. Expiry is not checked here.
     */
    protected void loadTokenUrl (String target) {

        String baseUrl = WelleLorApplication.baseUrl;

        // Get a single sign on token if it exists
        SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
        String token = preferences.getString(activity.getString(R.string.key_single_sign_in_token), null);
        String date = preferences.getString(activity.getString(R.string.key_single_sign_in_token_expiration_date), null);

        String url = baseUrl + target;
        if (token != null && date != null) {
            url = baseUrl + String.format(getString(R.string.url_authorize_token_next), token, baseUrl, target);
        }
        loadUrl(url);
    }

    protected void setupCancelButton() {
        // Binds the cancel button inside the web container. setupToolbar rebinds the same field to
        // another view, so the later call wins.
        cancelButton = webViewContainer.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this::onCancelClick);
        cancelButton.setVisibility(View.VISIBLE);
    }

    protected void setupToolbar() {
        Toolbar toolbar = webViewContainer.findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationIcon(null);
        // Uses the toolbar's X button, which only dismisses; it never applies the RESET
        // finish-and-logout rule.
        cancelButton = webViewContainer.findViewById(R.id.cancel_x_button);
        cancelButton.setOnClickListener(this::onCloseClick);
        cancelButton.setVisibility(View.VISIBLE);
    }

    protected void loadInitialContent () {

        if (mode == PasswordMode.RESET || mode == PasswordMode.APPOINTMENT || mode == PasswordMode.QUESTIONNAIRE) {

            // Use the single sign on token if it exists and has not expired, else request a new one
            SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            String date = preferences.getString(getString(R.string.key_single_sign_in_token_expiration_date), null);
            String token = preferences.getString(getString(R.string.key_single_sign_in_token), null);
            // Both values must exist, and DateFormatter.isoTimestamp(0) must not be at or after
            // the stored expiry, for the stored token to be reused.
            if (token != null && date != null &&
                    !isDateAtOrAfter(DateFormatter.isoTimestamp(0), date)) {
                showWebView();
            } else {
                // The progress bar stays visible while the token task runs.
                HttpRequest.setProgressVisible(progressBar, true);
                new SingleSignOnTokenTask(activity).execute();
            }
        } else if (mode == PasswordMode.FORGOT) {
            showWebView();
        } else if (mode == PasswordMode.WEAK_PASSWORD || mode == PasswordMode.PASSWORD_EXPIRED) {
            showPasswordIssue(true);
        }
    }

    protected void showWebView (){
        policyContainer.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        webViewContainer.setVisibility(View.VISIBLE);

        // Looked up on every call, so calling showWebView again reuses the same WebView and
        // re-applies its client and bridge.
        webView = (WebView) webViewContainer.findViewById(R.id.webView);

        setupCancelButton();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                HttpRequest.setProgressVisible(progressBar, false);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return PasswordPolicyFragment.this.interceptRequest(request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // A trailing slash is removed so the terms and privacy URLs match with or without
                // it.
                if (url.charAt(request.getUrl().toString().length() - 1) == '/') {
                    url = url.substring(0, url.length() - 1);
                }
                if (url.equals(activity.getString(R.string.url_terms)) ||
                        url.equals(activity.getString(R.string.url_privacy))) {
                    // Terms and privacy open in an external viewer. Returning true keeps the
                    // WebView from loading them itself; false lets every other URL load in place.
                    rootView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }
        });

        // JavaScript must be on for the page to reach appInterface.
        webView.getSettings().setJavaScriptEnabled(true);

        // Pages call appInterface.postMessage with a JSON string; handleJsMessage acts on its type
        // field.
        webView.addJavascriptInterface(new PasswordJsBridge(activity), "appInterface");

        loadPageUrl();
    }

    /**
     * Shows the password reset form when in reset mode.
     */
    void reloadIfReset () {
        // Only RESET mode re-shows the web view; other modes are left unchanged.
        if (mode == PasswordMode.RESET) {
            showWebView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart () {
        super.onStart();
        Dialog d = getDialog();
        // getDialog is null when the fragment is embedded rather than shown as a dialog; otherwise
        // the window is stretched to fill the screen.
        if (d != null) d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // activity is null when the fragment was created through the no-argument constructor.
        if (this.activity == null) return;
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (webView != null) {
            // The keyboard is hidden through the web view's window token; without a web view this
            // step is skipped.
            imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        }
        // Either the caller asked to finish on close, or the page reported a successful password
        // change.
        if (this.finishOnClose || this.finishAfterChange) {
            activity.finish();
            HttpRequest.logout(activity);
        }
        // Reverses the allowShortBreak(true) call made in loadUrl.
        UxCamTracker.allowShortBreak(activity, false);
    }
}
