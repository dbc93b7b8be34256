/*
 * Walks the TV tab's New device wizard along its branches by clicking buttons by id name. Results
 * on the unit are checked through TVTest.unitDevice, which returns a device's JSON by id or null.
 * New devices get ids 49 and then 50. The network-link test checks its result by reading the
 * account's accessory list from an online service.
 */
package com.zenroza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenroza.robolectric.ViewTree;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The TV tab's New device wizard: a TV identified by the IR blaster or from typed codesets, picked
 * by maker and type and saved in a new room, or a network TV linked with its activation code.
 */
public class TVNewTest extends AppTest {

	@Test
	public void addsATVIdentifiedByTheBlasterOrFromTypedCodesets() {
		connect();
		tab(TVTest.TV_TAB);
		app.click("text:New device");
		// button_ok and then button_next start identification by the blaster; its result screen
		// holds textAsk.
		app.click("button_ok");
		app.click("button_next");
		assertTrue(app.waitFor(() -> ViewTree.findByIdName(app.screen(), "textAsk") != null, 20000));
		assertTrue(text("textAsk").startsWith("I found 2 sets of codes"));
		// Trying the codes saves both found codesets, joined by a comma, on device 49.
		app.click("button_try_codes");
		assertTrue(app.waitFor(() -> ViewTree.findByIdName(app.screen(), "text_done") != null, 10000));
		assertEquals("1001,1002", TVTest.unitDevice(49).optString("codesets"));
		// Two OKs leave the wizard before it is opened again.
		app.click("button_ok");
		app.click("button_ok");

		app.click("text:New device");
		app.click("button_ok");
		app.click("manual_setup_btn");
		// Pressing button1 with no codesets typed first shows a prompt.
		app.click("button1");
		app.view("text:Please write the codesets.");
		app.click("text:OK");
		app.type("editText1", "1101,1102");
		app.click("button1");
		// The second new device gets id 50.
		assertTrue(app.waitFor(() -> TVTest.unitDevice(50) != null && ViewTree.findByText(app.screen(), "Device added.") != null, 10000));
		assertEquals("1101,1102", TVTest.unitDevice(50).optString("codesets"));
	}

	@Test
	public void cannotAddATVBeforeTheUnitIsConnected() {
		// Logs in without connecting the unit, so adding must be refused.
		login(USER, PASSWORD);
		assertTrue(app.waitFor(() -> app.dialog() == null, 20000));
		tab(TVTest.TV_TAB);
		app.click("text:New device");
		app.view("text:Can't add devices. The MiOS system is offline.");
	}

	@Test
	public void addsATVPickedByMakerAndTypeAfterTestingItsCodesetsInANewRoom() {
		connect();
		tab(TVTest.TV_TAB);
		app.click("text:New device");
		app.click("button_ok");
		// Skip leads to the maker list.
		app.click("button_skip");
		assertTrue(app.waitFor(() -> ViewTree.findByText(app.screen(), "Samsung") != null, 20000));
		// Next with no maker picked shows a prompt.
		app.click("text:Next");
		app.view("text:Select a manufacturer");
		app.click("text:OK");
		app.click("text:Samsung");
		app.click("text:Next");
		assertTrue(app.waitFor(() -> ViewTree.findByText(app.screen(), "TV") != null, 20000));
		app.click("text:TV");
		app.click("text:Next");
		nextWhenFound("I found 3 set(s)");
		assertEquals("Testing infrared codeset 1 of 3", text("textview_testing_ir_codes"));
		// Samsung TV's three codesets are tested one by one: yes on 1, no on 2, yes on 3, so
		// 1101,1103 are saved.
		app.click("button_ir2_on");
		app.click("button_ir_yes");
		app.click("button_ir_no");
		app.click("button_ir_yes");

		app.click("button_cancel");	// opens the new room form
		// OK with an empty room name shows a prompt.
		app.click("button_ok");
		app.view("text:Enter a name");
		app.click("text:OK");
		app.type("text_new_room", "Attic");
		app.click("button_ok");
		// The spinner can fill after the screen shows; select returns false until Attic is in it,
		// so waitFor keeps trying.
		assertTrue(app.waitFor(() -> app.top() instanceof TVNewSaveActivity && ViewTree.findByIdName(app.screen(), "textName") != null
				&& select("spinnerRoom", "Attic"), 20000));
		app.type("textName", "Attic TV");
		app.click("button_ok");
		assertTrue(app.waitFor(() -> TVTest.unitDevice(49) != null, 10000));
		JSONObject tv = TVTest.unitDevice(49);
		// 7 is the new room Attic's id.
		assertEquals("Attic TV 7 1101,1103", tv.optString("name") + " " + tv.optInt("room") + " " + tv.optString("codesets"));

		// a second device, with one codeset, that does not work: the first device's codesets are not its
		assertTrue(app.waitFor(() -> ViewTree.findByIdName(app.screen(), "text_done") != null, 10000));
		app.click("button_ok");
		newDevice("Sony", "DVD player");
		nextWhenFound("I found 1 set(s)");
		assertEquals("Testing infrared codeset 1 of 1", text("textview_testing_ir_codes"));
		app.click("button_ir2_on");
		// The only codeset was answered no, so saving fails and device 50 is never created.
		app.click("button_ir_no");
		app.type("textName", "Hall DVD");
		app.click("button_ok");
		assertTrue(app.waitFor(() -> ViewTree.findByText(app.screen(), "Unable to save.") != null, 10000));
		assertNull(TVTest.unitDevice(50));
		app.click("text:OK");
		app.back();

		// a third, of a maker without the type picked last
		newDevice("Samsung", "TV");
		// Samsung TV offers its three sets again.
		nextWhenFound("I found 3 set(s)");
	}

	@Test
	public void linksANetworkTVWithItsActivationCode() throws Exception {
		connect();
		tab(TVTest.TV_TAB);
		app.click("text:New device");
		app.click("button_ok");
		app.click("button_link");
		// 1234 is rejected; 4711 is accepted.
		app.type("text_new_samsung_code", "1234");
		app.click("button_ok");
		assertTrue(app.waitFor(() -> app.dialog() != null, 10000));
		// The expected text begins with a space.
		app.view("text: Invalid activation code");
		app.click("text:OK");
		app.type("text_new_samsung_code", "4711");
		app.click("button_ok");
		assertTrue(app.waitFor(() -> app.dialog() != null, 10000));
		app.view("text:The TV has been linked.");
		// Reads the account's accessories with the test's credentials; the last one must be the
		// linked TV.
		try (InputStream in = new URL("https://sta2.mios.com/VerifyUser.php?reg_username=" + USER + "&reg_password=" + PASSWORD).openStream()) {
			JSONArray accessories = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("accesories");
			assertEquals("Kitchen TV", accessories.getJSONObject(accessories.length() - 1).getString("Description"));
		}
	}

	/** Shows the New device tab anew, from the Devices tab, and picks this maker's type of device. */
	private void newDevice(String maker, String type) {
		// Reaches New device again by way of the Devices tab.
		app.click("text:Devices");
		app.click("text:New device");
		app.click("button_ok");
		app.click("button_skip");
		assertTrue(app.waitFor(() -> ViewTree.findByText(app.screen(), maker) != null, 20000));
		app.click("text:" + maker);
		app.click("text:Next");
		assertTrue(app.waitFor(() -> ViewTree.findByText(app.screen(), type) != null, 20000));
		app.click("text:" + type);
		app.click("text:Next");
	}

	/** Waits for the wizard's screen that begins with this count of codesets to test, and clicks its Next. */
	private void nextWhenFound(String found) {
		assertTrue(app.waitFor(() -> {
			View next = ViewTree.findByText(app.screen(), "Next");
			// The screen's text before Next is the first child of Next's parent.
			return next != null && ((TextView) ((ViewGroup) next.getParent()).getChildAt(0)).getText().toString().startsWith(found);
		}, 20000));
		app.click("text:Next");
	}

	private String text(String id) {
		return ((TextView) app.view(id)).getText().toString();
	}

	/** Selects the item of this name in the list or spinner; tells whether it is there. */
	private boolean select(String id, String name) {
		AdapterView<?> list = (AdapterView<?>) app.view(id);
		for (int i = 0; i < list.getCount(); i++) {
			// String.valueOf makes a null item compare as "null" instead of throwing.
			if (name.equals(String.valueOf(list.getItemAtPosition(i)))) {
				list.setSelection(i);
				return true;
			}
		}
		return false;
	}
}
