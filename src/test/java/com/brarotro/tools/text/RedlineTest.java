/*
 * Checks Redline's two HTML text diffs and the time limit on its external Word diff. textDiff
 * marks changed tokens one by one in redline spans and keeps tags outside the spans. textDiff2
 * marks whole runs with del before ins. A long text with edits only at its ends must still finish
 * within 10 seconds. A tool that sleeps past the configured timeout must make wordDiff fail.
 */
package com.brarotro.tools.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class RedlineTest {

	@Test
	public void textDiffWrapsChangedWordsButNeverTags() {
		assertEquals("<b>Hi <span class=\"redline_del\">there</span><span class=\"redline_ins\">you</span></b> friend",
			Redline.textDiff("<b>Hi there</b> friend", "<b>Hi you</b> friend"));
		// a deleted tag stays outside the spans
		assertEquals("<span class=\"redline_del\">Hi</span><i></i>",
			Redline.textDiff("Hi<i></i>", "<i></i>"));
		// The space and the word are separate tokens, so each gets its own span.
		assertEquals("a<span class=\"redline_ins\"> </span><span class=\"redline_ins\">b</span>",
			Redline.textDiff("a", "a b"));
		assertEquals("a b", Redline.textDiff("a b", "a b"));
	}

	@Test
	public void textDiff2MarksWholeRunsDeletionFirst() {
		assertEquals("<b>Hi <del>there</del><ins>you</ins></b> friend",
			Redline.textDiff2("<b>Hi there</b> friend", "<b>Hi you</b> friend"));
		assertEquals("a b<ins> c</ins>", Redline.textDiff2("a b", "a b c"));
		assertEquals("a <del>b </del>c", Redline.textDiff2("a b c", "a c"));
		// In textDiff2 a deleted tag goes inside the del run with its text.
		assertEquals("<del><b>Hi</b></del> x", Redline.textDiff2("<b>Hi</b> x", " x"));
		assertEquals("same text", Redline.textDiff2("same text", "same text"));
	}

	@Test
	public void longTextWithEditsAtBothEndsDiffsQuickly() {
		// 100000 shared words between edits at both ends; the whole diff must take under 10
		// seconds.
		StringBuffer middle = new StringBuffer();
		for (int i = 0; i < 100000; i++) {
			middle.append(" w").append(i);
		}
		long start = System.currentTimeMillis();
		String diff = Redline.textDiff2("first" + middle + " last", "start" + middle + " end");
		assertTrue(diff.startsWith("<del>first</del><ins>start</ins> w0 w1 "));
		assertTrue(diff.endsWith(" w99999 <del>last</del><ins>end</ins>"));
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	@Test
	public void wordDiffEndsWordToolThatRunsOutOfTime() throws Exception {
		File dir = Files.createTempDirectory("slow").toFile();
		// Where the separator is "/", the backslashes are simply part of one file name inside dir.
		// The script it holds sleeps for 10 seconds.
		File tool = new File(dir, "home\\..\\wordutil\\diff.exe");
		Files.write(tool.toPath(), "#!/bin/sh\nexec sleep 10\n".getBytes());
		tool.setExecutable(true);
		// A short timeout, so the sleeping tool has to be ended and wordDiff has to throw.
		System.setProperty("wordml.pdf.timeout", "300");
		try {
			Redline.wordDiff(new File(dir, "home").getPath(), "<a/>", "<b/>");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Error running worddiff: Timeout in diffing (file size is 0)", e.getMessage());
		}
	}
}
