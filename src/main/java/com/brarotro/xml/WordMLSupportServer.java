/*
 * Runs a multithreaded socket server that takes one or two WordML documents, has Word print or
 * compare them through a VBScript run by cscript.exe, and sends back the result bytes. main reads
 * the port and system properties, then accepts connections forever and starts one thread per
 * socket. Each thread's run waits on the class monitor until fewer than MAX_THREADS requests are
 * active, reads a framed request, splits it into documents, calls wordAdHoc and writes a
 * length-prefixed reply. wordAdHoc watermarks the inputs, writes them to temp files, gets the
 * script from shellScript (which writes known scripts on first use and caches them in _scripts),
 * then polls the process and the result file until one shared deadline. When the last active
 * request finishes and KILLWORD_TIMEOUT has passed since the previous cleanup, killWord force-ends
 * Word processes while still holding the class monitor.
 */
package com.brarotro.xml;

import com.brarotro.tools.io.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/**
 * Main Scrittura SupportServer class.
 * Sets up the server for external scrittura processes, and executes VBScripts through Word to generate PDFs and diffs.
 */
public class WordMLSupportServer extends Thread {

    /**
     * Only stores the accepted socket; the request itself is handled in run once main calls start,
     * and this log line runs on the accepting thread.
     */
    protected WordMLSupportServer(Socket socket) {
        super();
        log.debug("Communication started");
        this.socket = socket;
    }

    /**
     * Any setup problem (bad arguments, no pdf.home, directory not creatable) prints a message and
     * exits with status 1 before a socket is opened.
     */
    public static void main(String argv[]) {

        // Read log4j configuration if config file is specified - use property to specify the path of the config file 
        if (System.getProperty("logConfig") != null && System.getProperty("logConfig").length() > 0) {
            PropertyConfigurator.configure(System.getProperty("logConfig"));
        }

        // Exactly one argument, the port, is accepted; zero or two arguments both end here.
        if (argv.length != 1) {
            System.err.println("Usage: WordMLSupportServer portNumber");
            System.exit(1);
        }

        try {
            // port is a static field; a value such as "80a" throws NumberFormatException, which
            // the catch turns into the usage text.
            port = Integer.parseInt(argv[0]);
        } catch (Exception e) {
            System.err.println("Usage: WordMLSupportServer portNumber");
            System.err.println("portNumber: a number");
            System.err.println("Uses HTTPS if -Djavax.net.ssl.keyStore=keystore system property is set, else HTTP");
            System.exit(1);
        }

        // Get max threads number for execution of the script (how many Word instances run at the same time)
        if (System.getProperty("max.thread.count") != null) {
            try {
                // The value must be positive: run makes a thread wait while count >= MAX_THREADS
                // and count starts at 0, so a limit of 0 would block every request. A non-numeric
                // value keeps the default of 8 and only logs a warning.
                MAX_THREADS = Integer.parseInt(System.getProperty("max.thread.count"));
            } catch (Exception e) {
                log.warn("Cannot read max.thread.count!", e);
            }
        }

        // Needed dir for temp PDFs to be created
        if (System.getProperty("pdf.home") == null) {
            System.err.println("pdf.home is not set!");
            System.err.println("Please pass -Dpdf.home=<path to temp PDF folder> as an argument to java");
            System.err.println("Ex: java -Dpdf.home=/opt/scrittura3 WordMLSupportServer");
            System.exit(1);
        }

        // mkdir creates only the last path element, so if the parent of pdf.home is missing
        // startup stops here.
        if (!(new File(System.getProperty("pdf.home"))).exists()) {
            if (!(new File(System.getProperty("pdf.home"))).mkdir()) {
                System.err.println("scrittura.home does not exist! (" + System.getProperty("pdf.home") + ")");
                System.err.println("Please create the directory pdf.home");
                System.exit(1);
            }
        }

        try {

            ServerSocket s = null;
            // The presence of the key store property alone selects TLS; the default SSL factory
            // then takes its keys from the standard javax.net.ssl properties.
            boolean useHTTPS = null != System.getProperty("javax.net.ssl.keyStore");
            if (useHTTPS) {
                SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
                s = factory.createServerSocket(port);
            } else {
                s = new ServerSocket(port);    //open a ServerSocket on the port
            }

            // The label only feeds the startup messages below; it does not change how requests are
            // read.
            String protocol = useHTTPS ? "HTTPS" : "HTTP";
            System.out.println(protocol + " Server started on port: " + port);
            log.info(protocol + " Server started on port: " + port);

            // The loop never ends normally. The concurrency limit is applied inside run, not here,
            // so accepted connections keep getting threads that may sit waiting for a free slot.
            while (true) {
                WordMLSupportServer t = new WordMLSupportServer(s.accept());
                t.start();
            }

        } catch (Exception e) {
            // A failure to open the socket or to accept ends main by returning; threads already
            // started carry on with their requests.
            e.printStackTrace();
            log.error("Error in Word util server! " + e.getMessage(), e);
            return;
        }
    }

    @Override
    public void run() {
        try {
            log.debug("Processing started " + Thread.currentThread().getName() + " on socket:" + socket.getInetAddress() + ":" + socket.getPort());

            synchronized (WordMLSupportServer.class) {
                // A while, not an if, because notifyAll wakes every waiter and each must re-check.
                // Example: with MAX_THREADS 8 and 8 active, a ninth thread waits; when one
                // finishes, count drops to 7 and only the first waiter to get the monitor passes.
                while (count >= MAX_THREADS) {
                    try {
                        log.debug("Wait required!");
                        // Interruption is swallowed and the loop simply checks the limit again.
                        WordMLSupportServer.class.wait();
                    } catch (Exception e) {
                        //nop
                    }
                }
                // From here on the slot is held; the outer finally gives it back whatever happens
                // next.
                count++;
                log.debug("Active threads: " + count);
            }

            // Streams are opened only after a slot is taken, so a client whose thread is waiting
            // gets no response until then.
            DataOutputStream ous = new DataOutputStream(socket.getOutputStream());
            DataInputStream ins = new DataInputStream(socket.getInputStream());

            try {
                // Wire format: one byte of action code, a four-byte big-endian length, then that
                // many payload bytes.
                int action = ins.read();
                int dataSize = ins.readInt();
                byte[] all = readData(ins, dataSize);

                // docs always has two entries; the second is null when the payload held no
                // separator.
                String[] docs = split(all);

                byte[] data = wordAdHoc(System.getProperty("pdf.home"),
                        action, docs[0], docs[1]);
                // The reply mirrors the request framing: length, then bytes. On any exception
                // nothing is written and the socket closes, so the client only sees the stream
                // end.
                ous.writeInt(data.length);
                ous.write(data);

                log.debug("Processing done " + Thread.currentThread().getName());

            } catch (Exception e) {
                e.printStackTrace();
                System.err.println("Exception in run(): " + e.getMessage());
                log.error("Exception in run(): " + e.getMessage(), e);
            } finally {
                //avoiding leaks in case of exceptions
                if (ous != null) {
                    // Closing a socket's stream also closes the socket, so the later closes have
                    // no further effect on a normal path.
                    ous.close();
                }
                if (ins != null) {
                    ins.close();
                }
                socket.close();
            }
        } catch (Throwable e) {
            // This outer catch covers failures outside the request handling, such as opening the
            // streams or closing them.
            e.printStackTrace();
            System.err.println("Exception in run(): " + e.getMessage());
            log.error("Exception in run(): " + e.getMessage(), e);
        } finally {
            // Runs on every path, so each thread that took a slot gives it back.
            synchronized (WordMLSupportServer.class) {
                count--;
                // Word cleanup runs only when the server goes idle and enough time has passed.
                // Example: last cleanup at minute 0, idle at minute 4 gives no cleanup; idle at
                // minute 6 runs it. Because lastKillWord starts at 0, the first idle moment always
                // qualifies.
                if (count == 0 && (System.currentTimeMillis() - lastKillWord) > KILLWORD_TIMEOUT) {
                    try {
                        // The time is recorded before the cleanup, so a failing cleanup still
                        // waits a full interval before the next try.
                        lastKillWord = System.currentTimeMillis();
                        // This runs while the class monitor is held and killWord waits for its
                        // process, so new requests block in run until the cleanup ends.
                        killWord(System.getProperty("pdf.home"));
                    } catch (Throwable e) {
                        log.warn(e);                        
                    }
                }
                // Wakes every waiting thread; each re-checks the limit in its own loop.
                WordMLSupportServer.class.notifyAll();
            }
        }
    }
    
    /**
     * Reads exactly size bytes, looping because a single read may return fewer bytes than asked
     * for; a size of 0 gives an empty array.
     */
    private static byte[] readData(DataInputStream ins, int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid data size: " + size);
        }
        // The initial capacity is capped so a large declared size does not allocate up front; the
        // buffer grows only as data arrives. Example: size 100 gives capacity 100, size 1000000
        // gives 8192.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] chunk = new byte[8192];
        int remaining = size;
        while (remaining > 0) {
            // Never asks for more than remaining, so bytes after the payload stay unread on the
            // stream.
            int n = ins.read(chunk, 0, Math.min(chunk.length, remaining));
            // The stream ending before size bytes have come gives an EOFException instead of a
            // short array.
            if (n < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Decodes the whole payload as UTF-8 and cuts it at the first separator. Example:
     * "AAA-scrittura-split-scrittura-BBB" gives ["AAA", "BBB"]; any later separator stays inside
     * the second part.
     */
    final private String[] split(byte[] all) throws UnsupportedEncodingException {
        String allString = new String(all,"UTF-8");
        int index = allString.indexOf(cutCode);
        if (index != -1) {
            return new String[] {
                allString.substring(0,index),
                allString.substring(index + cutCode.length())
            };
        } else {
            // No separator means a single document; wordAdHoc then makes no second input file.
            return new String[] { allString, null };
        }
    }

    /**
     * Returns the VBScript file to be executed.
     * @param action the type of action to execute (printing, diffing, etc.)
     * @return the File object to the VBScript file.
     */
    private static File shellScript(int action, final String scritturaHome) {
        // The first check runs without the lock as a fast path for cached scripts; the same check
        // is repeated under the lock before anything is written.
        if (_scripts.size() <= action || _scripts.get(action) == null) {
            synchronized (WordMLSupportServer.class) {
                // The script directory is made only when nothing is cached yet; if mkdir fails,
                // the FileWriter below throws and the error is wrapped by the catch.
                if (_scripts.size() == 0 && ! (new File(scritturaHome + "/wmlscripts")).exists()) {
                    (new File(scritturaHome + "/wmlscripts")).mkdir();
                }
                // Re-checked under the lock so two threads asking for the same uncached action do
                // not both write the file.
                if (_scripts.size() <= action || _scripts.get(action) == null) {
                    try {
                        // Known action codes write their script only when the file is absent, so a
                        // script already on disk is kept and used as it is.
                        if (action == WordMLSupportClient.ACT_TOPDF) {
                            File file = new File(scritturaHome + "/wmlscripts", "print.vbs");
                            if (!file.exists()) {
                                FileWriter fw = new FileWriter(file);
                                // The print script takes the input path as its first argument and
                                // prints it; it writes no result path itself, while wordAdHoc
                                // polls for a PDF named after the input under pdfs.
                                fw.write("' Example Corp 2006 - Scrittura WordML Support Server ' VB Script to open Word and print to the default printer ' \r\n");
                                fw.write("' Changes\r\n");
                                fw.write("' 01/01/2006   Core Dev Team    Initial Release\r\n");
                                fw.write("' 09/15/2006   Core Dev Team    Added param to PrintOut to print final version rather than final w/ markups\r\n");
                                fw.write("' 10/04/2006   Dana Smith   Added accept all changes to handle bug in MS Word\r\n");
                                fw.write("' 10/06/2006   Dana Smith   Added error handling \r\n");
                                fw.write("'\r\n");
                                fw.write("\r\n");
                                fw.write("Option Explicit\r\n");
                                // With On Error Resume Next the script continues past failing
                                // steps, so a failed Word step need not give a non-zero exit code;
                                // it then shows up as a missing or incomplete result file when
                                // wordAdHoc's deadline passes.
                                fw.write("On Error resume Next\r\n");
                                fw.write("Dim oArgs\r\n");
                                fw.write("Dim oDoc\r\n");
                                fw.write("\r\n");
                                fw.write("\r\n");
                                fw.write("Set oArgs = WScript.Arguments\r\n"); 
                                fw.write("Set oDoc = CreateObject(\"Word.Application\")\r\n");
                                fw.write("\r\n"); 
                                fw.write("oDoc.Options.AllowFastSave = False\r\n"); 
                                fw.write("oDoc.Options.SaveInterval = 0\r\n"); 
                                fw.write("\r\n");                           
                                fw.write("oDoc.Application.Visible = False\r\n"); 
                                fw.write("oDoc.DisplayAlerts = False\r\n"); 
                                fw.write("oDoc.ScreenUpdating = False\r\n");
                                fw.write("oDoc.Documents.Open oArgs(0), False, True\r\n");
                                fw.write("\r\n");
                                fw.write("' Accept all revisions to worka round MSWord bug with printing complex documents \r\n");
                                fw.write("If oDoc.ActiveDocument.Revisions.Count >= 1 Then\r\n");
                                fw.write("    oDoc.ActiveDocument.AcceptAllRevisions\r\n");
                                fw.write("End If\r\n");
                                fw.write("\r\n");
                                fw.write("oDoc.ActiveDocument.RemoveSmartTags\r\n");
                                fw.write("\r\n");
                                fw.write("' Print document to WordML\r\n");
                                fw.write("oDoc.ActivePrinter = \"Apple Color LaserWriter 12/600 (CWM WordML Printer)\"\r\n"); 
                                fw.write("oDoc.Options.PrintProperties = True\r\n");
                                fw.write("oDoc.Options.PrintBackground = False\r\n");
                                fw.write("oDoc.ActiveDocument.PrintOut False, , , , , , 0\r\n");
                                fw.write("\r\n");
                                fw.write("' Cleanup\r\n");
                                fw.write("oDoc.ActiveDocument.Close(False)\r\n"); 
                                fw.write("oDoc.Quit 0\r\n"); 
                                fw.write("\r\n");
                                fw.close();
                            }
                            // setSize pads the Vector with nulls, because Vector.set throws when
                            // the index is not below the current size.
                            if (_scripts.size() <= action) {
                                _scripts.setSize(action + 1);
                            }
                            _scripts.set(action, file);
                        } else if (action == WordMLSupportClient.ACT_DIFF) {                            
                            // The diff script uses three arguments: the first document, the
                            // document to compare against, and the output path, which is the order
                            // wordAdHoc puts tempA, tempB and tempC on the command line.
                            File file = new File(scritturaHome + "/wmlscripts", "diff.vbs");
                            if (!file.exists()) {
                                FileWriter fw = new FileWriter(file);
                                fw.write("' Example Corp 2006 - Scrittura WordML Support Server ' VB Script to open Word and print to the default printer ' \r\n");
                                fw.write("' Changes\r\n");
                                fw.write("' 01/01/2006   Core Dev Team    Initial Release\r\n");
                                fw.write("' 10/05/2006   Dana Smith   Disables Word document recovery as no use in server environment\r\n");
                                fw.write("' 10/06/2006   Dana Smith   Added error handling \r\n");
                                fw.write("' 1/09/2007   Dana Smith   Added unlinked field handling \r\n");
                                fw.write("'\r\n");
                                fw.write("\r\n");
                                fw.write("Option Explicit\r\n");
                                fw.write("On Error Resume Next\r\n");                                
                                fw.write("\r\n");                   
                                fw.write("Dim oArgs\r\n");
                                fw.write("Dim oDoc\r\n");
                                fw.write("Set oArgs = WScript.Arguments\r\n"); 
                                fw.write("Set oDoc = CreateObject(\"Word.Application\")\r\n");
                                fw.write("\r\n"); 
                                fw.write("' Disable Word features that cause issues when Word crashes\r\n"
                       				+ " oDoc.Options.AllowFastSave = False\r\n"
                       				+ " oDoc.Options.SaveInterval = 0\r\n");
                                fw.write("\r\n");                         
                                fw.write("oDoc.Application.Visible = False\r\n"); 
                                fw.write("oDoc.DisplayAlerts = False\r\n"); 
                                fw.write("oDoc.ScreenUpdating = False\r\n");
                                fw.write("\r\n");
                                fw.write("oDoc.Documents.Open oArgs(0), False, True\r\n" + 
                                	"With oDoc.ActiveDocument\r\n" + 
                               		" .TrackRevisions = True\r\n" + 
                                	" .ShowRevisions = True\r\n" + 
                                	" .PrintRevisions = True\r\n" + 
                                	" .Compare oArgs(1)\r\n" + 
                                	"End With\r\n");
                                fw.write("Dim oFld\r\n");
                                fw.write("For Each oFld In oDoc.ActiveDocument.Fields\r\n");
                                fw.write("If oFld.Type = 67 Then\r\n");
                                fw.write("oFld.Unlink\r\n");
                                fw.write("End If\r\n");
                                fw.write("Next\r\n");
                                fw.write("\r\n");
                                fw.write("\r\n");
                                // The compared result is saved to the third argument, the file
                                // wordAdHoc reads back as the diff result.
                                fw.write("oDoc.ActiveDocument.SaveAs oArgs(2), 11\r\n");
                                fw.write("oDoc.ActiveDocument.Close False\r\n"); 
                                fw.write("oDoc.Quit 0\r\n");
                                fw.write("\r\n");
                                fw.close();                            
                            }
                            if (_scripts.size() <= action) {
                                _scripts.setSize(action + 1);
                            }
                            _scripts.set(action, file);
                        } else if (action == WordMLSupportClient.ACT_KILLWORD) {                            
                            // The cleanup script takes no arguments and force-ends processes by
                            // image name through taskkill.
                            File file = new File(scritturaHome + "/wmlscripts", "killWord.vbs");
                            if (!file.exists()) {
                                FileWriter fw = new FileWriter(file);
                                fw.write("' Example Corp 2006 - Kill all running instances of Word ' \r\n");
                                fw.write("' Changes\r\n");
                                fw.write("' 01/01/2007   Core Dev Team    Initial Release\r\n");
                                fw.write("Dim oShell'\r\n"); 
                                fw.write("Set oShell = WScript.CreateObject (\"WScript.shell\")'\r\n"); 
                                fw.write("oShell.run \"taskkill /F /IM WINWORD.exe\"'\r\n");
                                fw.write("oShell.run \"taskkill /F /IM DW20.exe\"'\r\n"); 
                                fw.close();
                            }
                            if (_scripts.size() <= action) {
                                _scripts.setSize(action + 1);
                            }
                            _scripts.set(action, file);
                        } else {
                            // Any other action code maps to an existing script file that is never
                            // generated. Example: action 5 needs wmlscripts/script5.vbs.
                            File file = new File(scritturaHome + "/wmlscripts", "script" + action + ".vbs");
                            if (file.exists()) {
                                if (_scripts.size() <= action) {
                                    _scripts.setSize(action + 1);
                                }
                                _scripts.set(action, file);
                            } else {
                                throw new RuntimeException("The file script" + action + ".vbs doesn't exist!");
                            }
                        }
                    } catch (Exception e) {
                        log.error("Error creating temp file: " + e.getMessage(), e);
                        // The cache slot stays empty on failure, so a later call for the same
                        // action tries again.
                        throw new RuntimeException("Error creating temp file: " + e.getMessage());
                    }
                }
            }
        }
        // The cast is needed because the Vector is raw.
        return (File) _scripts.get(action);
    }

    /**
     * Method used to do a word action (printing, diffing, etc) on two WordML documents.
     */
    private static byte[] wordAdHoc(final String scritturaHome, int action, String xmlA, String xmlB) {
        log.debug("Processing WordML action [print: 0, diff: 1, extra: 2+]: " + action);

        // The default is 60000 ms, overridable in milliseconds. The same deadline, counted from
        // process start, bounds the exit wait and the result-file wait together, while clock times
        // the whole request for logAverage.
        int timeout = 60000;
        long clock = System.currentTimeMillis();
        if (System.getProperty("wordml.processor.timeout") != null && System.getProperty("wordml.processor.timeout").length() > 0) {
            try {
                timeout = Integer.parseInt(System.getProperty("wordml.processor.timeout"));
                log.debug("Timeout set to: " + timeout + "ms");
            } catch (Exception e) {
                log.warn("Cannot read timeout property, using: " + timeout);
            }
        }

        File tempA = null;
        File tempB = null;
        File tempC = null;
                
        // Combines the thread name and the current time. It is put into the inputs here and
        // removed from, or checked in, the result later, so the result can be tied to this
        // request.
        String watermark = Thread.currentThread().getName() + "-" + System.currentTimeMillis();

        //create temp file A
        try {
            //create the WordML files to be printed via Word
            tempA = File.createTempFile("a_temp_fileXXX", ".xml", getTempDir(scritturaHome));

            // Print watermarks only the first document with the PDF variant; diff marks both
            // documents; other actions get no watermark.
            if (action == WordMLSupportClient.ACT_TOPDF) {
                xmlA = WordMLPDFWatermark.addWatermark(xmlA, watermark);
            } else if (action == WordMLSupportClient.ACT_DIFF){
                xmlA = WordMLDiffWatermark.addWatermark(xmlA, watermark);
            }
            
            // Written as UTF-8, the same encoding split used to decode the payload.
            try (FileOutputStream out = new FileOutputStream(tempA)) {
                out.write(xmlA.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            log.error("Error creating temp file: " + e.getMessage(), e);
            throw new RuntimeException("Error creating temp file: " + e.getMessage());
        }

        //create temp file B
        if (xmlB != null) {
            try {
                tempB = File.createTempFile("b_temp_fileXXX", ".xml", getTempDir(scritturaHome));

                if (action == WordMLSupportClient.ACT_DIFF) {
                    xmlB = WordMLDiffWatermark.addWatermark(xmlB, watermark);
                }
                
                try (FileOutputStream out = new FileOutputStream(tempB)) {
                    out.write(xmlB.getBytes("UTF-8"));
                }
            } catch (Exception e) {
                log.error("Error creating temp file: " + e.getMessage(), e);
                throw new RuntimeException("Error creating temp file: " + e.getMessage());
            }
        }
        
        // Replacing the value after the inputs were marked makes the later removal or check look
        // for a different watermark than the one written.
        if (System.getProperty("forceWrongWatermark")!=null){
            watermark = "changedWatermarkForTesting";
        }

        //create temp file C
        try {
            //the result file written by Word
            if (action == WordMLSupportClient.ACT_TOPDF){
                // The PDF path is pdfs under pdf.home plus the input name with its last three
                // characters swapped for "pdf". Example: a_temp_fileXXX123.xml gives
                // a_temp_fileXXX123.pdf.
                tempC = new File(scritturaHome + "/pdfs/" + tempA.getName().substring(0, tempA.getName().length() - 3) + "pdf");
            } else {
                // createTempFile creates an empty file; the check below deletes it, so a file
                // found later can only have been written by the script.
                tempC = File.createTempFile("c_temp_fileXXX", ".xml", getTempDir(scritturaHome));
            }
            // A leftover file is removed so the polling loop cannot return stale output.
            if (tempC.exists() && ! tempC.delete()) { //getting out a new file, must ensure not existing one
                throw new RuntimeException("Cannot delete temp file: " + tempC);
            }
        } catch (Exception e) {
            log.error("Cannot delete temp file: " + tempC, e);
            throw new RuntimeException("Cannot delete temp file: " + tempC);
        }

        try {
            // define the command to cscript.exe
            String cmd = "cscript.exe //B //NoLogo \"" + // //B batch mode, no script prompts
                shellScript(action, scritturaHome) +
                "\" " +
                "\"" + tempA.getAbsolutePath() + "\"" +
                (tempB == null ? "" : (" \"" + tempB.getAbsolutePath() + "\"")) +
                (tempC == null ? "" : (" \"" + tempC.getAbsolutePath() + "\""));
            // Paths are quoted and passed in this order: script, input A, optional input B, output
            // C; so print passes A and C and diff passes A, B and C.
            log.debug("Executing CScript: " + cmd);
            //
            // launch cscript.exe
            //
            Runtime runtime = Runtime.getRuntime();
            
            int returnCode = -1;
                
            Process process = runtime.exec(cmd);
            // The time of process start is the base for both polling loops below.
            long time = System.currentTimeMillis();
	    // exitValue throws while the process is still running, so the loop polls every 500 ms
	    // until exit or the deadline. Example: a 60000 ms timeout allows about 120 polls.
	    while (time + timeout > System.currentTimeMillis()) {
	        try {
                    returnCode = process.exitValue();
                    break;
                } catch (Exception e) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        log.error("Sleep interrupted");
                    }
                    // do nothing, will check later
                }
		
	    }
            
            // -1 here means the process did not exit before the deadline; it is ended, and the
            // non-zero check below then throws.
            if (returnCode == -1) {
                try {
                    process.destroy();
                } catch (Exception e) {}
            }
            // The child's pipes are never read; closing them releases their handles.
            process.getInputStream().close();
            process.getErrorStream().close();
            process.getOutputStream().close();

            log.debug("WordPrint execution finished (return code: " + returnCode + ")");
            if (returnCode != 0) {
                log.error("Error while running WordPrint, returnCode = " + returnCode);
                throw new RuntimeException("Error while running WordPrint, returnCode = " + returnCode);
            }

            log.debug("Reading result file (" + tempC + ")");
            // Waits for the output file using whatever time is left of the same deadline.
            while (time + timeout > System.currentTimeMillis()) {
                if (tempC.exists() && tempC.length() > 0) {

                    byte[] bytes = FileUtil.readFully(tempC);
                    
                    // Codes above 0 are decoded as WordML text; code 0, the print action per the
                    // log line at the start, takes the PDF branch.
                    if (action>0) {
                        // diff and extra
                        String wordML = new String(bytes, 0, bytes.length,"UTF-8");
                        
                        if (action == WordMLSupportClient.ACT_DIFF) {                            
                            wordML = WordMLDiffWatermark.removeWatermark(wordML, watermark);
                        }
                        
                        logAverage(clock, action);
                        return WordMLToJSP.convertWordMLToJSPEncoding(wordML).getBytes("UTF-8");
                    } else {
                        // print
                        int size = (bytes.length < 50) ? (bytes.length - 1) : 50;
                        String end = new String(bytes, bytes.length - size, size);
                        if (end.indexOf("%%EOF") > -1) {
                            log.debug("Result file size: " + bytes.length + " bytes");
                            log.debug("Checking watermark: " + watermark);
                            // Returns the PDF with the watermark taken out, after checking it
                            // against this request's watermark.
                            bytes = WordMLPDFWatermark.removeAndCheckWatermark(bytes, watermark);
                            logAverage(clock, action);
                            return bytes;
		        } else {
			    // An incomplete file is read again on the next poll.
			    log.debug("File size: " + bytes.length + " bytes. %%EOF not found, will check later.");
			}
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    log.warn("Sleep interrupted");
                    // do nothing, will check later
                }
            }

            // The messages tell an incomplete file apart from a missing one.
            if (tempC.exists()) {
                throw new RuntimeException("Timeout in PDF generation (file size is " + tempC.length() + ", it does not contain the %%EOF markup at the end).");
            } else {
                throw new RuntimeException("Timeout in PDF generation (file not found: " + tempC + ")");
            }
        } catch (Exception e) {
            // Every failure in the block above ends here, including script errors and timeouts.
            log.error("Error running wordprint: " + e.getMessage(), e);
            try {
                // The inputs are renamed with an -error suffix and set to null so the finally
                // block does not delete them; the output file is still removed.
                File errorA = new File(tempA.getAbsolutePath() + "-error");
                tempA.renameTo(errorA);
                log.error("Input files saved as: " + errorA.getAbsolutePath());
                tempA = null;
                if (tempB != null) {
                    File errorB = new File(tempB.getAbsolutePath() + "-error");                    
                    tempB.renameTo(errorB);
                    log.error("Input files saved as: " + errorB.getAbsolutePath());
                    tempB = null;
                }
            } catch (Exception w) {
                //nop
            }
            // Only the message is carried on; the stack trace is in the log line above.
            throw new RuntimeException("Error running wordprint: " + e.getMessage());

        } finally {
            // Runs on every path, including the normal return, which is why result bytes are read
            // into memory before returning.
            try {
                if (tempA != null && tempA.exists()) {
                    tempA.delete();
                }
            } catch (Exception exc) {
                log.warn("Cannot delete temp file: " + exc.getMessage());
            }

            try {
                if (tempB != null && tempB.exists()) {
                    tempB.delete();
                }
            } catch (Exception exc) {
                log.warn("Cannot delete temp file: " + exc.getMessage());
            }

            try {
                if (tempC != null && tempC.exists()) {
                    tempC.delete();
                }
            } catch (Exception exc) {
                log.warn("Cannot delete temp file: " + exc.getMessage());
            }
        }
    }

    /**
     * Keeps a running total of milliseconds and a request count per action code and logs the
     * integer average. Example: two prints of 1000 and 1501 ms give total 2501, count 2, average
     * 1250.
     */
    private static void logAverage(long time, int action) {
        int average = 0;
        int current = 0;
        int count;

        synchronized (times) {
            // An action code beyond the current size has no entry yet and starts from a new zero
            // pair.
            Integer[] avgs = (action < times.size()) ? ((Integer[]) times.get(action)) : null;
            if (action >= times.size()) {
                // Padding is needed before set, which throws for an index not below the size.
                times.setSize(action + 1);
            }
            if (avgs == null) {
                avgs = new Integer[] { new Integer("0"), new Integer("0") };
            }
            current = (int) (System.currentTimeMillis() - time);
            avgs[0] = new Integer(avgs[0].intValue() + current);
            count = avgs[1].intValue() + 1;
            avgs[1] = new Integer(count);
            times.set(action, avgs);
            average = avgs[0].intValue() / avgs[1].intValue();
        }
        // Logging happens after the lock is released, using values copied inside it.
        log.info("Action " + action + " processed in " + current + " ms (average: " + average + ", count= " + count + ")");
    }
    
    /**
     * Blocks until cscript exits; errors are only logged. It is called from run's finally while
     * the class monitor is held.
     */
    private static void killWord(final String scritturaHome){
        try {
            String cmd = "cscript.exe //B //NoLogo \"" + 
                shellScript(WordMLSupportClient.ACT_KILLWORD, scritturaHome);
            log.debug("Executing CScript: " + cmd);

            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(cmd);
            process.waitFor();
        } catch (Exception e){
            log.error(e.getMessage(),e);
        }
    }

    /**
     * Cached temp directory under pdf.home, set on the first successful getTempDir call and shared
     * by all threads.
     */
    private static File tempDir = null;
    /**
     * Set once by main from the command line.
     */
    private static int port;

    /**
     * Synchronized so only one thread creates the directory; on failure the field is reset to null
     * so a later call tries again.
     */
    private synchronized static File getTempDir(final String scritturaHome) {
        if (tempDir == null) {
            tempDir = new File(scritturaHome + "/temp/");
            if (!tempDir.exists() && !tempDir.mkdir()) {
                File failedDir = tempDir;
                tempDir = null;
                throw new RuntimeException("Cannot create temp dir: " + failedDir);
            }
        }
        return tempDir;
    }

    /**
     * Script files indexed by action code; a null or missing slot means the script has not been
     * resolved yet.
     */
    private static Vector _scripts = new Vector();
    private static Category log = Category.getInstance(WordMLSupportServer.class);
    /**
     * Must match the separator the sender puts between the two documents in the payload.
     */
    static String cutCode = "-scrittura-split-scrittura-";
    /**
     * Maps action code to an Integer pair {total ms, count}; guarded by its own monitor in
     * logAverage.
     */
    private static Vector times = new Vector();

    /**
     * Limit on requests processed at once, each running a Word script; main may replace it from
     * max.thread.count.
     */
    private static int MAX_THREADS = 8;
    /**
     * Number of requests holding a slot; changed only under the class monitor.
     */
    private static int count = 0;
    
    /**
     * Time of the last Word cleanup; 0 lets the first idle moment qualify.
     */
    private static long lastKillWord = 0;
    private static long KILLWORD_TIMEOUT = 5 * 60 * 1000;	//5 minutes

    /**
     * This thread's connection, closed at the end of run.
     */
    Socket socket;
}
