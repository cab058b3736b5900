/*
 * Downloads one diagnosis report as a PDF off the UI thread and shows it in a PDFView of the
 * hosting activity. doInBackground builds the report URL from the stored single-sign-in token, the
 * base URL and the diagnosis ssid, and returns a stream only when the server answers HTTP 200,
 * otherwise null. onPostExecute hides the progress view and hands the stream to the viewer, whose
 * load and error callbacks log the outcome. The context must be an Activity that holds both view
 * ids, because onPostExecute casts it to look them up.
 */
package com.wellelor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.drmolescope.R;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.shockwave.pdfium.PdfDocument;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class RetrievePDFStream extends AsyncTask<Void, Void, InputStream> {
    private int diagnosis_ssid;
    private Context context;
    /**
     * Resource ids of the PDFView and its progress indicator, looked up only in onPostExecute on
     * the UI thread.
     */
    private int pdfViewId;
    private int pdfProgressViewId;

    RetrievePDFStream(Context context, int diagnosis_ssid, int pdfViewId, int pdfProgressViewId){
        this.context = context;
        this.diagnosis_ssid = diagnosis_ssid;
        this.pdfViewId = pdfViewId;
        this.pdfProgressViewId = pdfProgressViewId;
    }

    @Override
    protected InputStream doInBackground(Void... voids) {
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences), Context.MODE_PRIVATE);
            String token = preferences.getString(context.getString(R.string.key_single_sign_in_token), null);
            // The token, the base URL and the ssid fill the format string in that order, and the
            // result is appended to the base URL.
            String path = WelleLorApplication.BASE_URL + String.format(context.getString(R.string.url_authorize_token_external_report), token, WelleLorApplication.BASE_URL, diagnosis_ssid);
            URL url = new URL(path);
            urlConnection = (HttpURLConnection) url.openConnection();
            HttpRequest.getCookieManager(context);
            // getResponseCode sends the request; any status other than 200 leaves inputStream
            // null, so the viewer is never touched.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The body goes through readFully here, inside the try, because the finally block
                // disconnects the connection before the stream is returned.
                inputStream = PdfDownloadTask.readFully(new BufferedInputStream(urlConnection.getInputStream()));
            }
        } catch (IOException exception) {
            // URL and network failures are logged against the diagnosis, and the method falls
            // through to return null.
            ParseUtils.log(
                    context,
                    "Exception downloading pdf in androidPdfViewer. Exception is: " + exception.getMessage(),
                    ParseUtils.ActionType.read, SyncEntity.Type.DIAGNOSIS, diagnosis_ssid,
                    "", "none", ParseUtils.Level.error);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return inputStream;
    }


    @Override
    protected void onPostExecute(InputStream inputStream) {
        // A null stream means nothing was downloaded; the views are then left as they are.
        if (inputStream != null) {
            final PDFView pdfView = ((Activity) context).findViewById(pdfViewId);
            final View progressBarView = ((Activity) context).findViewById(pdfProgressViewId);
            progressBarView.setVisibility(View.GONE);
            pdfView.fromStream(inputStream).onLoad(new OnLoadCompleteListener() {
                @Override
                public void loadComplete(int nbPages) {
                    progressBarView.setVisibility(View.GONE);
                    pdfView.setBackgroundColor(ContextCompat.getColor(context, R.color.darkgrey));
                    // The document title read from the PDF metadata goes into the success log
                    // entry.
                    PdfDocument.Meta meta = pdfView.getDocumentMeta();
                    ParseUtils.log(context, "diagnosis report loaded. title: "+meta.getTitle(), ParseUtils.ActionType.read, SyncEntity.Type.DIAGNOSIS, diagnosis_ssid, "");
                }
            }).spacing(20).onError(new OnErrorListener() {
                @Override
                public void onError(Throwable t) {
                    // On a render error the viewer is hidden along with the progress view, so no
                    // empty viewer stays on screen.
                    pdfView.setVisibility(View.GONE);
                    progressBarView.setVisibility(View.GONE);
                    ParseUtils.log(
                            context,
                            "Error viewing pdf in androidPdfViewer. Error is: " + t.getMessage(),
                            ParseUtils.ActionType.read, SyncEntity.Type.DIAGNOSIS, diagnosis_ssid,
                            "", "none", ParseUtils.Level.error);
                }
            }).load();
        }
    }
}
