/*
 * Checks that RomanFormat, a NumberFormat, writes numbers as roman numerals (lower case by
 * default, upper case when built with true) and reads them back as Long values, and pins down
 * where parsing stops and when it fails.
 */
package com.brarotro.tools.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import org.junit.Test;

public class RomanFormatTest {

	@Test
	public void formatsAndParsesBack() throws Exception {
		NumberFormat lower = new RomanFormat();
		// 1998 is 1000 + 900 + 90 + 5 + 3, so m, cm, xc, v, iii in subtractive form.
		assertEquals("mcmxcviii", lower.format(1998));
		assertEquals("mcdxcix", lower.format(1499));
		// There is no letter above m, so 4000 is expected as four m's.
		assertEquals("mmmm", lower.format(4000));
		assertEquals("CMXCVI", new RomanFormat(true).format(996));
		// Parsing accepts upper case even on a lower-case formatter and yields a Long, hence
		// 1998L.
		assertEquals(1998L, lower.parse("MCMXCVIII"));
		assertEquals(1499L, lower.parse("mcdxcix"));
		// nothing for zero or negative numbers
		assertEquals("", lower.format(0));
		assertEquals("", lower.format(-5));
	}

	@Test
	public void parseStopsAtUnknownLetter() {
		ParsePosition pos = new ParsePosition(0);
		// In "xiji" the x and i give 11, and j is no numeral, so parsing stops there with the
		// position left at 2.
		assertEquals(11L, new RomanFormat().parse("xiji", pos));
		assertEquals(2, pos.getIndex());
		try {
			// With no numeral at the start nothing is parsed, so the plain parse overload must
			// throw ParseException.
			new RomanFormat().parse("Hello!");
			fail();
		} catch (ParseException expected) {
		}
	}
}
