/*
 * Shows which social account and email a login uses, placing the Google or Facebook login fragment
 * into layout_login_social and tagging the screen in UxCam for those two providers. Both values
 * come only from the two-argument constructor; the no-argument one sets empty strings, which shows
 * no provider fragment, an empty email and no tag.
 */
package com.wellelor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.drmolescope.R;

public class LoginSocialFragment extends QuestionnaireBaseFragment {

	private final String	emailAddress;
	private final String	loginProvider;

	public LoginSocialFragment() {
		super();
		emailAddress = "";
		loginProvider = "";
	}

	public LoginSocialFragment(String emailAddress, String loginProvider) {
		super();
		this.emailAddress = emailAddress;
		this.loginProvider = loginProvider;
	}

	/**
	 * Inflates the social login layout, shows the login fragment of the provider and the e-mail address in use.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_login_social, container, false);
		FragmentActivity activity = getActivity();

		// Without an activity the empty layout is returned, with no provider fragment and no
		// email.
		if (activity == null)
			return view;

		// Display the social login fragment of the provider in use (Google or Facebook)
		String prompt = activity.getString(R.string.login_text_social);
		Fragment prefilledField = null;

		// Matching is exact and case-sensitive; any other provider leaves the container empty.
		if ("Google".equals(loginProvider))
			prefilledField = GoogleLoginFragment.newInstance(prompt);

		else if ("Facebook".equals(loginProvider))
			prefilledField = FacebookLoginFragment.newInstance(prompt);

		if (prefilledField != null) {
			// Uses the activity's fragment manager, so the container is found in the activity's
			// hierarchy; replace swaps out any fragment already there instead of stacking a second
			// one.
			activity.getSupportFragmentManager().beginTransaction()
					.replace(R.id.layout_login_social, prefilledField)
					.commit();
		}

		TextView emailSocial = view.findViewById(R.id.email_address_used);
		// The email view is occluded before its text is set, whether or not tracking is disabled.
		UxCamTracker.occludeSensitiveView(activity, emailSocial);
        emailSocial.setText(emailAddress);

		return view;
	}

	@Override
	protected void onDataRefresh() {

		super.onDataRefresh();

		// Skips tagging when tracking is off or the provider is null.
		if (UxCamTracker.isTrackingDisabled(getContext()) || loginProvider == null)
			return;

		if (loginProvider.equals("Google")) {
			UxCamTracker.tagScreenName(getContext(), "Login", "Google", "Account");
		} else if (loginProvider.equals("Facebook")) {
			UxCamTracker.tagScreenName(getContext(), "Login", "Facebook", "Account");
		}
	}
}
