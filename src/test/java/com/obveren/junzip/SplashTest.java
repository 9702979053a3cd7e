/*
 * Checks the screens Phone.start recorded: the splash canvas first, then the midlet's main form
 * after key '5'.
 */
package com.obveren.junzip;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest {

	@Test
	public void startShowsTheSplashAndAKeyShowsTheMainForm() throws Exception {
		Phone.start();
		assertTrue(Phone.afterStart instanceof SplashCanvas);
		assertSame(Phone.midlet.JunzipForm, Phone.afterKey);
	}
}
