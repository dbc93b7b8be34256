/*
 * Installs a default ResponseCache that records each relay request the app makes, then logs in and
 * connects through AppTest. It sends one switch action and checks the connected unit's serial
 * number and devices. Finally it checks that every recorded relay request used https.
 */
package com.zenroza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenroza.mobile.backend.BackEnd;
import com.zenroza.mobile.backend.PollLoop;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class ConnectTest extends AppTest {

	@Test
	public void logsInOnTheLoginScreenAndReachesTheConnectedUnit() {
		// A thread-safe list, since requests may be made on threads other than the test's.
		List<URI> relay = new CopyOnWriteArrayList<URI>();
		ResponseCache.setDefault(new ResponseCache() {	// sees each URL the app asks for
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				if (uri.getPath().endsWith("/proxy-ui5.php")) {
					relay.add(uri);
				}
				// Returning no cached response lets each request go out as if no cache were set.
				return null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection connection) {
				return null;
			}
		});
		try {
			connect();
			assertEquals("OK", BackEnd.sendServiceActionWithResponse(PollLoop.getInstance().GetEngine(), "lu_action",
					"urn:upnp-org:serviceId:SwitchPower1", "SetTarget", "DeviceNum=3&newTargetValue=0"));
		} finally {
			// Cleared in finally, so a failing step does not leave the recorder set for the tests
			// that run after this one in the same JVM.
			ResponseCache.setDefault(null);
		}
		assertEquals(30012345, PollLoop.getInstance().GetEngine().getSerialNumber());
		assertTrue(PollLoop.getInstance().getDevices().size() > 0);
		// At least four relay requests must be seen, so the scheme check below covers more than
		// one call.
		assertTrue(relay.size() > 3);
		for (URI uri : relay) {	// the polls and the action carry the session's token: only over https
			assertEquals("https", uri.getScheme());
		}
	}
}
