/*
 * Tests WordMLSupportClient with no remote server registered. Before each test, placeTools creates
 * links named WordPrint.exe and diff.exe, both pointing to stubs/cscript.exe, at the paths built
 * from a fresh home folder. Both tests then call topdf and wordDiff with that home.
 */
package com.brarotro.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client with no server registered: the work runs here, through WordPrint.exe and diff.exe,
 * here the stand-in under the file names that the Windows paths "<home>\..\wordutil\X" give.
 */
public class WordMLSupportClientLocalTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String home;

    @Before
    public void placeTools() throws Exception {
        home = tmp.newFolder("home").getPath();
        for (String tool : new String[] { "WordPrint.exe", "diff.exe" }) {
            // The link path is home + "\..\wordutil\" + tool. Where backslash is an ordinary
            // character, this is one file name inside the temporary root, so no wordutil folder
            // has to exist. The folder is new for each test, so creating the link never meets an
            // existing file.
            Files.createSymbolicLink(new File(home + "\\..\\wordutil\\" + tool).toPath(),
                new File("stubs/cscript.exe").getAbsoluteFile().toPath());
        }
    }

    @Test(timeout = 60000)
    public void printsToPdfLocally() throws Exception {
        // ISO-8859-1 turns each byte into one char, so the PDF bytes can be searched as text.
        String pdf = new String(WordMLSupportClient.topdf(home, TestDocs.doc(TestDocs.p("Hello local"))), "ISO-8859-1");
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("(Hello local)") && pdf.contains("(Title: Test)"));
    }

    @Test(timeout = 60000)
    public void comparesLocallyInJspEncoding() throws Exception {
        String revised = TestDocs.doc(TestDocs.p("Revised \u00e9"));
        // The é checks that a non-ASCII character comes back in the same form as WordMLToJSP's own
        // encoding of the revised document.
        assertEquals(WordMLToJSP.convertWordMLToJSPEncoding(revised),
            WordMLSupportClient.wordDiff(home, TestDocs.doc(TestDocs.p("Original")), revised));
    }
}
