package it.smart21.android.gootta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import it.smart21.android.model.Category;
import it.smart21.android.model.Content;
import it.smart21.android.model.Shop;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentsSearchByIdLoader;
import it.smart21.android.model.User;
import it.smart21.android.uploads.manager.UploadPendant;
import it.smart21.android.uploads.manager.UploadsPendantManager;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.OnContentUploadedCallback;
import java.util.UUID;

import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.activities.GoottaContentDetailsActivityCompat;

/** Screen steps shared by the job tests (the way the app joins its screens). */
public final class JobScreens {

	private JobScreens() {
	}

	/** Starts the activity the given one started for a result, as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/**
	 * Hands the finished activity's result back to the one that started it, by the request code it
	 * used (equal intents, as the category levels start, are not told apart by receiveResult).
	 */
	public static void giveBack(Activity from, Activity finished) {
		assertTrue(finished.isFinishing());
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		while (!started.intent.getComponent().getClassName().equals(finished.getClass().getName())) {
			started = shadowOf(from).getNextStartedActivityForResult();
		}
		shadowOf(from).callOnActivityResult(started.requestCode, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	/** Forgets the activities started so far, so that nextStartedActivity sees only the next ones. */
	public static void forgetStarted() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// dropped
		}
	}

	/** Forgets the activities started for a result so far (the list is shared by all activities). */
	public static void forgetStartedForResult(Activity any) {
		while (shadowOf(any).getNextStartedActivityForResult() != null) {
			// dropped
		}
	}

	/** The text of the rows the list shows (laid out on a tall screen). */
	public static String rowsText(RecyclerView list) {
		ShadowLooper.idleMainLooper();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return textOf(list);
	}

	/** The items of a list view's adapter, one a line. */
	public static String items(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			sb.append(list.getAdapter().getItem(i)).append('\n');
		}
		return sb.toString();
	}

	/** The first view of that type in the tree (depth first), or null. */
	public static <T extends View> T findView(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = findView(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Lays the list out and clicks the row showing that text. */
	public static void clickRow(RecyclerView list, String label) {
		rowsText(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (textOf(list.getChildAt(i)).contains(label)) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + label + " in: " + textOf(list));
	}

	/** Clicks the clickable text view of the screen (depth first) that shows exactly that text. */
	public static void clickText(Activity activity, String text) {
		View view = findText(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no view " + text);
		}
		view.performClick();
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isClickable()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static String textOf(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) view;
			for (int i = 0; i < g.getChildCount(); i++) {
				sb.append(textOf(g.getChildAt(i))).append(' ');
			}
		}
		return sb.toString();
	}

	/** Waits until the server's answer to the GET contains the text, and returns the answer. */
	public static String waitForServer(final String url, final String text) {
		final String[] answer = { "" };
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				answer[0] = AppTestSupport.get(url);
				return answer[0].contains(text);
			}
		});
		return answer[0];
	}

	/** Waits for a push of the content to that user among those the stand-in server sent. */
	public static boolean waitForPush(final String to, final String contentId) {
		return AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return pushed(to, contentId);
			}
		});
	}

	/** Whether the stand-in server sent a push of the content to that user (it keeps them in its store only). */
	public static boolean pushed(String to, String contentId) {
		for (Map<String, Object> push : AppTestSupport.<List<Map<String, Object>>>stored("pushes")) {
			if (to.equals(push.get("to")) && contentId.equals(push.get("contentId"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Queues a request of that user in the app's pending uploads and uploads it, as the ask wizard's
	 * preview does; returns the id the server gave it (null when the upload failed and stays pending).
	 */
	public static String upload(User user, String title) {
		Content request = new Content();
		request.setTitle(title);
		request.setDescription("Serve aiuto entro domani #Richiesta");
		request.setCategoryObject(new Category("/gootta/casa/idraulico", "idraulico", "Idraulico", "/gootta/casa",
				"/gootta/casa/idraulico", "deal", true, 30));
		request.setShopObject(new Shop("shop_navigli", "Ferramenta Navigli", "", "45.4520", "9.1760", "Italia", "Milano",
				"", "", "", "", "", "", "", "", "", "", ""));
		UploadsPendantManager manager = ((MyApplication) RuntimeEnvironment.getApplication()).getUploadPendantManager();
		final String pendingId = UUID.randomUUID().toString();
		final String[] uploaded = { null };
		manager.add(new UploadPendant(pendingId, request, 0));
		manager.executeUpload(pendingId, user, new OnContentUploadedCallback() {
			@Override
			public void onContentUploaded(Content content, String contentId) {
				uploaded[0] = contentId;
			}
		});
		final UploadsPendantManager pending = manager;
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				for (UploadPendant upload : pending.getUploadsPendant()) {
					if (upload.getId().equals(pendingId)) {
						return upload.getState() == 3;
					}
				}
				return uploaded[0] != null;
			}
		});
		return uploaded[0];
	}

	/** The content as the app loads it from the server (ContentsSearchByIdLoader). */
	public static Content loadContent(String id) {
		final Content[] found = { null };
		ContentsSearchByIdLoader loader = new ContentsSearchByIdLoader(RuntimeEnvironment.getApplication());
		loader.setStartPage(0);
		loader.setPageSize(1);
		loader.setContentId(id);
		loader.setUserAsking(FUtils.getUserLogged(RuntimeEnvironment.getApplication()));
		loader.setCurrentLocation(FUtils.getCurrentLocation(RuntimeEnvironment.getApplication()));
		loader.getContentDAO().setDelegate(new ContentLoaderDelegate() {
			@Override
			public void contentsLoaded(List<Content> contents, String error_message) {
				found[0] = contents.get(0);
			}
		});
		loader.loadContents();
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return found[0] != null;
			}
		});
		return found[0];
	}

	/**
	 * A swipe down: the layout hands the end of the gesture to the listener the fragment set on it
	 * (its spinner animation does not run here, so the test hands it over).
	 */
	public static void swipeDown(SwipeRefreshLayout swipe) throws Exception {
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
	}

	/** Opens the details of a content as a list does, once its creator (loaded after it) is on screen. */
	public static GoottaContentDetailsActivityCompat openDetails(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoottaContentDetailsActivityCompat.class)
				.putExtra("Content", loadContent(id));
		final GoottaContentDetailsActivityCompat details =
				Robolectric.buildActivity(GoottaContentDetailsActivityCompat.class, intent).setup().get();
		assertTrue(AppTestSupport.waitFor(() -> ((TextView) details.findViewById(R.id.tvContentCreatedBy)).length() > 0));
		return details;
	}

	/** Taps a date field and answers its date, then its time picker, as a user does. */
	public static void pickDateTime(Activity step, int field, int year, int month, int day, int hour, int minute) {
		step.findViewById(field).performClick();
		ShadowLooper.idleMainLooper();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
