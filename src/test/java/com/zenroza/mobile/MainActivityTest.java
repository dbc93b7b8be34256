/*
 * Starts the app through the App helper without AppTest's login or static reset. It checks
 * MainActivity's tabs and that UserActivity is on top when nobody is logged in. It then checks
 * that resuming MainActivity on a Wi-Fi address whose last byte is above 127 makes Settings report
 * the last network as Wi-Fi.
 */
package com.zenroza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zenroza.mobile.setting.Settings;
import com.zenroza.robolectric.App;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithItsTabsAndAsksNobodyLoggedInToLogIn() {
		App app = App.start();
		MainActivity main = app.activity(MainActivity.class);
		// Six tabs on MainActivity's tab widget, and the engine list's activity already exists
		// even before anyone logs in.
		assertEquals(6, main.getTabWidget().getTabCount());
		assertNotNull(app.activity(HomeTabsEngineActivity.class));
		assertTrue(app.top() instanceof UserActivity);
		app.close();
	}

	@Test
	public void aPhoneOnWifiWhoseAddressEndsAbove127IsOnWifi() throws Exception {
		App app = App.start();
		MainActivity main = app.activity(MainActivity.class);
		// The Wi-Fi connection info is given its address before the pause and resume, so
		// MainActivity reads the new address when it resumes.
		shadowOf(((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setInetAddress(InetAddress.getByName("192.0.2.200"));
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);	// the user comes back to the app
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		assertTrue(Settings.getInstance().isLastWifi());
		app.close();
	}
}
