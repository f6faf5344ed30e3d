package it.smart21.android.gootta.service_user_properties.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.service_user_properties.models.UserProperty;
import it.smart21.android.gootta.service_user_properties.tasks.UserPropertyJSONParserTask;

/**
 * The user properties through UserPropertiesServiceImpl over https to the stand-in server, the get
 * answer handed to UserPropertyJSONParserTask as UserPropertiesActivity does.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPropertiesServiceTest {

	private final I_UserPropertiesService service = new UserPropertiesServiceImpl();
	private Activity screen;
	private UserProperty property;

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		screen = Robolectric.buildActivity(Activity.class).setup().get();
		property = new UserProperty("t4-" + System.nanoTime(), "Gootta");
	}

	@Test
	public void savedPropertiesComeBackFromGet() {
		property.setType("Privato");
		property.setUserTaxCode("BNCLCU85B41F205Y");
		property.setMobilePhoneNumber("+393475551234");
		property.setAddress("Via Roma 1");
		property.setCity("Milano");
		assertSaved(save(I_UserPropertiesService.F_ADD_PROPERTY));
		// UserPropertiesActivity sends the whole property with the f= of the field changed
		property.setCity("Monza");
		property.setProvince("MB");
		assertSaved(save(I_UserPropertiesService.F_UPDATE_CITY));
		assertSaved(save(I_UserPropertiesService.F_UPDATE_PROVINCE));

		UserProperty read = get(property.getUserId());
		assertEquals(property.getUserId(), read.getUserId());
		assertEquals("Gootta", read.getAppId());
		assertEquals("Privato", read.getType());
		assertEquals("BNCLCU85B41F205Y", read.getUserTaxCode());
		assertEquals("+393475551234", read.getMobilePhoneNumber());
		assertEquals("Via Roma 1", read.getAddress());
		assertEquals("Monza", read.getCity());
		assertEquals("MB", read.getProvince());
	}

	@Test
	public void aNumberInUseIsRefusedAndAUserWithoutPropertiesHasNone() {
		// mario's number: the screen tells "Numero di telefono già in uso" on a "403"
		property.setMobilePhoneNumber("393331234567");
		assertTrue(save(I_UserPropertiesService.F_UPDATE_MOBILE_PHONE_NUMBER).contains(I_UserPropertiesService.FORBIDDEN_CODE));
		// the screen keeps its empty fields on a "404"
		UserProperty unknown = new UserProperty("t4-nobody", "Gootta");
		assertTrue(answer(l -> service.get(l, unknown)).contains(I_UserPropertiesService.NOT_FOUND_CODE));
	}

	private String save(String f) {
		return answer(l -> service.save(l, f, property));
	}

	/** As the screen's save listeners read the answer. */
	private static void assertSaved(String answer) {
		assertFalse(answer, answer.contains(I_UserPropertiesService.NOT_FOUND_CODE) || answer.contains(I_UserPropertiesService.FORBIDDEN_CODE));
	}

	private UserProperty get(String userId) {
		String body = answer(l -> service.get(l, new UserProperty(userId, "Gootta")));
		assertSaved(body);
		List<UserProperty> got = new ArrayList<>();
		new UserPropertyJSONParserTask(screen, got::add).execute(body);
		assertTrue(AppTestSupport.waitFor(() -> !got.isEmpty()));
		return got.get(0);
	}

	private static String answer(Consumer<OnHttpGETListener> call) {
		List<String> got = new ArrayList<>();
		call.accept(got::add);
		assertTrue(AppTestSupport.waitFor(() -> !got.isEmpty()));
		assertTrue("no answer over https", got.get(0) != null);
		return got.get(0);
	}
}
