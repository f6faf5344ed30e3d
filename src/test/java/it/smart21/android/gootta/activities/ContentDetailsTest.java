/*
 * Tests the content details screen against the server: opening it from the home list, or from an
 * intent built from the server's JSON, then checking what its fields show and using the like,
 * comment, share and delete actions. Each action is confirmed by reading the server back.
 * openFromHome drives MainActivity's home list to a row, while details and open build and wait on
 * the screen directly. Tests that change state create their own content with upload and do not
 * edit shared content. setUp leaves every test logged out, with no Facebook session and no
 * identity file property.
 */
package it.smart21.android.gootta.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.util.Arrays;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.AccessAppActivity;
import it.smart21.android.activities.CommentsListActivity;
import it.smart21.android.activities.GoogleMapsActivity;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.activities.ShopInfoActivity;
import it.smart21.android.activities.UsersLikesContentListActivity;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.fragments.TabHomeFragment;
import it.smart21.android.model.Comment;
import it.smart21.android.model.Content;
import it.smart21.android.model.Shop;
import it.smart21.android.model.User;
import it.smart21.android.parser.ContentParser;
import it.smart21.android.utils.FUtils;

/** The jobs that start on the details screen: view a content, like it, comment on it, share it, delete one's own. */
@RunWith(RobolectricTestRunner.class)
public class ContentDetailsTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		// Clearing the logged user and the Facebook session, and removing the property that the
		// share test sets, keeps one test's login state out of the next.
		FUtils.setLoggedUser(null, RuntimeEnvironment.getApplication());
		LoginManager.getInstance().logOut();
		System.clearProperty("facebook.identity.file");
	}

	/** Opens the home tab, taps the row with the title and opens the details screen the tap asks for. */
	private static GoottaContentDetailsActivityCompat openFromHome(final String title) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHomeFragment home = null;
		// The home fragment is taken from the fragment manager; if there were several
		// TabHomeFragments, the last one would win.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof TabHomeFragment) {
				home = (TabHomeFragment) f;
			}
		}
		final ListView list = home.getListView();
		final int[] at = { -1 };
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				ListAdapter a = list.getAdapter();
				// The adapter's count includes footer rows, so the loop stops before them and
				// casts only real Content rows; at[0] keeps the last row with a matching title.
				for (int i = 0; a != null && i < a.getCount() - list.getFooterViewsCount(); i++) {
					if (title.equals(((Content) a.getItem(i)).getTitle())) {
						at[0] = i;
					}
				}
				// This runs only while the title is still missing and an adapter exists, so a list
				// that already shows the row is not moved.
				if (at[0] < 0 && a != null) {
					// scrolls to the end, where the list asks for the next page
					list.setSelection(a.getCount() - 1);
					// The layout at 480x800 applies the new selection in this run, so the end row
					// is bound and the next page can load before the next check.
					list.layout(0, 0, 480, 800);
				}
				return at[0] >= 0;
			}
		});
		// The click is given a newly made row view for that position; the app then starts the
		// details screen for a result.
		list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
		Intent details = shadowOf(main).getNextStartedActivityForResult().intent;
		// The same start is also in the application's started list, and it is removed so that
		// later nextStartedActivity calls see only what the details screen starts.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return open(details);
	}

	/** Opens the details of a content as the server gives it, as a notification does. */
	private static GoottaContentDetailsActivityCompat open(String id) throws Exception {
		// The screen gets the content as the server has it, without passing through a list.
		return open(details(id));
	}

	private static Intent details(String id) throws Exception {
		// The product JSON is parsed by the app's ContentParser, and the first content goes into
		// the "Content" extra that the details screen reads.
		Content content = new ContentParser(RuntimeEnvironment.getApplication())
				.parse(new JSONObject(AppTestSupport.get("http://localhost/api/products/" + id))).get(0);
		return new Intent(RuntimeEnvironment.getApplication(), GoottaContentDetailsActivityCompat.class)
				.putExtra("Content", content);
	}

	private static GoottaContentDetailsActivityCompat open(Intent intent) {
		final GoottaContentDetailsActivityCompat d = Robolectric
				.buildActivity(GoottaContentDetailsActivityCompat.class, intent).setup().get();
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				// The screen is ready once the creator name is filled; a toast also ends the wait,
				// which is the error path when the content cannot be loaded.
				return text(d, R.id.tvContentCreatedBy).length() > 0 || ShadowToast.getLatestToast() != null;
			}
		});
		return d;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static MenuItem menuItem(Activity a, int id) {
		// Items are looked up in the toolbar's menu, so their visibility is what the activity set
		// for the current user.
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/** Holds when the server counts that many likes of the content. */
	private static AppTestSupport.Condition likesOnServer(final String id, final String count) {
		return new AppTestSupport.Condition() {
			public boolean holds() {
				// Any failure to fetch or parse the product, for example when it has been deleted,
				// counts as false and does not throw.
				try {
					String body = AppTestSupport.get("http://localhost/api/products/" + id);
					return count.equals(new JSONObject(body).getJSONArray("items").getJSONObject(0).getString("likesCount"));
				} catch (Exception e) {
					return false;
				}
			}
		};
	}

	/** A content the user adds on the server (newest, so first in the home list); its id. */
	private static String upload(String user, String title) {
		// The password is the user name plus "123", the same pattern the tests use with logIn; the
		// content goes in the arredamento category with a fixed lat and lon.
		return AppTestSupport.upload(user, user + "123", "title", title, "description", "Usata", "category",
				"/gootta/annunci/arredamento", "lat", "45.47", "lon", "9.19");
	}

	@Test
	public void viewAContentFromTheHomeList() {
		// The device location is set here; tvPoiAndDistance shows a distance only with a location,
		// unlike c6 below, which is opened without one.
		AppTestSupport.locatedInMilan();
		final GoottaContentDetailsActivityCompat d = openFromHome("Riparazione perdite in 24 ore");
		// The shop's address fills in after the other fields, so the test waits for it before
		// checking the rest.
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				return text(d, R.id.tvPoiAddress).length() > 0;
			}
		});

		assertEquals("Riparazione perdite in 24 ore", text(d, R.id.tvTitle));
		// The description is shown with its link text taken out, which leaves "su .", and the link
		// is the single child of boxLinks.
		assertEquals("Intervento idraulico a domicilio entro un giorno. Dettagli su .", text(d, R.id.tvDescription));
		RelativeLayout links = (RelativeLayout) d.findViewById(R.id.boxLinks);
		assertEquals(1, links.getChildCount());
		assertEquals("la nostra pagina", ((TextView) links.getChildAt(0)).getText().toString());
		// Worked numbers: start price 80.00 with strike-through, end price 60.00, and a discount
		// of (60 - 80) / 80 = -25%.
		assertEquals("\u20AC 80.00", text(d, R.id.tvStartPrice));
		assertTrue((((TextView) d.findViewById(R.id.tvStartPrice)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("\u20AC 60.00", text(d, R.id.tvEndPrice));
		assertEquals("-25%", text(d, R.id.tvDiscount));
		// Dates are matched by pattern rather than by value because they depend on the day the
		// test runs; for the same reason, the remaining time may be 19 or 20 days.
		assertTrue(text(d, R.id.tvValidity).matches("Valido dal \\d\\d \\w+ \\d{4} al \\d\\d \\w+ \\d{4}"));
		assertTrue(text(d, R.id.tvRemainingTime).matches("(19|20) giorni \\d\\d:\\d\\d"));
		assertEquals("mario", text(d, R.id.tvContentCreatedBy));
		assertEquals("2 days ago", text(d, R.id.tvContentCreatedOn));
		assertTrue(shown(d, R.id.certified_user_icon));
		assertEquals("Bottega in Piazza", text(d, R.id.tvPoiName));
		assertEquals("Milano - 0 m", text(d, R.id.tvPoiAndDistance));
		assertEquals("Piazza del Duomo 1, 20121 Milano MI, Italia", text(d, R.id.tvPoiAddress));
		assertEquals("bottega@mail.example", text(d, R.id.tvEmail));

		// Each tap is checked by the intent it starts: the link opens the shop page, tvPhone
		// starts ACTION_DIAL, and tvEmail starts a wrapping intent whose EXTRA_INTENT holds the
		// mailto.
		links.getChildAt(0).performClick();
		assertEquals("http://localhost/web/shop/shop_piazza_duomo", AppTestSupport.nextStartedActivity().getDataString());
		assertEquals("Chiama", text(d, R.id.tvPhone));
		d.findViewById(R.id.tvPhone).performClick();
		Intent dial = AppTestSupport.nextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+39 02 1234567", dial.getDataString());
		d.findViewById(R.id.tvEmail).performClick();
		Intent mail = ((Intent) AppTestSupport.nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
		assertEquals("mailto:bottega@mail.example", mail.getDataString());
		// The map intent carries the shop as the "Poi" extra, and GoogleMapsActivity built from it
		// shows the same address.
		d.findViewById(R.id.ivPoiMap).performClick();
		Intent map = AppTestSupport.nextStartedActivity();
		assertEquals(GoogleMapsActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("45.4642", ((Shop) map.getSerializableExtra("Poi")).getLat());
		GoogleMapsActivity maps = Robolectric.buildActivity(GoogleMapsActivity.class, map).setup().get();
		assertEquals("Piazza del Duomo 1, 20121 Milano MI, Italia", text(maps, R.id.tvPoiAddress));
		// The shop name opens ShopInfoActivity with the shop's id as PoiId.
		d.findViewById(R.id.tvPoiName).performClick();
		Intent shop = AppTestSupport.nextStartedActivity();
		assertEquals(ShopInfoActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("shop_piazza_duomo", shop.getStringExtra("PoiId"));
	}

	@Test
	public void likeUnlikeAndSeeWhoLiked() throws Exception {
		// One user creates the content and another likes it, so the count starts at 0 and the
		// liker is the only entry in the list.
		final String id = upload("lucia", "Lampada da scrivania");
		AppTestSupport.logIn("ospite", "ospite123");
		final GoottaContentDetailsActivityCompat d = openFromHome("Lampada da scrivania");
		final TextView like = (TextView) d.findViewById(R.id.tvBtnLike);
		assertEquals("Mi piace", like.getText().toString());
		assertEquals("0 persone hanno messo mi piace", text(d, R.id.tvLikesCount));
		// With no likes, tapping the count starts nothing.
		d.findViewById(R.id.tvLikesCount).performClick();
		assertNull(shadowOf(d).getNextStartedActivity());

		// The label and the count change at once on tap, while the server count is awaited
		// separately; 1 takes the singular "persona" and 0 the plural.
		like.performClick();
		assertEquals("Non mi piace più", like.getText().toString());
		assertEquals("1 persona ha messo mi piace", text(d, R.id.tvLikesCount));
		assertTrue(AppTestSupport.waitFor(likesOnServer(id, "1")));

		d.findViewById(R.id.tvLikesCount).performClick();
		Intent likers = AppTestSupport.nextStartedActivity();
		assertEquals(UsersLikesContentListActivity.class.getName(), likers.getComponent().getClassName());
		UsersLikesContentListActivity list = Robolectric.buildActivity(UsersLikesContentListActivity.class, likers).setup().get();
		final ListView users = (ListView) list.findViewById(android.R.id.list);
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				// Footer rows are in the adapter count, so the likers have loaded only when the
				// count is greater than the number of footers.
				return users.getAdapter() != null && users.getAdapter().getCount() > users.getFooterViewsCount();
			}
		});
		assertEquals(1, users.getAdapter().getCount() - users.getFooterViewsCount());
		assertEquals("ospite", ((User) users.getAdapter().getItem(0)).getUsername());

		// A second tap undoes the like, both on screen and on the server.
		like.performClick();
		assertEquals("Mi piace", like.getText().toString());
		assertEquals("0 persone hanno messo mi piace", text(d, R.id.tvLikesCount));
		assertTrue(AppTestSupport.waitFor(likesOnServer(id, "0")));
	}

	@Test
	public void pricesDatesAndDistancesAsTheDetailsShowThem() throws Exception {
		// c9: an ad with one price and no dates
		GoottaContentDetailsActivityCompat d = open("c9");
		// A single price shows as the end price; the struck-through start price, the discount,
		// both date boxes and the shop box are all hidden.
		assertEquals("\u20AC 150.00", text(d, R.id.tvEndPrice));
		assertFalse(shown(d, R.id.tvStartPrice));
		assertFalse(shown(d, R.id.tvDiscount));
		assertFalse(shown(d, R.id.boxValidity));
		assertFalse(shown(d, R.id.boxRemainingTime));
		assertFalse(shown(d, R.id.boxPoi));

		// c6: an event at a shop that has ended, seen without a location
		d = open("c6");
		// No price box at all; the validity dates still show, the remaining time reads "Scaduto",
		// and without a location the distance is "non disponibile".
		assertFalse(shown(d, R.id.boxPrice));
		assertTrue(text(d, R.id.tvValidity).matches("Valido dal \\d\\d \\w+ \\d{4} al \\d\\d \\w+ \\d{4}"));
		assertEquals("Scaduto", text(d, R.id.tvRemainingTime));
		assertEquals("Milano - distanza non disponibile", text(d, R.id.tvPoiAndDistance));
	}

	@Test
	public void aContentGoneFromTheServerShowsTheError() throws Exception {
		String id = upload("mario", "Armadio");
		// The intent is built while the content exists and the content is deleted afterwards, so
		// the screen opens with a content the server no longer has, and open() returns on the
		// toast.
		Intent intent = details(id);
		AppTestSupport.call("http://localhost/api/products/" + id + "/delete", "mario", "mario123", null);
		GoottaContentDetailsActivityCompat d = open(intent);
		// The screen shows the generic error toast and leaves the creator field empty.
		assertEquals(d.getString(R.string.message_generic_exception), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(d, R.id.tvContentCreatedBy));
	}

	@Test
	public void likeAndCommentAskToSignInAndOnlyTheCreatorMayDelete() throws Exception {
		GoottaContentDetailsActivityCompat d = open("c1");
		// When logged out, like and comment each start AccessAppActivity for a result, and delete
		// is hidden.
		d.findViewById(R.id.tvBtnLike).performClick();
		assertEquals(AccessAppActivity.class.getName(), shadowOf(d).getNextStartedActivityForResult().intent.getComponent().getClassName());
		d.findViewById(R.id.tvBtnComments).performClick();
		assertEquals(AccessAppActivity.class.getName(), shadowOf(d).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(menuItem(d, R.id.actionbar_delete).isVisible());

		// Logged in, but not as the creator of c1, the user still sees no delete.
		AppTestSupport.logIn("mario", "mario123");
		assertFalse(menuItem(open("c1"), R.id.actionbar_delete).isVisible());

		// one's own content, already gone from the server when the delete is confirmed
		String id = upload("mario", "Cassettiera");
		// The content is opened and then deleted on the server, so the confirmed delete fails: the
		// error toast appears and the screen stays open.
		d = open(id);
		AppTestSupport.call("http://localhost/api/products/" + id + "/delete", "mario", "mario123", null);
		MenuItem delete = menuItem(d, R.id.actionbar_delete);
		assertTrue(delete.isVisible());
		// The delete item is passed straight to onOptionsItemSelected, and its confirm dialog's
		// positive button starts the delete.
		d.onOptionsItemSelected(delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				return ShadowToast.getLatestToast() != null;
			}
		}));
		assertEquals(d.getString(R.string.content_delete_error), ShadowToast.getTextOfLatestToast());
		assertFalse(d.isFinishing());
	}

	/** The comments of a content on the server: their texts in order. */
	private static String commentsOnServer(String id) throws Exception {
		// The comments on the server become "createdBy: text" lines in the server's order; with no
		// comments the result is "".
		JSONArray items = new JSONObject(AppTestSupport.get("http://localhost/api/comments/" + id)).getJSONArray("items");
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < items.length(); i++) {
			texts.append(items.getJSONObject(i).getString("createdBy")).append(": ").append(items.getJSONObject(i).getString("text")).append('\n');
		}
		return texts.toString();
	}

	@Test
	public void commentListAddAndDelete() throws Exception {
		// The commenter is not the creator of the content.
		final String id = upload("lucia", "Tavolo in legno");
		AppTestSupport.logIn("mario", "mario123");
		GoottaContentDetailsActivityCompat d = openFromHome("Tavolo in legno");
		d.findViewById(R.id.tvBtnComments).performClick();
		// tvBtnComments starts CommentsListActivity for a result, and that activity is built from
		// the intent.
		Intent intent = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(CommentsListActivity.class.getName(), intent.getComponent().getClassName());
		final CommentsListActivity comments = Robolectric.buildActivity(CommentsListActivity.class, intent).setup().get();
		final ListView list = (ListView) comments.findViewById(R.id.lvComments);
		// A new content has no comments, so the empty view shows once loading ends.
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				return shown(comments, R.id.tvEmptyComments);
			}
		}));

		EditText box = (EditText) comments.findViewById(R.id.etComment);
		// A blank comment is sent first; the later wait for exactly one row shows that it was not
		// added.
		box.setText("   ");
		comments.findViewById(R.id.btnSendComment).performClick();
		box.setText("Ancora disponibile?");
		comments.findViewById(R.id.btnSendComment).performClick();
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				// The row's id is empty until the comment is stored, so a non-empty id marks it as
				// saved.
				return list.getAdapter().getCount() == 1 && !((Comment) list.getAdapter().getItem(0)).getId().isEmpty();
			}
		}));
		assertEquals("mario: Ancora disponibile?\n", commentsOnServer(id));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("mario", ((TextView) row.findViewById(R.id.tvCreatedBy)).getText().toString());
		assertEquals("Ancora disponibile?", ((TextView) row.findViewById(R.id.tvText)).getText().toString());
		assertFalse(shown(comments, R.id.tvEmptyComments));

		// contextMenu joins the titles with '|', so the split gives the items in order and indexOf
		// gives the position of delete; the second dialog confirms it.
		String[] menu = contextMenu(list, 0).split("\\|");
		int delete = Arrays.asList(menu).indexOf(comments.getString(R.string.comments_list_menu_delete));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, delete, delete);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deleted comment must leave the list and bring back the empty view, and the server
		// must then hold no comments.
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				return list.getAdapter().getCount() == 0 && shown(comments, R.id.tvEmptyComments);
			}
		}));
		assertEquals("", commentsOnServer(id));
	}

	/** Long-presses a row of the list and returns the titles of the menu the app shows. */
	private static String contextMenu(ListView list, int position) {
		// Laying out at 480x800 makes the rows exist as children; the position is a child index,
		// which equals the adapter position only while the list is not scrolled.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// The long press opens an AlertDialog whose list holds the menu titles.
		list.getChildAt(position).performLongClick();
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			titles.append(items.getAdapter().getItem(i)).append('|');
		}
		return titles.toString();
	}

	@Test
	public void othersCommentsCannotBeDeletedAndARefusedCommentIsNotKept() throws Exception {
		AppTestSupport.logIn("lucia", "lucia123");
		// CommentsListActivity is built straight from the details intent for c2, without opening
		// the details screen.
		CommentsListActivity comments = Robolectric.buildActivity(CommentsListActivity.class, details("c2")).setup().get();
		final ListView list = (ListView) comments.findViewById(R.id.lvComments);
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				return list.getAdapter() != null && list.getAdapter().getCount() >= 2;
			}
		});
		// The logged-in user's comment is first; delete is offered for that comment and not for
		// the other user's.
		assertEquals("lucia", ((Comment) list.getAdapter().getItem(0)).getCreatedBy());
		assertEquals("mario", ((Comment) list.getAdapter().getItem(1)).getCreatedBy());
		String delete = comments.getString(R.string.comments_list_menu_delete);
		assertTrue(contextMenu(list, 0).contains(delete));
		assertFalse(contextMenu(list, 1).contains(delete));

		// A new content is deleted after its list has loaded, so the send fails: a toast appears
		// and nothing is added, either in the list or on the server.
		String id = upload("mario", "Comodino");
		comments = Robolectric.buildActivity(CommentsListActivity.class, details(id)).setup().get();
		final ListView none = (ListView) comments.findViewById(R.id.lvComments);
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				return none.getAdapter() != null;
			}
		});
		AppTestSupport.call("http://localhost/api/products/" + id + "/delete", "mario", "mario123", null);
		((EditText) comments.findViewById(R.id.etComment)).setText("Lo prendo io");
		comments.findViewById(R.id.btnSendComment).performClick();
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				return ShadowToast.getLatestToast() != null && none.getAdapter().getCount() == 0;
			}
		}));
		assertEquals("", commentsOnServer(id));
	}

	@Test
	public void shareOnFacebookAndCopyTheLink() throws Exception {
		File identity = File.createTempFile("facebook", ".properties");
		FileWriter w = new FileWriter(identity);
		w.write("id=10001\nname=Lucia Bianchi\nemail=lucia.bianchi@mail.example\ntoken=fb-token-lucia\n");
		w.close();
		// The system property names the temp properties file that holds the Facebook identity;
		// setUp clears the property again for the other tests.
		System.setProperty("facebook.identity.file", identity.getPath());
		final GoottaContentDetailsActivityCompat d = open("c1");
		// The Facebook login happens before the share, and the sheet must then offer
		// share_with_facebook.
		LoginManager.getInstance().logInWithReadPermissions(d, Arrays.asList("public_profile", "email"));

		d.findViewById(R.id.tvBtnShare).performClick();
		// The bottom sheet is added as a fragment tagged "BottomSheetShareFragment", so the test
		// waits for that tag.
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				return d.getSupportFragmentManager().findFragmentByTag("BottomSheetShareFragment") != null;
			}
		});
		GoottaContentDetailsActivityCompat.BottomSheetShareFragment sheet = (GoottaContentDetailsActivityCompat.BottomSheetShareFragment)
				d.getSupportFragmentManager().findFragmentByTag("BottomSheetShareFragment");
		assertTrue(sheet.getDialog().findViewById(R.id.share_with_facebook).getVisibility() == View.VISIBLE);
		sheet.getDialog().findViewById(R.id.share_with_facebook).performClick();
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				// A successful share is seen as the text "Condiviso su Facebook" anywhere in the
				// window.
				return JobScreens.textOf(d.getWindow().getDecorView()).contains("Condiviso su Facebook");
			}
		}));

		d.findViewById(R.id.tvBtnShare).performClick();
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				return d.getSupportFragmentManager().findFragmentByTag("BottomSheetShareFragment") != null;
			}
		});
		// After a second tap on share, the sheet is looked up again by its tag before copy_url is
		// used.
		sheet = (GoottaContentDetailsActivityCompat.BottomSheetShareFragment)
				d.getSupportFragmentManager().findFragmentByTag("BottomSheetShareFragment");
		sheet.getDialog().findViewById(R.id.copy_url).performClick();
		ClipboardManager clipboard = (ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE);
		String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		assertEquals("http://localhost/products/c1", link);
		// The copied link must be the content's public address, and the server must answer it with
		// 200.
		assertEquals("200", AppTestSupport.call(link, null, null, null)[0]);
	}

	@Test
	public void backFromTheDetailsOfAnotherContentTheDeleteIsOfTheContentShown() throws Exception {
		String shownId = upload("mario", "Sedia impagliata");
		String otherId = upload("mario", "Divano letto");
		AppTestSupport.logIn("mario", "mario123");
		ActivityController<GoottaContentDetailsActivityCompat> shown = Robolectric
				.buildActivity(GoottaContentDetailsActivityCompat.class, details(shownId)).setup();
		final GoottaContentDetailsActivityCompat d = shown.get();
		assertTrue(AppTestSupport.waitFor(() -> text(d, R.id.tvContentCreatedBy).length() > 0));
		// the details of another content opened over it (as from the creator's profile), then back
		shown.pause();
		ActivityController<GoottaContentDetailsActivityCompat> other = Robolectric
				.buildActivity(GoottaContentDetailsActivityCompat.class, details(otherId)).setup();
		shown.stop();
		final GoottaContentDetailsActivityCompat o = other.get();
		assertTrue(AppTestSupport.waitFor(() -> text(o, R.id.tvContentCreatedBy).length() > 0));
		other.pause();
		shown.restart().resume();
		other.stop().destroy();

		// After coming back, the title and the delete must belong to the first content: it returns
		// 404 and the other content still returns 200.
		assertEquals("Sedia impagliata", text(d, R.id.tvTitle));
		d.onOptionsItemSelected(menuItem(d, R.id.actionbar_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppTestSupport.waitFor(() -> d.isFinishing()));
		assertEquals("404", AppTestSupport.call("http://localhost/api/products/" + shownId, null, null, null)[0]);
		assertEquals("200", AppTestSupport.call("http://localhost/api/products/" + otherId, null, null, null)[0]);
	}

	@Test
	public void deleteOneOwnContent() throws Exception {
		String id = upload("mario", "Bici da regalare");
		// A subscription to the content's channel is published directly to the notification
		// service, and the test checks that it exists before the delete.
		String subscriber = URLEncoder.encode("subscriptors://gootta/users/mario", "UTF-8");
		String channel = "/gootta/annunci/arredamento/" + id;
		String subscriptions = "http://script.notifications.example/gootta/notifications/subscriptions/";
		AppTestSupport.get(subscriptions + "publish.php?app_id=Gootta&subscriber=" + subscriber + "&channel="
				+ URLEncoder.encode(channel, "UTF-8") + "&lat=45.47&lon=9.19&radius=1000");
		assertTrue(AppTestSupport.get(subscriptions + "get_subscriptions_for_subscriber.php?subscriber=" + subscriber).contains(channel));

		AppTestSupport.logIn("mario", "mario123");
		final GoottaContentDetailsActivityCompat d = openFromHome("Bici da regalare");
		MenuItem delete = menuItem(d, R.id.actionbar_delete);
		assertTrue(delete.isVisible());
		d.onOptionsItemSelected(delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				// The screen finishes once the delete succeeds.
				return d.isFinishing();
			}
		}));
		assertEquals("404", AppTestSupport.call("http://localhost/api/products/" + id, null, null, null)[0]);
		final String list = subscriptions + "get_subscriptions_for_subscriber.php?subscriber=" + subscriber;
		final String ch = channel;
		// Deleting the content must also remove its channel from the subscriber's subscriptions,
		// so the test waits until the channel is gone.
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				return !AppTestSupport.get(list).contains(ch);
			}
		}));
	}
}
