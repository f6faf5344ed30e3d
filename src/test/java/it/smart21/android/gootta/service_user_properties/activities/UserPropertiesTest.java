/*
 * Tests the user properties screen. Each box is edited between two clicks of its edit button, and
 * the values must reach the server after the second click. The tests then read the user's
 * properties from get.php and check them by text containment. They also reopen the screen to see
 * the values shown again. Other tests seed properties through save.php before opening, to check
 * what the screen shows: the type spinner, which tax code or VAT box is visible, and a stored
 * number split into prefix and rest. The helpers open and click call settle after each action, so
 * loading and saving finish before the next step.
 */
package it.smart21.android.gootta.service_user_properties.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.AccountTestSupport;
import it.smart21.android.gootta.R;

/** Job: edit the user properties (phone, type, tax code or VAT number, address, city, province). */
@RunWith(RobolectricTestRunner.class)
public class UserPropertiesTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
	}

	@Test
	public void eachBoxIsSavedWithItsFunctionAndShownAgainOnReopening() throws Exception {
		String user = AccountTestSupport.newUser("props");
		UserPropertiesActivity screen = open();

		click(screen, R.id.mobile_phone_edit_btn);
		// Typed without prefix; it must be stored as 393351234567, so the screen adds the 39 shown
		// in the prefix box.
		text(screen, R.id.mobile_phone_edit, "3351234567");
		click(screen, R.id.mobile_phone_edit_btn);

		click(screen, R.id.user_type_edit_btn);
		((Spinner) screen.findViewById(R.id.user_type_spinner)).setSelection(2);
		AppTestSupport.settle();
		assertEquals(View.GONE, screen.findViewById(R.id.box_tax_code).getVisibility());
		text(screen, R.id.vat_number_label_edit, "01234567891");
		click(screen, R.id.user_type_edit_btn);

		click(screen, R.id.address_edit_btn);
		text(screen, R.id.address_label_edit, "Via Garibaldi 5");
		AutoCompleteTextView city = (AutoCompleteTextView) screen.findViewById(R.id.search_city);
		// The partial text is set and the screen settled so the city suggestions are loaded before
		// the first one is read.
		city.setText("Sest");
		AppTestSupport.settle();
		// the suggestion row of the shipped city database, as the drop-down shows it
		View row = city.getAdapter().getView(0, null, (ViewGroup) city.getParent());
		// The expected text ends with a space after the province.
		assertEquals("Sesto San Giovanni (MI) ", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// Picking the suggestion must also fill the province box with MI.
		row.performClick();
		assertEquals("MI", ((TextView) screen.findViewById(R.id.province)).getText().toString());
		click(screen, R.id.address_edit_btn);
		AppTestSupport.settle();

		String stored = AppTestSupport.get("https://service.example/app/user_properties/get.php?app_id=Gootta&user_id=" + user);
		// Containment checks ignore key order and other fields; the VAT number must be kept as
		// text with its leading zero.
		for (String value : new String[] { "\"mobile_phone_number\":\"393351234567\"", "\"type\":\"Ente o azienda\"",
				"\"vat_number\":\"01234567891\"", "\"address\":\"Via Garibaldi 5\"", "\"city\":\"Sesto San Giovanni\"",
				"\"province\":\"MI\"" }) {
			assertTrue(stored + " lacks " + value, stored.contains(value));
		}
		// After saving, the address button reads "Aggiorna".
		assertEquals("Aggiorna", ((Button) screen.findViewById(R.id.address_edit_btn)).getText().toString());

		// A new activity instance reads the values back from the server; the stored 393351234567
		// must be split into 39 and 3351234567.
		UserPropertiesActivity again = open();
		assertEquals("39", text(again, R.id.mobile_phone_prefix_edit));
		assertEquals("3351234567", text(again, R.id.mobile_phone_edit));
		assertEquals("Ente o azienda", ((Spinner) again.findViewById(R.id.user_type_spinner)).getSelectedItem().toString());
		assertEquals("01234567891", text(again, R.id.vat_number_label_edit));
		assertEquals("Sesto San Giovanni", text(again, R.id.search_city));
		assertEquals("MI", text(again, R.id.province));
	}

	@Test
	public void aPrivateUserHasOnlyTheTaxCodeAndSavesIt() throws Exception {
		String user = AccountTestSupport.newUser("props");
		// Both a tax code and a VAT number are seeded; the check at the end shows the VAT number
		// survives even though a private user's screen hides its box.
		AppTestSupport.get("https://service.example/app/user_properties/save.php?f=addProperty&app_id=Gootta&user_id=" + user
				+ "&type=Privato&user_tax_code=VRDLGU70B02H501Z&vat_number=09876543210");
		UserPropertiesActivity screen = open();

		assertEquals("Privato", ((Spinner) screen.findViewById(R.id.user_type_spinner)).getSelectedItem().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.box_tax_code).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.box_vat_number).getVisibility());
		assertEquals("VRDLGU70B02H501Z", text(screen, R.id.tax_code_label_edit));
		click(screen, R.id.user_type_edit_btn);
		text(screen, R.id.tax_code_label_edit, "BNCNNA85C41F205Y");
		click(screen, R.id.user_type_edit_btn);

		String stored = AppTestSupport.get("https://service.example/app/user_properties/get.php?app_id=Gootta&user_id=" + user);
		assertTrue(stored, stored.contains("\"user_tax_code\":\"BNCNNA85C41F205Y\""));
		assertTrue(stored, stored.contains("\"vat_number\":\"09876543210\""));
	}

	@Test
	public void aProfessionalSavesBothTheTaxCodeAndTheVatNumber() throws Exception {
		String user = AccountTestSupport.newUser("props");
		UserPropertiesActivity screen = open();
		click(screen, R.id.user_type_edit_btn);
		((Spinner) screen.findViewById(R.id.user_type_spinner)).setSelection(1);
		AppTestSupport.settle();
		text(screen, R.id.tax_code_label_edit, "BNCNNA85C41F205Y");
		text(screen, R.id.vat_number_label_edit, "01234567891");
		click(screen, R.id.user_type_edit_btn);

		String stored = AppTestSupport.get("https://service.example/app/user_properties/get.php?app_id=Gootta&user_id=" + user);
		assertTrue(stored, stored.contains("\"type\":\"Professionista\""));
		assertTrue(stored, stored.contains("\"user_tax_code\":\"BNCNNA85C41F205Y\""));
		assertTrue(stored, stored.contains("\"vat_number\":\"01234567891\""));
	}

	@Test
	public void aStoredNumberHolding404IsShown() throws Exception {
		String user = AccountTestSupport.newUser("props");
		AppTestSupport.get("https://service.example/app/user_properties/save.php?f=addProperty&app_id=Gootta&user_id=" + user
				+ "&type=Privato&mobile_phone_number=393404" + (System.nanoTime() % 1000000L + 1000000L));
		UserPropertiesActivity screen = open();
		assertEquals("39", text(screen, R.id.mobile_phone_prefix_edit));
		assertTrue(text(screen, R.id.mobile_phone_edit), text(screen, R.id.mobile_phone_edit).startsWith("3404"));
		assertEquals("Privato", ((Spinner) screen.findViewById(R.id.user_type_spinner)).getSelectedItem().toString());
	}

	@Test
	public void savingOnlyTheCityLeavesTheLocationBoxReadOnly() throws Exception {
		String user = AccountTestSupport.newUser("props");
		UserPropertiesActivity screen = open();
		click(screen, R.id.address_edit_btn);
		AutoCompleteTextView city = (AutoCompleteTextView) screen.findViewById(R.id.search_city);
		city.setText("Sest");
		AppTestSupport.settle();
		// Only the first suggestion is picked; no address text is typed.
		city.getAdapter().getView(0, null, (ViewGroup) city.getParent()).performClick();
		click(screen, R.id.address_edit_btn);
		AppTestSupport.settle();

		String stored = AppTestSupport.get("https://service.example/app/user_properties/get.php?app_id=Gootta&user_id=" + user);
		assertTrue(stored, stored.contains("\"city\":\"Sesto San Giovanni\"") && stored.contains("\"province\":\"MI\""));
		assertEquals("Aggiorna", ((Button) screen.findViewById(R.id.address_edit_btn)).getText().toString());
		// After saving, the cancel button is hidden, leaving the box read-only.
		assertEquals(View.GONE, screen.findViewById(R.id.address_cancel_btn).getVisibility());
	}

	private static UserPropertiesActivity open() {
		UserPropertiesActivity screen = Robolectric.buildActivity(UserPropertiesActivity.class).setup().get();
		AppTestSupport.settle();
		return screen;
	}

	private static void click(UserPropertiesActivity screen, int id) {
		screen.findViewById(id).performClick();
		AppTestSupport.settle();
	}

	private static void text(UserPropertiesActivity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Casts to TextView, so it reads EditText, AutoCompleteTextView and the plain province view
	 * alike.
	 */
	private static String text(UserPropertiesActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
