package com.zenroza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenroza.mobile.backend.PollLoop;

import org.junit.Test;

public class ConnectTest extends AppTest {

	@Test
	public void logsInOnTheLoginScreenAndReachesTheConnectedUnit() {
		connect();
		assertEquals(30012345, PollLoop.getInstance().GetEngine().getSerialNumber());
		assertTrue(PollLoop.getInstance().getDevices().size() > 0);
	}
}
