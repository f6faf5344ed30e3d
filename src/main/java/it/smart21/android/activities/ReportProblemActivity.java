package it.smart21.android.activities;

import android.net.Uri;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;

/**
 * "Report a problem" page of the application menu: the web form at report_problem_link, for the
 * app's tenant and, when a user is logged, with the user's credentials.
 */
public class ReportProblemActivity extends WebViewActivity {
	private static final String TAG = "ReportProblemActivity";

	@Override
	protected String getUrl() {
		String reportProblemLink = getResources().getString(R.string.report_problem_link);
		String wordpressTenant = getResources().getString(R.string.wordpress_tenant);
		String wordpressDomain = getResources().getString(R.string.wordpress_domain);

		String url = String.format("%s?tenant=%s&domain=%s", reportProblemLink, wordpressTenant, wordpressDomain);

		User user = FUtils.getUserLogged(this);
		if (user != null) {
			url += "&basicAuth=" + Uri.encode(user.getBasicAuth());
		}
		Log.d(TAG, "getUrl: " + reportProblemLink);
		return url;
	}

}
