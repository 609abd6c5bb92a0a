/*
 * Load-tests a remote WordML support server: several threads each send a fixed number of PDF
 * conversion and document diff requests through WordMLSupportClient, picking input files at
 * random. main parses the six arguments, registers the server, builds and starts the threads,
 * waits for them all and prints the elapsed time and the failure lists. Each thread lists its own
 * input directories in the constructor, then run calls generatePdfs and wordDiff in an order set
 * by its index. A failed request is retried once, and failures are recorded as "index:file"
 * strings in static synchronized lists that all threads share.
 */
package com.brarotro.xml;

import com.brarotro.tools.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class WordMLToPdfLoadTester extends Thread {

	/**
	 * Defaults only: main overwrites both from the command line before the server is registered.
	 */
	private static int PORT = 5000;
	private static String WORDML_SUPPORT_SERVER ="LOCALHOST"; 
	
	private File path;
	private File diffPath;

	private String[] paths;
	private int files;
	private int pos;
	
	/**
	 * Parallel lists of diff pairs: index i of original holds a name ending "_orig.xml" and index
	 * i of copy holds its partner.
	 */
	private List original;
	private List copy;

	/**
	 * Shared by all threads, hence synchronized; each entry reads "threadIndex:fileName".
	 */
	private static List failedPdfs = Collections.synchronizedList(new ArrayList());
	private static List failedDiffs = Collections.synchronizedList(new ArrayList());
	private static List failedWatermarks = Collections.synchronizedList(new ArrayList());


	public static void main(String[] args) throws IOException {
		// Any argument count other than six prints the usage text and returns without testing.
		if (args.length != 6) {
			System.err.println(
				"usage: WordMLSupportServerLoadTester nbThreads nbDocs pathToPDFs pathToDiffs hostname port");
			System.err.println("nbThreads: Number of threads");
			System.err.println("nbDocs: Number of documents to process (total)");

			System.err.println("pathToPDFs: Directory containing the WordML docs to be converted (or null)");
			System.err.println("pathToDiffs: Directory containing the WordML docs to be compared (or null)");
			System.err.println("pathToDiffs: There should always be a pair of documents test.xml and test_orig.xml to compare");

			System.err.println("hostname: Hostname for the WordML Support Server");
			System.err.println("port: Port for the WordML Support Server");
			
			System.err.println("example:");
			System.err.println("PDF only: WordMLSupportServerLoadTester 4 500 c:\\tmp\\pdfs null hostname port");
			System.err.println("Diff only: WordMLSupportServerLoadTester 4 500 null c:\\tmp\\diffs hostname port");
			System.err.println("both only: WordMLSupportServerLoadTester 4 500 c:\\tmp\\pdfs c:\\tmp\\diffs hostname port");
			System.err.println("output: The number of documents that failed to print/diff and then number of docs that had a wrong watermark (mix-up)");
			return;
		}
		
		System.err.println("nbThreads: " + args[0]);
		System.err.println("nbDocs: " + args[1]);
		System.err.println("pathToPDFs: " + args[2]);
		System.err.println("pathToDiffs: " + args[3]);
		System.err.println("hostname: " + args[4]);
		System.err.println("port: " + args[5]);
		
		
		int countThreads = Integer.parseInt(args[0]);
		// Total documents per kind of request. Each thread gets countFile/countThreads and the
		// remainder is dropped: 500 over 3 threads runs 166 each, 498 in all.
		int countFile = Integer.parseInt(args[1]);

		WORDML_SUPPORT_SERVER = args[4].trim();
		PORT = Integer.parseInt(args[5]); 
		
		
		WordMLToPdfLoadTester [] threads = new WordMLToPdfLoadTester	[countThreads];

		//add the remote server for processing
		WordMLSupportClient.addRemoteServer(WORDML_SUPPORT_SERVER, PORT, false);
		
		//create threads
		for (int i = 0; i < countThreads; i++) {
			threads[i] = new WordMLToPdfLoadTester(i, args[2], (countFile/countThreads), args[3]);
		}

		System.err.println("Starting test...");
		
		long last = System.currentTimeMillis();
		for (int i = 0; i < countThreads; i++) {
			// Starts are staggered 100 ms apart, and this delay is included in the measured time
			// because last is taken before this loop.
			try{Thread.sleep(100);}catch(Exception ex){}

			threads[i].start();
		}

		// Waits for every thread, including threads that ended by exception, before the failure
		// lists are read.
		try {
			for (int i = 0; i < countThreads; i++) {
				threads[i].join();
			}
		} catch (Exception e) {
            throw new RuntimeException("Cannot join thread!");
		}
        int time = (int)(System.currentTimeMillis() - last);
        // The average divides by the documents actually scheduled per kind, floored at 1 so it
        // never divides by zero.
        System.out.println("All files converted in: " + time + " ms. (avg= "+ time / Math.max(1, (countFile/countThreads)*countThreads) + ")");
		
        System.err.println("failedPdfs: " + failedPdfs);
        System.err.println("failedDiffs: " + failedDiffs);
        System.err.println("failedWatermarks: " + failedWatermarks);
	} 

	/**
	 * The literal string "null" for either path turns that kind of work off: its fields stay null
	 * and the matching loop does nothing. A missing directory has the same effect, because
	 * File.list then returns null.
	 */
	private WordMLToPdfLoadTester(int pos, String path, int files, String diffPath) throws IOException{
		this.pos = pos;
		this.files = files;
		
		if (!"null".equals(path)){
			this.path = new File(path);
			paths = this.path.list();
		}
		 
		if (!"null".equals(diffPath)){
			this.diffPath = new File(diffPath);
			
			
			String [] diffs = this.diffPath.list();
			if (diffs != null){
				original = new ArrayList();
				copy = new ArrayList();

				String name = null; 
				for (int i = 0; i < diffs.length; i++) {
					name = diffs[i];
					
					// Only "_orig.xml" files drive the pairing: for "test_orig.xml" the partner is
					// "test.xml".
					if (name.endsWith("_orig.xml")){
						original.add(name);
						// its pair x.xml, at the same position: the listing has no order
						copy.add(name.substring(0, name.length() - "_orig.xml".length()) + ".xml");
					}
					
				}
			}
			
		} 
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			// Even-indexed threads do PDFs then diffs and odd-indexed threads do the reverse, so
			// both kinds of request run at the same time. An exception ends only this thread,
			// after its stack trace is printed.
			if (pos % 2 == 0){
			    generatePdfs() ;
			    wordDiff() ;
			} else {
				wordDiff() ;
			    generatePdfs() ;
			}
		} catch (Exception e){
			System.err.print(pos + " : " );
			e.printStackTrace();
			throw new RuntimeException(pos + " :runtime Exception >>>" + e.getMessage());
		}
	}

	/**
	 * @throws IOException
	 * @throws RuntimeException
	 */
	private void wordDiff() throws IOException, RuntimeException {
		long last; 
		long total = 0;
		String originalXml;
		String copyXml;
		
		int which;
		
		// Skipped when no diff directory was given or the directory held no "_orig.xml" file.
		if (original != null && original.size() > 0){
			for (int i = 0; i < files; i++){
				last = System.currentTimeMillis(); 
				
				// A random pair is picked on each iteration, so pairs can repeat; the loop runs
				// files times however many pairs exist.
				which = new Random().nextInt(original.size());
				
				originalXml = new String(FileUtil.readFully(diffPath.getAbsolutePath() + File.separatorChar + original.get(which)));
				copyXml = new String(FileUtil.readFully(diffPath.getAbsolutePath() + File.separatorChar + copy.get(which)));

				tryWordDiff(i, originalXml, copyXml, (String) original.get(which));
				
				total += System.currentTimeMillis() - last;
				System.err.println(i + " : Diff Processing time : " + (System.currentTimeMillis() - last) + " : total time taken so far: " + total);
			}
		}
	}

	/**
	 * Makes at most two calls; the diff text is returned, but the caller ignores it.
	 */
	private String tryWordDiff(int i, String originalXml, String copyXml, String name) {
		try {
			return WordMLSupportClient.wordDiff(null, originalXml, copyXml); 
		} catch (Exception e) {
			try {
				// String.valueOf turns a null message into "null", so indexOf cannot fail, and
				// "atermark" matches both "Watermark" and "watermark". A watermark message on the
				// first attempt is recorded even if the retry succeeds, so one name can be
				// recorded twice.
				if (String.valueOf(e.getMessage()).indexOf("atermark") != -1){
					failedWatermarks.add(pos + ":" + name);
				}

				return WordMLSupportClient.wordDiff(null, originalXml, copyXml);
			} catch (Exception ex) {
				failedDiffs.add(pos + ":" + name);
				
				if (String.valueOf(ex.getMessage()).indexOf("atermark") != -1){
					failedWatermarks.add(pos + ":" + name);
				}
				// Only a second failure counts as a failed diff.
				return "";
			}
		}
	}
	/**
	 * @throws IOException
	 * @throws RuntimeException
	 */
	private void generatePdfs() throws IOException, RuntimeException {
		long last; 
		long total = 0;
		String name;
		String xml; 
		
		// Skipped when the PDF path was "null", or the directory is missing or empty; any name in
		// the listing can be picked.
		if (paths != null && paths.length > 0){
			for (int i = 0; i < files; i++){
				last = System.currentTimeMillis(); 
				name = paths[new Random().nextInt(paths.length)];
				
				xml = new String(FileUtil.readFully(path.getAbsolutePath() + File.separatorChar + name));
				tryWordMLPdfs(i, name, xml);
				
				
				total += System.currentTimeMillis() - last;
				System.err.println(i + " : PDF Processing time : " + (System.currentTimeMillis() - last) + " : total time taken so far: " + total);
			}
		}
	}
	
	/**
	 * Follows the same retry-once rule as tryWordDiff: a watermark message on either attempt is
	 * recorded, but a name goes into failedPdfs only when the retry fails too, and the conversion
	 * result is discarded.
	 */
	private void tryWordMLPdfs(int i, String name, String xml) {
		try {
			WordMLSupportClient.topdf(null, xml); 
		} catch (Exception e) {
			
			if (String.valueOf(e.getMessage()).indexOf("atermark") != -1){
				failedWatermarks.add(pos + ":" + name);
			}

			try {
				WordMLSupportClient.topdf(null, xml); 
			} catch (Exception ex) {
				failedPdfs.add(pos + ":" + name);
				
				if (String.valueOf(ex.getMessage()).indexOf("atermark") != -1){
					failedWatermarks.add(pos + ":" + name);
				}
			}
		}
	}
}
