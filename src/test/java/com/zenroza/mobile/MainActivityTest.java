package com.zenroza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenroza.robolectric.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithItsTabsAndAsksNobodyLoggedInToLogIn() {
		App app = App.start();
		MainActivity main = app.activity(MainActivity.class);
		assertEquals(6, main.getTabWidget().getTabCount());
		assertNotNull(app.activity(HomeTabsEngineActivity.class));
		assertTrue(app.top() instanceof UserActivity);
		app.close();
	}
}
