/*
 * Produces redline comparisons of two documents in two ways. wordDiff writes two WordML strings to
 * temporary files and runs an external diff.exe on them under a shared lock with a timeout. It
 * then returns the tool's output after converting it with WordMLToJSP. textDiff and textDiff2
 * split two HTML strings into tag, word and space tokens with html2list, run Diff over the token
 * arrays, and walk its linked list of changes alongside the old tokens. They copy unchanged tokens
 * and mark removed and added ones: textDiff wraps each changed text token in a span, while
 * textDiff2 wraps each whole changed run in del and ins tags.
 */
package com.brarotro.tools.text;

import com.brarotro.tools.io.FileUtil;
import com.brarotro.tools.process.TimeBomb;
import com.brarotro.xml.WordMLToJSP;
import com.brarotro.xml.WordMLToPdf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Compares WordML
 */
public class Redline {

  private static Category log = Category.getInstance(Redline.class);  

  public static String wordDiff( String scritturaHome, 
                                 String oldXml, 
                                 String newXml ) {
    // Timeout
    int timeout = 60*1000; // default of 60 secs
    // A missing, empty or non-numeric wordml.pdf.timeout property leaves the 60000 ms default; the
    // value is taken as milliseconds.
    if( System.getProperty("wordml.pdf.timeout") != null
        && System.getProperty("wordml.pdf.timeout").length() > 0 ) {
      try {
        timeout = Integer.parseInt(System.getProperty("wordml.pdf.timeout"));
        log.debug( "Timeout set to: " + timeout + "ms" );
      } catch( Exception e ) {          
        log.warn("Cannot read timeout property, using: " + timeout );
      }
    }
    File tempA = null;
    File tempB = null;
    File tempC = null;
    try {
      // Create temporary files for both input documents and the result
      tempA = File.createTempFile("a_temp_fileXXX", ".xml");
      tempB = File.createTempFile("b_temp_fileXXX", ".xml");
      tempC = File.createTempFile("c_temp_fileXXX", ".xml");
      log.debug("Diffing WordML files");
      // Both inputs are written as UTF-8, matching the UTF-8 decoding of the result below; tempC
      // is created empty and only the tool fills it.
      FileOutputStream out = new FileOutputStream( tempA );
      out.write(oldXml.getBytes("UTF-8"));
      out.close();
      out = new FileOutputStream( tempB );
      out.write(newXml.getBytes("UTF-8"));
      out.close();
      // Locate the WordML diff tool
      File exec = new File(scritturaHome + "\\..\\wordutil\\diff.exe");
      // The tool is looked for in a wordutil folder beside scritturaHome, then in worddiff; if
      // neither exists the worddiff path is still used, exec throws an IOException, and the outer
      // catch reports it.
      if( !exec.exists() ) {
        exec = new File(scritturaHome + "\\..\\worddiff\\diff.exe");
      }
      String result;
      // Synchronizing on WordMLToPdf.vbConverter means this tool run never overlaps any other code
      // in this JVM that synchronizes on that same object.
      synchronized( WordMLToPdf.vbConverter ) {
        String cmd;
        // The old document goes in -o and the new one in -n, and the tool writes its diff to the
        // path given in -d, which is read back afterwards.
        cmd = (exec.getAbsolutePath() + " -o=\"" + tempA.getAbsolutePath() + 
                  "\" -n=\"" + tempB.getAbsolutePath() + "\" -d=\"" + 
                  tempC.getAbsolutePath() + "\"" );
        // Execute the diff tool
        log.debug( "Executing WordDiff: " + cmd );
        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec( cmd );
        // The TimeBomb gets the process and the timeout and is started before waiting; it is
        // defused once waitFor returns, and fired() is checked afterwards to treat the run as
        // timed out.
        TimeBomb timeBomb = new TimeBomb( process, timeout );
        timeBomb.start();
        int rc;
        try {
          rc = process.waitFor();
          timeBomb.defuse();
        } catch(InterruptedException iex) {
          // An interrupted wait gets the same killWord cleanup as a timeout before failing.
          WordMLToPdf.killWord( scritturaHome );
          throw new IOException( "Error waiting for process to complete" );
        } finally {
          process.getInputStream().close();
          process.getErrorStream().close();
          process.getOutputStream().close();
        }
        if( timeBomb.fired() ) {
          WordMLToPdf.killWord( scritturaHome );
          log.debug( "WordDiff timedout (TimeBomb fired)" );
          throw new RuntimeException("Timeout in diffing (file size is 0)");
        }
        log.debug( "WordDiff execution finished (" + rc + ")" );          
        // The exit code is only logged; success is judged by tempC having content, so a run that
        // exits without writing output counts as a failure.
        if( tempC.length() == 0 ) {
          log.error("Timeout in diffing generation (file size is 0)");
          throw new RuntimeException("Timeout in diffing (file size is 0)");
        }
        // Read in the file
        byte[] bytes = FileUtil.readFully( tempC );
        log.debug( "Result file is: " + bytes.length + " bytes in size." );
        result = new String( bytes, 0, bytes.length, "UTF-8");
      }
      // Build and return
      return WordMLToJSP.convertWordMLToJSPEncoding( result );
    } catch( Exception e ) {
      // Every failure, including the RuntimeExceptions thrown above, comes out as a new
      // RuntimeException that carries only the original message.
      throw new RuntimeException( "Error running worddiff: " + e.getMessage());
    } finally {
      // The temp files are removed whether the run succeeds or fails; File.delete reports failure
      // by returning false, so only thrown exceptions reach the warning.
      try {
        if( tempA != null ) tempA.delete();
        if( tempB != null ) tempB.delete();
        if( tempC != null ) tempC.delete();
      } catch( Exception del ) {
        log.warn("Cannot delete temp files: " + del.getMessage());
      }
    }
  } 

  public static String textDiff( String oldHtml, String newHtml) {
    final StringBuffer out = new StringBuffer();
    final Object[] left = html2list( oldHtml );
    final Object[] right = html2list( newHtml );

    // Each change covers deleted tokens of left starting at line0 and inserted tokens of right
    // starting at line1; the walk moves lpos forward only, so it relies on changes arriving in
    // ascending line0 order.
    Diff diff = new Diff(left, right);
    Diff.change change = diff.diff_2(false);
    int lpos = 0;
    while( change != null ) {
      // Copy the untouched old tokens that come before this change.
      while( change.line0 > lpos ) {
        out.append( String.valueOf( left[lpos++] ) );
      }
      // A replacement emits the removed old tokens first, then the new ones taken from right.
      if( change.deleted != 0 && change.inserted != 0 ) {
        // Add_Del block
        while( (change.line0+change.deleted) > lpos ) {
          out.append( deleted( String.valueOf( left[lpos++] ) ) );
        }
        for( int i = 0; i < change.inserted; i++ ) {
          out.append( inserted( String.valueOf( right[change.line1+i] ) ) );
        }
      } else if( change.deleted != 0 ) {
        // Del block
        while( (change.line0+change.deleted) > lpos ) {
          out.append( deleted( String.valueOf( left[lpos++] ) ) );
        }
      } else if( change.inserted != 0 ) {
        // Add block
        for( int i = 0; i < change.inserted; i++ ) {
          out.append( inserted( String.valueOf( right[change.line1+i] ) ) );
        }
      } else {
        // A change that neither deletes nor inserts breaks the walk's assumptions, so it is
        // rejected.
        throw new RuntimeException("Unexpected state in diffing!");
      }
      change = change.link;
    } // End while
    // Copy the unchanged tail of left after the last change.
    while( left.length > lpos ) {
      // Add result    
      out.append( String.valueOf( left[lpos++] ) );
    }
    return out.toString();
  }

  /**
   * Tags and empty tokens pass through unwrapped, so a span never encloses markup; words and
   * single spaces are wrapped, so "Hi" becomes <span class="redline_del">Hi</span>.
   */
  private static String deleted( String text ) {
    return (text.length()==0 || text.charAt(0)=='<' ?
                text : "<span class=\"redline_del\">" + text + "</span>");
  }
  /**
   * Same rule as deleted, with the redline_ins class.
   */
  private static String inserted( String text ) {
    return (text.length()==0 || text.charAt(0)=='<' ?
                text : "<span class=\"redline_ins\">" + text + "</span>");
  }

  private final static String DEL = "<del>";
  private final static String DEL_END = "</del>";
  private final static String INS = "<ins>";
  private final static String INS_END = "</ins>";
  
  /**
   * Unlike textDiff, the markers surround the whole run, tags included: a deleted run "<b>", "Hi",
   * "</b>" yields <del><b>Hi</b></del>, and a replacement puts the del run before the ins run.
   */
  public static String textDiff2( String oldHtml, String newHtml) {
    final StringBuffer out = new StringBuffer();
    final Object[] left = html2list( oldHtml );
    final Object[] right = html2list( newHtml );

    Diff diff = new Diff(left, right);
    Diff.change change = diff.diff_2(false);
    int lpos = 0;
    while( change != null ) {
      while( change.line0 > lpos ) {
        out.append( String.valueOf( left[lpos++] ) );
      }
      if( change.deleted != 0 && change.inserted != 0 ) {
        // Add_Del block
        out.append( DEL );
        while( (change.line0+change.deleted) > lpos ) {
          out.append( String.valueOf( left[lpos++] ) );
        }
        out.append( DEL_END );
        out.append( INS );
        for( int i = 0; i < change.inserted; i++ ) {
          out.append( right[change.line1+i] );
        }
        out.append( INS_END );
      } else if( change.deleted != 0 ) {
        // Del block
        out.append( DEL );
        while( (change.line0+change.deleted) > lpos ) {
          out.append( String.valueOf( left[lpos++] ) );
        }
        out.append( DEL_END );
      } else if( change.inserted != 0 ) {
        // Add block
        out.append( INS );
        for( int i = 0; i < change.inserted; i++ ) {
          out.append( right[change.line1+i] );
        }
        out.append( INS_END );
      } else {
        throw new RuntimeException("Unexpected state in diffing!");
      }
      change = change.link;
    } // End while
    while( left.length > lpos ) {
      // Add result    
      out.append( String.valueOf( left[lpos++] ) );
    }
    return out.toString();
  }

  /**
   * Splits HTML into tag, text and space tokens whose concatenation rebuilds the input; for
   * example "<b>Hi there</b>" gives "", "<b>", "Hi", " ", "there", "</b>", "".
   */
  public static Object[] html2list( String html) {
    final char[] chars = html.toCharArray();
    // The capacity is only a starting size guess; the Vector grows as needed.
    final Vector out = new Vector(chars.length/5);
    final StringBuffer cur = new StringBuffer();
    boolean isChar = true;
    for( int i = 0; i < chars.length; i++ ) {
      final char c = chars[i];
      if( !isChar ) {
        // Marked up text
        cur.append( c );
        // Once inside a tag, every character, spaces included, belongs to the tag until the first
        // '>'.
        if( c=='>' ) {
          out.add( cur.toString() );
          cur.setLength( 0 );
          isChar = true;
        }
      } else if( c=='<' ) {
        // Text -> markup
        out.add( cur.toString() );
        cur.setLength( 0 );
        cur.append( c );
        isChar = false;
      } else if( c==' ' ) {
        // Text -> whitespace
        out.add( cur.toString() );
        // Each space is its own token, so two spaces in a row leave an empty token between them.
        out.add( " ");
        cur.setLength( 0 );  
      } else {
        cur.append(c);
      }
    } 
    // The last token is always added, even when empty or when it is a tag left unclosed at the end
    // of the input.
    out.add( cur.toString() );
    return out.toArray(new Object[out.size()]);
  }  


}
