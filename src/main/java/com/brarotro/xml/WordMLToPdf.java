package com.brarotro.xml;

import com.brarotro.tools.io.FileUtil;
import com.brarotro.tools.process.TimeBomb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Category;

/**
 * Library for transforming WordML to PDF
 */
public final class WordMLToPdf {
    
    public static final Object vbConverter = new Object();

    private static Category log = Category.getInstance(WordMLToPdf.class);


    /**
     * This runs the WordPrint converter on the WordML document
     *
     * @param scritturaHome - home directory of the application
     * @param doc - string containing WordML markup
     * @return byte[] with pdf
     */
    public static byte[] topdf(String scritturaHome, String doc) {
        if (log == null) {
            log = Category.getInstance(WordMLToPdf.class);
        }
        
        log.debug("Converting WordML file to PDF");
        
        // Timeout, in millis after which the operation should be stopped
         int timeout = 1*60*1000;
         
        // Reset timeout
        if (System.getProperty("wordml.pdf.timeout") != null &&
            System.getProperty("wordml.pdf.timeout").length() > 0) {
            try {
                timeout = Integer.parseInt(System.getProperty("wordml.pdf.timeout"));
                log.debug("Timeout set to: "+timeout+"ms");
            } catch(Exception e) {
                log.warn("Cannot read timeout property, using: "+timeout);
            }
        }
        File tempA = null;

        try {
            
            tempA = File.createTempFile("a_temp_fileXXX", ".xml");

            // Remove existing pdf if any
            File file = new File(scritturaHome+ "/wordmlpdf.pdf");
            
            synchronized (vbConverter) {
                try {
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    log.error("Cannot delete temp file: " + file);
                    throw new RuntimeException("Cannot delete temp file: " + file);
                }
            
                tempA.deleteOnExit();

                FileOutputStream out = new FileOutputStream(tempA);
                out.write(doc.getBytes("UTF-8"));
                out.close();

                File exec = new File(scritturaHome+"\\..\\wordutil\\WordPrint.exe");
                if (!exec.exists()) {
                    exec = new File(scritturaHome+"\\..\\wordprint\\WordPrint.exe");
                }
                
                String cmd = exec.getAbsolutePath() + " -d=\"" + tempA.getAbsolutePath() + "\"";

                log.debug("Executing WordPrint: "+cmd);

                Runtime runtime = Runtime.getRuntime();
                Process process = runtime.exec(cmd);


                // start the timeout thread
                TimeBomb tb = new TimeBomb(
                    process,
                    timeout);

                tb.start();

                int returnCode;
                
                try {

                    returnCode = process.waitFor();

                    // process completed, disable timeout
                    tb.defuse();

                } catch (InterruptedException iex) {

                    // The thread was interrupted, the most likely cause is a timeout.
                    // Kill Word and throw an exception.
                    
                    WordMLToPdf.killWord(scritturaHome);

                    throw new IOException("Error waiting for process to complete");
                } finally {
                    process.getInputStream().close();
                    process.getErrorStream().close();
                    process.getOutputStream().close();
                }

                if (tb.fired()) {

                    WordMLToPdf.killWord(scritturaHome);
                    
                    // The timeout has fired (interrupt was sent)

                    log.debug("WordDiff timedout (TimeBomb fired)");
                  			
                    throw new RuntimeException("Timeout in diffing (file size is 0)");                    
               }

                log.debug("WordPrint execution finished (return code: "+returnCode+")");

                if (returnCode != 0) {
                    log.error("Error while running WordPrint, returnCode = "+returnCode);
                    throw new RuntimeException("Error while running WordPrint, returnCode = "+returnCode);
                }
                
                // If we arrive here then the exit code was 0 and we can check the output file 
                long time = System.currentTimeMillis();
              
                log.debug("Reading result file ("+file+")");

                // Loop to load a valid output file (the WordPrint could be slightly out of sync)
                while (time + timeout > System.currentTimeMillis()) {
                    if (file.exists() && file.length() > 0) {
                        byte[] ba = FileUtil.readFully(file);
                        int size = (ba.length < 50)? ba.length-1 : 50;
                        String end = new String(ba, ba.length - size, size);
                        log.debug("PDF Ends by: "+end);
                        if (end.indexOf("%%EOF") > -1) {
                            log.debug("Result file size: "+ba.length+" bytes");
                            return ba;
                        }
                        log.debug("File size: "+ba.length+" bytes. %%EOF not found, will check later.");
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        log.warn("Sleep interrupted");
                    }
                }

                // File not created, crash
                if (!file.exists()) {
                	throw new RuntimeException("Timeout in PDF generation (file not found: "+file+")");
                }
                
                // The PDF was generated but incomplete (does not contain %%EOF at the end of the file)
                throw new RuntimeException("Timeout in PDF generation (file size is "+file.length()+", it does not contain the %%EOF markup at the end).");
            }
        } catch (Exception e) {
            
            log.error("Error running wordprint: " + e.getMessage(), e);
            
            throw new RuntimeException("Error running wordprint: " + e.getMessage());
            
        } finally {
            try {
                if (tempA != null && tempA.exists()) {
                    tempA.delete();
                }
            } catch (Exception e) {
                log.warn("Cannot delete temp file: " + e.getMessage());
            }
        }
    }


    public static void killWord(String scritturaHome) {

        try {

            File exec = new File(scritturaHome+"\\..\\wordutil\\KillWord.bat");

            String cmd = exec.getAbsolutePath();
            log.debug("Executing KillWord: "+cmd);

            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec(cmd);

            process.waitFor();

        } catch (Exception e) {

            log.error(e.getMessage(), e);
        }
    }
    
}
