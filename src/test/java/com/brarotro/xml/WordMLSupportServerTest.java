/*
 * Starts WordMLSupportServer once per class, in a separate JVM that uses this class path, with the
 * stubs folder first on PATH and pdf.home set to a home folder under the temporary root. It
 * registers that server with the client, and the tests then call topdf and wordDiff with a null
 * home. The same port is handed to WordMLToPdfLoadTester, and separate runs check that the server
 * exits with status 1 when the port or pdf.home is missing. java and start are static and
 * package-visible, so another test class can start a server in the same way.
 */
package com.brarotro.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The support server as a program, with the stand-in for Word (stubs/cscript.exe) on its PATH. */
public class WordMLSupportServerTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static Process server;
    /**
     * Set by start and read by the load-tester test; each call to start overwrites it.
     */
    private static int port;

    /** Runs java with the test class path and the stand-in first on the PATH, output to log. */
    static Process java(File log, String... args) throws Exception {
        // Running the same java binary with the same class path lets the child JVM load the
        // server, the load tester and the test classes.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        // Standard error is merged into the log file, so start can poll the log for the startup
        // message and tests can search the log for errors.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log);
        // With stubs first on the PATH, any program the child looks up by a name found in stubs
        // resolves there before the system's own programs.
        pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        return pb.start();
    }

    /** Starts a server on a free port, waits until it listens and registers it with the client. */
    static Process start(File dir, String... props) throws Exception {
        // Binding to port 0 gets a free port from the system; the socket is closed at once so the
        // server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File log = new File(dir, "server.log");
        List<String> args = new ArrayList<String>(Arrays.asList(props));
        // System properties must come before the main class name, because java passes everything
        // after the class name to main. The port is the only program argument.
        args.addAll(Arrays.asList("-Dpdf.home=" + new File(dir, "home"), WordMLSupportServer.class.getName(), "" + port));
        Process p = java(log, args.toArray(new String[0]));
        // Polls every 100 ms, at most 200 times (about 20 s), rereading the whole log, and stops
        // early if the process dies or logs "started on port".
        for (int i = 0; i < 200 && p.isAlive() && !new String(Files.readAllBytes(log.toPath())).contains("started on port"); i++) {
            Thread.sleep(100);
        }
        // Only liveness is checked: a server still running after 20 s without the message is used
        // anyway.
        assertTrue("server did not start", p.isAlive());
        WordMLSupportClient.addRemoteServer("localhost", port, false);
        return p;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = start(tmp.getRoot());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        // Waits at most 10 s for the destroyed process to exit.
        server.waitFor(10, TimeUnit.SECONDS);
    }

    @Test(timeout = 60000)
    public void printsToPdfWithoutWatermark() throws Exception {
        String pdf = new String(WordMLSupportClient.topdf(null, TestDocs.doc(TestDocs.p("Hello server"))), "ISO-8859-1");
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("(Hello server)") && pdf.trim().endsWith("%%EOF"));
        // The Keywords entry in the PDF must contain nothing but one or more spaces.
        assertTrue(pdf, Pattern.compile("\\(Keywords: +\\)").matcher(pdf).find());
        Matcher xref = Pattern.compile("startxref\\s+(\\d+)").matcher(pdf);
        // startxref gives the byte offset of the xref table. Because each char here is one byte,
        // that number used as a string index must land exactly on "xref", so the offset still
        // holds in the returned PDF.
        assertTrue(xref.find() && pdf.startsWith("xref", Integer.parseInt(xref.group(1))));
    }

    @Test(timeout = 60000)
    public void comparesInJspEncodingWithoutWatermark() throws Exception {
        String revised = TestDocs.doc(TestDocs.p("Revised \u00e9"));
        String diff = WordMLSupportClient.wordDiff(null, TestDocs.doc(TestDocs.p("Original")), revised);
        assertEquals(WordMLToJSP.convertWordMLToJSPEncoding(revised), diff);
    }

    @Test(timeout = 60000)
    public void printsAndComparesADocumentWithoutTheOfficeNamespace() throws Exception {
        // Declares only the w namespace, so the document has no o: elements and no document
        // properties.
        String doc = "<w:wordDocument xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\">"
            + "<w:body>" + TestDocs.p("Short note") + "</w:body></w:wordDocument>";
        String pdf = new String(WordMLSupportClient.topdf(null, doc), "ISO-8859-1");
        assertTrue(pdf, pdf.contains("(Short note)") && Pattern.compile("\\(Keywords: +\\)").matcher(pdf).find());
        String diff = WordMLSupportClient.wordDiff(null, doc, doc);
        assertTrue(diff, diff.contains("<w:t>Short note</w:t>") && !diff.contains("Keywords"));
    }

    @Test(timeout = 120000)
    public void loadTesterPrintsAndComparesWithoutFailures() throws Exception {
        File pdfs = tmp.newFolder();
        File diffs = tmp.newFolder();
        // The pdf folder gets alpha.xml and beta.xml. The diff folder gets pairs such as alpha.xml
        // (text "alpha new") and alpha_orig.xml (text "alpha").
        for (String name : new String[] { "alpha", "beta" }) {
            Files.write(new File(pdfs, name + ".xml").toPath(), TestDocs.doc(TestDocs.p(name)).getBytes("UTF-8"));
            Files.write(new File(diffs, name + ".xml").toPath(), TestDocs.doc(TestDocs.p(name + " new")).getBytes("UTF-8"));
            Files.write(new File(diffs, name + "_orig.xml").toPath(), TestDocs.doc(TestDocs.p(name)).getBytes("UTF-8"));
        }
        File log = tmp.newFile();
        // The load tester runs in its own JVM against the running server and must exit with status
        // 0; its output goes to log and is checked as the report.
        assertEquals(0, java(log, WordMLToPdfLoadTester.class.getName(), "2", "2", pdfs.getPath(), diffs.getPath(), "localhost", "" + port).waitFor());
        String report = new String(Files.readAllBytes(log.toPath()));
        assertTrue(report, report.contains("All files converted in: ") && report.contains("failedPdfs: []") && report.contains("failedDiffs: []"));
    }

    @Test(timeout = 60000)
    public void refusesToStartWithoutPortOrPdfHome() throws Exception {
        File log = tmp.newFile();
        // Both processes write to the same log; only their exit codes are checked.
        Process noPort = java(log, "-Dpdf.home=" + tmp.getRoot(), WordMLSupportServer.class.getName());
        Process noHome = java(log, WordMLSupportServer.class.getName(), "0");
        try {
            assertEquals(1, noPort.waitFor());
            assertEquals(1, noHome.waitFor());
        } finally {
            noPort.destroy();
            noHome.destroy();
        }
    }
}
