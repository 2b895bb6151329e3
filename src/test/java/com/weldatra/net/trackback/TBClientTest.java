package com.weldatra.net.trackback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TBClientTest {
	/** trackback.jsp: a ping answered with error 0 by the web stand-in is a success; a 404 is not. */
	@Test
	public void pingIsAnsweredWithErrorZero() throws Exception {
		TrackBack trackback = new TrackBack();
		trackback.setUrl("http://localhost:8080/");
		trackback.setTitle("Tears");
		trackback.setBlogname("QBox");
		// send is true only when the answer carries error 0. Port 9090 takes the pings; the
		// trackback's own URL is on 8080.
		assertTrue(new TBClient("http://localhost:9090/tb/user1/1001").send(trackback, "UTF-8"));
		assertFalse(new TBClient("http://localhost:9090/tb/user1/404").send(trackback, "UTF-8"));
	}
}
