/*
 * Runs XMLSpeedTest.main on a template with an if tag and a value tag. It captures System.err and
 * expects 20 "load >>>>" and 20 "refresh >>>>" lines.
 */
package com.brarotro.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class XMLSpeedTestTest {

	@Test
	public void loadsAndRefreshesTwentyTimes() throws Exception {
		File in = File.createTempFile("speed", ".xml");
		Files.write(in.toPath(), TestDocs.doc("<ns0:if condition=\"c\">" + TestDocs.p("shown") + "</ns0:if>"
			+ "<w:p><ns0:value name=\"v\"><w:r><w:t>x</w:t></w:r></ns0:value></w:p>").getBytes("UTF-8"));
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes sure every line reaches the buffer; the finally block restores the real
		// stream even if main throws.
		System.setErr(new PrintStream(out, true));
		try {
			XMLSpeedTest.main(new String[] {in.getPath()});
		} finally {
			System.setErr(err);
		}
		String log = out.toString();
		// Split pieces minus one counts the markers when text follows the last one: 20 markers
		// give 21 pieces.
		assertEquals(20, log.split("load >>>>").length - 1);
		assertEquals(20, log.split("refresh >>>>").length - 1);
	}
}
