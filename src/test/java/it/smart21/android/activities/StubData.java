package it.smart21.android.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.R;
import it.smart21.android.gootta.activities.GoottaContentDetailsActivityCompat;

/** How the content-job tests open a content's details. */
final class StubData {

	private StubData() {
	}

	/** Opens the details of a content as a list does. */
	static GoottaContentDetailsActivityCompat openDetails(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoottaContentDetailsActivityCompat.class)
				.putExtra("Content", JobScreens.loadContent(id));
		final GoottaContentDetailsActivityCompat details =
				Robolectric.buildActivity(GoottaContentDetailsActivityCompat.class, intent).setup().get();
		// shown once the creator, loaded after the content, is on screen
		assertTrue(AppTestSupport.waitFor(() -> ((TextView) details.findViewById(R.id.tvContentCreatedBy)).length() > 0));
		return details;
	}
}
