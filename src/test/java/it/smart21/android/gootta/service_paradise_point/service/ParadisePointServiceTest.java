package it.smart21.android.gootta.service_paradise_point.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.service_paradise_point.models.ParadisePoint;
import it.smart21.android.gootta.service_paradise_point.tasks.OnJSONParsedCallback;
import it.smart21.android.gootta.service_paradise_point.tasks.ParadisePointJSONParserTask;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentsSearchCreatedByLoader;
import it.smart21.android.model.Property;
import it.smart21.android.model.User;

/**
 * The paradise points of a user's profile through ParadisePointServiceImpl and the stand-in server,
 * the answer handed to ParadisePointJSONParserTask as GoottaUserInfoActivity and TabProfileMenuFragment do.
 */
@RunWith(RobolectricTestRunner.class)
public class ParadisePointServiceTest {

	private final I_ParadisePoint service = new ParadisePointServiceImpl();

	@Before
	public void setUp() {
		AppTestSupport.startServer();
	}

	@Test
	public void aUserHasOnePointForEachContentGivenAndAnUnknownUserNone() {
		// what the profile lists as mario's: the contents he gave, not his requests (" #Richiesta")
		List<List<Content>> loaded = new ArrayList<>();
		ContentsSearchCreatedByLoader loader = new ContentsSearchCreatedByLoader(RuntimeEnvironment.getApplication());
		loader.setUser(new User("mario", "", "", "", "", new HashMap<String, Property>()));
		loader.setPageSize(500);
		loader.getContentDAO().setDelegate((ContentLoaderDelegate) (contents, error) -> loaded.add(contents));
		loader.loadContents();
		assertTrue(AppTestSupport.waitFor(() -> !loaded.isEmpty()));
		int given = 0;
		for (Content content : loaded.get(0)) {
			given += content.getDescription().endsWith(" #Richiesta") ? 0 : 1;
		}
		assertTrue(given > 0);

		assertEquals(String.valueOf(given), points("mario").getParadisePointCount());
		// the profile shows 0 when nothing is parsed
		assertNull(points("t4-nobody"));
	}

	private ParadisePoint points(String user) {
		List<String> answer = new ArrayList<>();
		service.getGetParadisePoint((result, code) -> answer.add(code == I_ParadisePoint.GET_PARADISE_POINT_CODE ? result : null), user, "Gootta");
		assertTrue(AppTestSupport.waitFor(() -> !answer.isEmpty()));
		List<ParadisePoint> parsed = new ArrayList<>();
		OnJSONParsedCallback<ParadisePoint> shown = parsed::add;
		new ParadisePointJSONParserTask(RuntimeEnvironment.getApplication(), shown).execute(answer.get(0));
		assertTrue(AppTestSupport.waitFor(() -> !parsed.isEmpty()));
		return parsed.get(0);
	}
}
