/*
 * Fetches a diagnosis report PDF over HTTP on a background thread and shows it in the activity's
 * PDF viewer. onPreExecute shows the layout and a progress view and sets up the toolbars;
 * doInBackground gets a sign-in token, refreshing it once if needed, requests the report and reads
 * it fully into memory; onPostExecute hides the progress view and either loads the PDF or shows a
 * connection error. Both UI callbacks look up the same three views by id and do nothing if any is
 * missing. When syncAfterDownload is set, a successful download also marks the report as seen and
 * broadcasts a sync request.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.drmolescope.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.shockwave.pdfium.PdfDocument;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Handles the task of downloading the report within an AsyncTask. Also configures AndroidPDFViewer
 * when it is loaded and shows any errors.
 */
class PdfDownloadTask extends AsyncTask<Void, Void, InputStream> {

  /**
   * Read from both the background thread and the UI thread.
   */
  protected final Activity activity;
  private final Diagnosis report;
  /** Indicates whether a sync should be started after a download has completed. */
  private final boolean syncAfterDownload;
  /** Provides path to download. */
  protected final String downloadPath;
  /**
   * Empty unless changed before execute(); onPreExecute puts it on the toolbar.
   */
  protected String title;
  private final int diagnosisId;

  PdfDownloadTask(Activity activity, Diagnosis report, String path, boolean syncAfterDownload) {
    this.activity = activity;
    this.diagnosisId = report.getId();
    this.report = report;
    this.syncAfterDownload = syncAfterDownload;
    this.downloadPath = path;
    this.title = "";
  }

  /**
   * Returns the stored token only when both the token and its expiry are present and
   * isDateAtOrAfter reports false for DateFormatter.isoTimestamp(0) against the expiry; otherwise
   * it logs and returns null.
   */
  private String getSignInToken() {
    SharedPreferences sharedPref =
        activity.getSharedPreferences(
            activity.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
    String signInToken =
        sharedPref.getString(activity.getString(R.string.key_single_sign_in_token), null);
    String expiresAt =
        sharedPref.getString(activity.getString(R.string.key_single_sign_in_token_expiration_date), null);

    if (signInToken != null && expiresAt != null) {
      if (!PasswordPolicyFragment.isDateAtOrAfter(DateFormatter.isoTimestamp(0), expiresAt))
        return signInToken;
    }

    AppLogger.logInfo(activity, "token not valid");
    return null;
  }

  /**
   * If no usable token is stored, this runs SingleSignOnTokenTask's work on the calling thread,
   * then reads the store once more; it can still return null, which doInBackground treats as a
   * failed download.
   */
  private String getValidToken() {
    String result = getSignInToken();
    if (result == null) {
      new SingleSignOnTokenTask(activity).doInBackground();
      result = getSignInToken();
    }
    return result;
  }

  private void configureView(View v) {
    UxCamTracker.occludeSensitiveView(activity, v);
  }

  /** Reads the whole stream into memory and closes it. */
  static InputStream readFully(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
      return new ByteArrayInputStream(out.toByteArray());
    } finally {
      in.close();
    }
  }
  /** Handles clicks on the toolbar's back button. */
  private void onBackClicked(View v) {
    activity.onBackPressed();
    if (activity instanceof BaseActivity) ((BaseActivity) activity).onNavigatedBack();
  }

  /**
   * A dialog is used only in a partner build with a non-empty path and a positive diagnosis id;
   * every other case gets a short toast.
   */
  private void showConnectionError() {
    if (WelleLorApplication.isPartnerBuild()
        && downloadPath != null
        && !downloadPath.isEmpty()
        && diagnosisId > 0) {
      DiagnosisViewHelper.showErrorDialog(activity);
    } else {
      Toast.makeText(activity.getApplicationContext(), R.string.error_connection, Toast.LENGTH_SHORT)
          .show();
    }
  }

  @Override
  protected InputStream doInBackground(Void... voids) {
    String authorizeToken = getValidToken();
    InputStream inputStream = null;
    if (authorizeToken == null) {
      return null;
    }
    URL url;
    HttpURLConnection urlConnection = null;

    try {
      // The format string gets the token, the base URL and downloadPath, and the result is
      // prefixed with the base URL again.
      String urlString = WelleLorApplication.baseUrl + String.format(
          activity.getString(R.string.url_authorize_token_next), authorizeToken,
          WelleLorApplication.baseUrl,
          downloadPath);
      url = new URL(urlString);
      urlConnection = (HttpURLConnection) url.openConnection();
      HttpRequest.createCookieManager(activity);
      // getResponseCode sends the request, so the cookie manager is set up just before the call
      // goes out.
      if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        inputStream = readFully(new BufferedInputStream(urlConnection.getInputStream()));
        // The report is marked seen and a sync is broadcast once the report has been read, before
        // it is rendered. This happens even if rendering fails afterwards.
        if (syncAfterDownload) {
          DiagnosisRepository repo = DiagnosisRepository.getInstance(activity);
          report.setDermtechLabReportSeenByPatient(true);
          repo.saveDiagnosis(report);
          activity.sendBroadcast(new Intent("com.wellelor.ACTION_SYNC"));
        }
      } else {
        // Any non-200 response leaves inputStream null, so onPostExecute shows the connection
        // error.
        AppLogger.logInfo(activity, "Error response from server: " + urlConnection.getResponseCode());
      }
    } catch (IOException e1) {
      // Any IOException from building the URL, connecting or reading the response is logged against
      // diagnosisId, and the download is treated like a failed one.
      AppLogger.logResult(activity, "Exception downloading pdf in androidPdfViewer. Exception is: " + e1.getMessage(), AppLogger.ActionType.read, SyncedRecord.EntityType.DIAGNOSIS, diagnosisId, "", "none", AppLogger.Severity.error);
      return null;
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    return inputStream;
  }

  @Override
  protected void onPostExecute(final InputStream inputStream) {
    final View layoutView = activity.findViewById(R.id.pdf_layout_view);
    final PDFView pdfView = activity.findViewById(R.id.pdf_view);
    final View progressView = activity.findViewById(R.id.pdf_progress_view);
    // If the activity no longer has the PDF views, the result is dropped without any message.
    if (layoutView == null || pdfView == null || progressView == null) {
      return;
    }
    progressView.setVisibility(View.GONE);
    if (inputStream == null) {
      layoutView.setVisibility(View.GONE);
      showConnectionError();
    } else {
      // spacing(20) sets the gap between pages; onLoad darkens the background and logs the title,
      // and onError hides the layout and shows the same error as a failed download.
      pdfView.fromStream(inputStream)
          .onLoad(
              new OnLoadCompleteListener() {
                @Override
                public void loadComplete(int nbPages) {
                  pdfView.setBackgroundColor(ContextCompat.getColor(activity, R.color.darkgrey));
                  PdfDocument.Meta meta = pdfView.getDocumentMeta();
                  AppLogger.logSuccess(activity, "diagnosis report loaded. title: " + meta.getTitle(), AppLogger.ActionType.read, SyncedRecord.EntityType.DIAGNOSIS, diagnosisId, "");
                }
              }).spacing(20).onError(new OnErrorListener() {
        @Override
        public void onError(Throwable t) {
          layoutView.setVisibility(View.GONE);
          showConnectionError();
          AppLogger.logResult(activity, "Error viewing pdf in androidPdfViewer. Error is: " + t.getMessage(), AppLogger.ActionType.read, SyncedRecord.EntityType.DIAGNOSIS, diagnosisId, "", "none", AppLogger.Severity.error);
        }
      }).load();
    }
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();

    final View layoutView = activity.findViewById(R.id.pdf_layout_view);
    final PDFView pdfView = activity.findViewById(R.id.pdf_view);
    final View progressView = activity.findViewById(R.id.pdf_progress_view);
    if (layoutView == null || pdfView == null || progressView == null) {
      return;
    }
    Toolbar toolbar = layoutView.findViewById(R.id.toolbar);
    // onBackClicked performs the activity's back action and, for a BaseActivity, also calls
    // onNavigatedBack.
    toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
    toolbar.setTitle(title);
    Toolbar bottomToolbar = layoutView.findViewById(R.id.toolbar_bottom);
    bottomToolbar.setVisibility(View.GONE);
    layoutView.setVisibility(View.VISIBLE);
    pdfView.setVisibility(View.VISIBLE);
    // recycle() clears any previously loaded document so the new one starts from an empty view.
    pdfView.recycle();
    pdfView.setBackgroundColor(activity.getResources().getColor(R.color.greyTransparent));
    progressView.setVisibility(View.VISIBLE);
    ThemeHelper.styleToolbar(activity, bottomToolbar);
    configureView(pdfView);
  }
}
