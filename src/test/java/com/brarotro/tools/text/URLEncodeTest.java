/*
 * Checks that URLEncode.encode form-encodes spaces and reserved characters and turns null into an
 * empty string.
 */
package com.brarotro.tools.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class URLEncodeTest {

	@Test
	public void encodesAndGivesEmptyForNull() {
		assertEquals("a+b%26c%3Dd", URLEncode.encode("a b&c=d"));
		assertEquals("", URLEncode.encode(null));
	}
}
