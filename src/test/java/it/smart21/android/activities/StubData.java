package it.smart21.android.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.R;
import it.smart21.android.gootta.activities.GoottaContentDetailsActivityCompat;

/** How the content-job tests open a content's details. */
final class StubData {

	private StubData() {
	}

	/**
	 * Opens the details of a content as a list does. As on a device, the screen (with its menu) is up
	 * before the server answers: the loads it starts go to the background threads once it is shown.
	 */
	static GoottaContentDetailsActivityCompat openDetails(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoottaContentDetailsActivityCompat.class)
				.putExtra("Content", JobScreens.loadContent(id));
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		final GoottaContentDetailsActivityCompat details;
		try {
			details = Robolectric.buildActivity(GoottaContentDetailsActivityCompat.class, intent).setup().get();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		for (Runnable task : held) {
			AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		}
		// shown once the creator, loaded after the content, is on screen
		assertTrue(AppTestSupport.waitFor(() -> ((TextView) details.findViewById(R.id.tvContentCreatedBy)).length() > 0));
		return details;
	}
}
