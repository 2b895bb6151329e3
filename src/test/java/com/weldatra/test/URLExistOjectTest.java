package com.weldatra.test;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.weldatra.Programs;

/** URLExistOject (a harness): fetches one jacket image from images.example:9090 and tells whether it exists. */
public class URLExistOjectTest {
	@Test
	public void findsTheJacket() throws Exception {
		// Served at the jacket path the harness asks for, and deleted afterwards even if the run
		// fails.
		File jacket = Programs.page("images.example", "jacket/Large/90001000/90000007.jpg", "\u00ff\u00d8jpeg");
		try {
			String out = Programs.run(URLExistOject.class).replace("\r", "");
			// These two lines must end the output.
			assertTrue(out, out.endsWith("SUCCESS\nExist\n"));
		} finally {
			jacket.delete();
		}
	}
}
