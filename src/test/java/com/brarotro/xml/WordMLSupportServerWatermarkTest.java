/*
 * Checks how WordMLDiffWatermark ties a result to its request. One test starts a server through
 * WordMLSupportServerTest.start with -DforceWrongWatermark and expects both client calls to throw
 * a RuntimeException naming the server as "localhost:", with the server log reporting the
 * watermark missing from the PDF and from the diff. The other test round-trips addWatermark and
 * removeWatermark on a document that already has its own keywords.
 */
package com.brarotro.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The watermark that ties a result to its request (own JVM: its own server list in the client). */
public class WordMLSupportServerWatermarkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void serverRefusesResultsWithAnotherWatermark() throws Exception {
        // start writes server.log into the temporary root and registers the server with the
        // client.
        Process server = WordMLSupportServerTest.start(tmp.getRoot(), "-DforceWrongWatermark");
        try {
            String doc = TestDocs.doc(TestDocs.p("Text"));
            try {
                WordMLSupportClient.topdf(null, doc);
                fail("PDF with another watermark accepted");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("localhost:"));
            }
            try {
                WordMLSupportClient.wordDiff(null, doc, doc);
                fail("Comparison with another watermark accepted");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("localhost:"));
            }
            // This path matches the log file that start created in the same folder.
            String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "server.log").toPath()));
            assertTrue(log, log.contains("Watermark not found in PDF") && log.contains("Watermark not found in diff"));
        } finally {
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void watermarkJoinsTheDocumentsOwnKeywords() {
        // Gives the document its own Keywords element ahead of Title.
        String doc = TestDocs.doc(TestDocs.p("Text")).replace("<o:Title>", "<o:Keywords>own</o:Keywords><o:Title>");
        String marked = WordMLDiffWatermark.addWatermark(doc, "WM-1");
        // Splitting with -1 keeps trailing pieces, so pieces minus one counts the "<o:Keywords>"
        // occurrences exactly; exactly one means the watermark went into the existing element and
        // no second element was added.
        assertEquals(marked, 1, marked.split("<o:Keywords>", -1).length - 1);
        assertTrue(marked, marked.contains("WM-1"));
        // Removal must restore the original string exactly, including the document's own keyword.
        assertEquals(doc, WordMLDiffWatermark.removeWatermark(marked, "WM-1"));
    }
}
