package com.ralrotec.officevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import officeserver.OfficeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnrollTest extends ServerTestBase {

	/** Jobs 3, 4 and 6: Join enrolls, the profile is stored and installed, the server gets OK. */
	@Test
	public void joinEnrollsAndInstalls() {
		StatusActivity status = enrollAndInstall("alice", "secret1");
		OfficeServer.Device device = server.deviceOf("alice");
		assertEquals(device.id, profile().getString("id", null));
		assertEquals("[OK]", device.results.toString());
		assertTrue(profile().getBoolean("registered", false));
	}
}
