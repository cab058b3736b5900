package com.wellelor;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.drmolescope.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Fragment that offers to share the app or to continue.
 */
public class ShareAppFragment extends QuestionnaireBaseFragment {

	public static ShareAppFragment newInstance() {
		return new ShareAppFragment();
	}

	/**
	 * Shares the learn-more URL as text, with the app name and subtitle on separate lines as the
	 * title.
	 */
	private void shareApp(Activity activity) {
		// the URL that will be shared
		final String url = activity.getString(R.string.url_learn_more);

		// implement the sharing functionality
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, url);

		// include the app title in the sharing text
		final String appName = activity.getString(R.string.app_name);
		final String appSubtitle = activity.getString(R.string.app_name_subtitle);
		final String appTitle = TextUtils.join("\n", new String[]{appName, appSubtitle});
		intent.putExtra(Intent.EXTRA_TITLE, appTitle);

		// include the app icon in an image attachment
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setClipData(ClipData.newRawUri("", getAppIconUri(activity)));
		activity.startActivity(Intent.createChooser(intent, appName));
	}

	/**
	 * Rewrites the same file in the internal files directory on each share. Any exception is
	 * logged and null is returned.
	 */
	private Uri getAppIconUri(Activity activity) {
		Uri uri = null;
		try {
			// create a temporary bitmap of the app icon drawable that will be copied into the file
			Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), 2131230851);

			// save the bitmap in a file and attach it
			String fileName = "app_icon.png";
			File file = new File(activity.getFilesDir(), fileName);
			BitmapUtils.compressWithinLimit(bitmap, 0, Bitmap.CompressFormat.PNG, new FileOutputStream(file));

			// a content URI can be returned for that file
			String authority = "com.drmolescope.fileprovider";
			// getUriForFile throws unless a provider is registered under this authority with paths
			// covering the files directory.
			uri = FileProvider.getUriForFile(activity, authority, file);

		} catch (Exception e) {
			AppLogger.logException(activity, e, getClass(), "Exception in getAppIcon",
					"", AppLogger.ActionType.none, "", "");
		}

		return uri;
	}

	private static void onContinueClick(Activity activity, View view) {
		ActivityNavigator.openDashboard(activity, true);
	}

	private void onShareClick(Activity activity, View view) {
		shareApp(activity);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_share_account, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// add click listeners
		Activity activity = getActivity();
		// Outside a BaseActivity the buttons get no listeners.
		if (!(activity instanceof BaseActivity)) {
			return;
		}
		((BaseActivity) activity).setFullscreen(true);

		// The lambdas keep the activity captured here.
		view.findViewById(R.id.continue_button).setOnClickListener(v -> onContinueClick(activity, v));
		view.findViewById(R.id.share_button).setOnClickListener(v -> onShareClick(activity, v));
	}
}
