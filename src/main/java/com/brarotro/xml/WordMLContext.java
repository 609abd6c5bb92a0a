/*
 * Holds the per-pass state used while walking a WordML document; the constructor's action string
 * names the pass, and each nested subclass adds the state that pass needs. EditableDocGen runs at
 * generation time: it moves some tag attributes out of the document into serializable records,
 * records others for later comparison, and collects the document text. Upload receives that
 * EditableDocGen, restores the moved attributes, checks the recorded ones, and diffs the
 * generation-time text against the uploaded text to report changes. DocGeneration keeps a stack of
 * included templates and prefixes or renumbers style, list and image ids per template so they stay
 * unique. Structure writes an HTML outline of templates, and Cleanup gates a change check on an
 * option bit.
 */
package com.brarotro.xml;

import com.brarotro.tools.text.Redline;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Category;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class WordMLContext {
  private static Category log =
    Category.getInstance(WordMLContext.class);
  /**
   * Transient has no effect on serialization here because this class is not Serializable; a
   * deserialized EditableDocGen gets its action from the no-arg PiGeneration constructor.
   */
  transient String action;
  public WordMLContext(String action) {
    this.action = action;
  }

  public static class Upload extends WordMLContext {
    /**
     * hiddenData is the generation-time context whose recorded attributes and text are compared
     * against this upload; allowTagEditing false turns on the tamper checks done in decrypt.
     */
    public Upload(EditableDocGen hiddenData, Object pi, boolean allowTagEditing) {
      super (ACTION);
      this.hiddenData = hiddenData;
      this.pi = pi;
      this.allowTagEditing = allowTagEditing;
    }
    /**
     * Entries are keyed by name, so a second call with the same name replaces the first; the
     * stored array is {old, new, error} and error may be null or empty.
     */
    public void addChange(String name, String oldVal, String newVal, String error) {
      changes.put(name, new String[] {oldVal, newVal, error});
    }
    public Object getPi() {
      return pi;
    }
    public HashMap getChanges() {
      return changes;
    }
    /**
     * Builds a plain-text report with "\r" line breaks: one line per recorded change, then a note
     * if the text diff finds any textual change, then any validation errors after a single space.
     * With no changes, no textual diff and no errors the result is "Document was not changed".
     * HashMap iteration order is unspecified, so change lines can come out in any order.
     */
    public String getWordChanges() {
      Iterator iter=changes.entrySet().iterator();
      StringBuffer message=new StringBuffer();
      StringBuffer error=new StringBuffer();
      while (iter.hasNext()) {
        Map.Entry entry=(Map.Entry) iter.next();
        String name=(String)entry.getKey();
        String[] vals = (String[])entry.getValue();
        String baseVariableName = WordMLDocument.getHelper().findVariableName(name);
        message.append("\r"+baseVariableName+" changed from \""+vals[0]+"\" to \""+vals[1]+"\"");
        if (vals[2] != null && vals[2].length()>0)
          error.append("\r"+baseVariableName+" couldn't validate: "+vals[2]);
      }
      // This local Vector shadows the changes field; it holds the snippets from getTextualChanges,
      // comparing the text collected at generation with the text collected during this upload.
      Vector changes=getTextualChanges(hiddenData.getText());
      if (changes.size() > 0)
        message.append("\rTextual parts of the document were changed.\rSee upload confirmation screen in Scrittura for details");
      return (message.length() == 0 && error.length() == 0)?
        "Document was not changed":
        "Changes found in the document:"+message.toString()+(error.length()>0?" "+error.toString():"");
    }
    /**
     * Produces the same report as HTML: a Name/Old/New table for field changes, then a table with
     * one row per textual-change snippet. Field names and values go through escapeHtml, while the
     * snippets are inserted as they are, so their <DEL>/<INS> markers render as markup. Errors can
     * only be present when at least one change exists, because they are gathered in the same loop.
     */
    public String getHtmlChanges() {
      Iterator iter=changes.entrySet().iterator();
      StringBuffer message=new StringBuffer();
      StringBuffer error=new StringBuffer();
      while (iter.hasNext()) {
        Map.Entry entry=(Map.Entry) iter.next();
        String name=(String)entry.getKey();
        String[] vals = (String[])entry.getValue();
        String baseVariableName = WordMLDocument.getHelper().findVariableName(name);
        message.append("<tr><td>"+escapeHtml(baseVariableName)+"</td><td>"+escapeHtml(vals[0])+"</td><td>"+escapeHtml(vals[1])+"</td></tr>");
        if (vals[2]!=null && vals[2].length()>0)
          error.append("<tr><td>"+escapeHtml(baseVariableName)+"</td><td>"+escapeHtml(vals[2])+"</td></tr>");
      }
      String output="";
      Vector changes=getTextualChanges(hiddenData.getText());
      if (message.length()==0 && changes.size()==0)
        output = "<B>The document wasn't changed.</B>";
      else {
        if (message.length() != 0)
          output = "<table border=1><tr><td><b>Name</b></td><td><b>Old value</b></td><td><b>New value</b></td></tr>"
            +message+"</table>";
        if (changes.size() != 0) {
          String table = "<table border=1>";
          for (int i=0; i<changes.size(); i++) {
            table += "<tr><td>"+changes.elementAt(i)+"</td></tr>";
          }
          table += "</table>";
          output += "<B>Changes in the textual parts of the document.</B>";
          output += table;
        }
      }

      // The validation-error table and its advice come last, after any change tables.
      if (error.length()>0)
        output += "<B>Validation errors:</B><BR>"+
          "<table border=1><tr><td><b>Name</b></td><td><b>Validation error</b></td></tr>"
          +error+"</table>You should either discard the document (changes will be lost) or Save&amp;Close and reopen the document to fix it.";
      return output;
    }
    /**
     * String.valueOf turns a null input into the four characters "null", so a missing old or new
     * value is shown as null rather than failing.
     */
    private static String escapeHtml(String in) {
      String s = String.valueOf(in);
      StringBuffer out = new StringBuffer(s.length());
      for (int i=0; i<s.length(); i++) {
        char c = s.charAt(i);
        switch (c) {
          case '&': out.append("&amp;"); break;
          case '<': out.append("&lt;"); break;
          case '>': out.append("&gt;"); break;
          case '"': out.append("&quot;"); break;
          case '\'': out.append("&#39;"); break;
          default: out.append(c);
        }
      }
      return out.toString();
    }
    /**
     * The marker matches the one EditableDocGen writes, so both collected texts use the same
     * paragraph separator; onlyCR later ignores changes that consist only of these markers.
     */
    public void startParagraph() {
      textBuffer.append("<scr-p-scr>");
    }
    /**
     * Expects the element's first child to be a Text node; any other child type fails the cast,
     * and an element with no children fails on the null.
     */
    public void appendText(Element t) {
      textBuffer.append(((Text)t.getFirstChild()).getData());
    }
    /**
     * Tamper checking is enabled exactly when tag editing is not allowed.
     */
    public void decrypt(Element e) {
      hiddenData.decrypt(e, checkForTampering());
    }
    public String getText() {
      return textBuffer.toString();
    }
    public boolean checkForTampering() {
      return !allowTagEditing;
    }
    // collects snippets of the text diff around each deletion/insertion
    public Vector getTextualChanges(String old) {
      // The diff from textDiff2 is expected to mark removed text as <del>...</del> and added text
      // as <ins>...</ins>. The loop scans forward from pos, one change per pass. Because "<del>"
      // and "<ins>" are both 5 characters, "</del>" and "</ins>" both 6, and "</del><ins>" and
      // "</ins><del>" both 11, the tag names are used interchangeably in the length arithmetic
      // below.
      String left = old;
      String right = getText();
      String diff = Redline.textDiff2(left, right);
      int pos=0;
      Vector diffs=new Vector();
      while (pos < diff.length()) {
        int firstDel = diff.indexOf("<del>", pos);
        int firstIns = diff.indexOf("<ins>", pos);
        // The earliest of the next deletion and insertion; Integer.MAX_VALUE means neither
        // remains, which ends the loop at the else branch.
        int firstOpen = Math.min((firstDel == -1)?Integer.MAX_VALUE:firstDel,
                                 (firstIns == -1)?Integer.MAX_VALUE:firstIns);
        // The closing tag is searched for from pos using the kind of tag that opened first; when
        // nothing opened, the result is not used.
        int firstEnd = diff.indexOf((firstOpen==firstDel)?"</del>":"</ins>", pos);
        String ins=null;
        String del=null;
        if (firstOpen != Integer.MAX_VALUE) {
          // A deletion immediately followed by an insertion is a replacement, and both parts go
          // into one snippet. Example: for "a<del>x</del><ins>y</ins>b", firstOpen=1 and
          // firstEnd=7; "<ins>" is found at 13 = 7+6, so del = substring(6,7) = "x", firstEnd
          // moves to the "</ins>" at 19, and ins = substring(18,19) = "y".
          if (firstOpen == firstDel &&
                diff.indexOf("<ins>", firstEnd+"</del>".length()) == 
                firstEnd+"</del>".length()) {
            del = diff.substring(firstOpen+"<ins>".length(), firstEnd);
            int oldEnd=firstEnd;
            firstEnd=diff.indexOf("</ins>", firstEnd+"</del>".length());
            ins = diff.substring(oldEnd+"</ins><del>".length(), firstEnd);
          }
          else if (diff.indexOf("<ins>", pos) == firstOpen)
            ins = diff.substring(firstOpen+"<del>".length(), firstEnd);
          else
            del = diff.substring(firstOpen+"<del>".length(), firstEnd);
          
          // Context is taken around the change: up to 50 characters on the left, stopping just
          // after a '>' such as a paragraph marker or earlier tag. On the right, r starts 6 past
          // firstEnd and stops before 55, so at most 49 characters are taken, stopping before a
          // '<'. In the example above l becomes 0 and r becomes 26, giving
          // "a<DEL>x</DEL><INS>y</INS>b".
          final int DISTANCE = 50;
          int l=firstOpen;
          int r=firstEnd+"</del>".length();
          while (l>0 && firstOpen-l < DISTANCE && diff.charAt(l-1) != '>')
            l--;
          while (r<diff.length() && r-firstEnd < (DISTANCE+5) && diff.charAt(r) != '<')
            r++;
          // onlyCR is true for null, so the snippet is kept only when at least one side holds
          // something other than paragraph markers; pure paragraph-break changes are dropped.
          if (!onlyCR(ins) || !onlyCR(del)) {
            StringBuffer s=new StringBuffer();
            s.append(diff.substring(l, firstOpen));
            if (del != null && del.length()>0) {
              s.append("<DEL>");
              s.append(del);
              s.append("</DEL>");
            }
            if (ins != null && ins.length()>0) {
              s.append("<INS>");
              s.append(ins);
              s.append("</INS>");
            }
            s.append(diff.substring(firstEnd+"</del>".length(), r));
            diffs.add(s);
          }
          // Resumes after the closing tag of the change just handled; for a replacement this is
          // after "</ins>", so the insertion is not reported again.
          pos=firstEnd+"</del>".length();
        }
        else
          pos=Integer.MAX_VALUE;
      }
      return diffs;
    }
    /**
     * Strips any number of leading paragraph markers: "<scr-p-scr><scr-p-scr>" and "" give true,
     * "<scr-p-scr>x" gives false.
     */
    private boolean onlyCR(String in) {
      while (in!=null && in.startsWith("<scr-p-scr>")) {
        in = in.substring("<scr-p-scr>".length());
      }
      return in==null || in.length()==0;
    }
    /**
     * Text gathered by startParagraph and appendText during the upload walk; it is the right-hand
     * side of the diff.
     */
    private StringBuffer textBuffer=new StringBuffer();
    private EditableDocGen hiddenData;
    private HashMap changes=new HashMap();
    private Object pi;
    private boolean allowTagEditing;
    final static String ACTION = "upload";
  }

  public static class Cleanup extends WordMLContext {
    public Cleanup(boolean translatePics, boolean readOnly, int options, CheckChanges checker) {
      super (ACTION);
      this.translatePics = translatePics;
      this.readOnly = readOnly;
      this.options = options;
      this.checker = checker;
    }
    /**
     * Delegates only when a checker exists and bit 0 of options is set: options 3 asks the
     * checker, options 2 returns false.
     */
    public boolean isChanged(String name) {
      if (checker!=null && (options&1) != 0)
        return checker.isChanged(name);
      else
        return false;
    }
    /**
     * Callback supplied by the caller to decide whether the named item changed; it is consulted
     * only through isChanged.
     */
    public static abstract class CheckChanges {
      public abstract boolean isChanged(String name);
    };
    public boolean translatePics;
    public boolean readOnly;
    public int options;
    public int img;
    CheckChanges checker;
    final static String ACTION = "cleanup";
  }

  public static class Structure extends WordMLContext {
    /**
     * Output is buffered in the PrintWriter and flushed only by end(), so end() must be called
     * after the walk.
     */
    public Structure(OutputStream os) {
      super (ACTION);
      this.os = new PrintWriter(os);
    }
    /**
     * info is read as {template path, template timestamp, generation time}, with both times given
     * as millisecond strings. The FALSE pushed here means no <OL> has been opened yet at the top
     * level.
     */
    public void enterDocument(WordMLDocument doc) {
      String[] info = doc.getFactory().getTemplateInfo();
      os.print("<HTML>");
      os.print("<BODY>");
      os.print("<CENTER><H1>Document Structure</H1></CENTER>");
      os.print("<UL>");
      os.print("<LI><B>Generation time:</B> "+ts2date(info[2]));
      os.print("<LI><B>Template path:</B> "+info[0]);
      os.print("<LI><B>Template timestamp:</B> "+ts2date(info[1]));
      os.print("</UL>");
      os.print("<H3>Subtemplates:</H3>");
      stack.push(Boolean.FALSE);
    }
    /**
     * The top of the stack says whether the current level has already opened its <OL>; the first
     * template at a level opens it. The top is then set to TRUE, and a new FALSE is pushed for
     * this template's own sub-templates.
     */
    public void enterTemplate(Element e) {
      Boolean val = (Boolean)stack.peek();
      if (val == Boolean.FALSE)
        os.print("<OL>");
      os.print("<LI> <B><U><FONT SIZE=\"+1\">"+getName(e.getAttribute("path"))+"</FONT></U></B>");
      os.print("<UL>");
      os.print("<LI><B>Template path:</B> "+e.getAttribute("path"));
      os.print("<LI><B>Template timestamp:</B> "+ts2date(e.getAttribute("timestamp")));
      stack.pop();
      stack.push(Boolean.TRUE);
      stack.push(Boolean.FALSE);
    }
    /**
     * Removes the extension first, then anything up to the last '/' or '\\'. Example:
     * "lib\\a\\letter.xml" becomes "lib\\a\\letter", then "letter".
     */
    private String getName(String path) {
      if (path.lastIndexOf(".")>=0)
        path = path.substring(0, path.lastIndexOf("."));
      if (path.lastIndexOf("/")>=0)
        path = path.substring(path.lastIndexOf("/")+1);
      if (path.lastIndexOf("\\")>=0)
        path = path.substring(path.lastIndexOf("\\")+1);
      return path;
    }
    /**
     * Pops the flag pushed for this template's children and closes their <OL> only if some were
     * written, then closes the <UL> that enterTemplate opened.
     */
    public void exitTemplate(Element e) {
      Boolean val = (Boolean)stack.pop();
      if (val == Boolean.TRUE)
        os.print("</OL>");
      os.print("</UL>");      
    }
    /**
     * SimpleDateFormat is not thread-safe, which is why the shared instance is used only inside
     * the synchronized ts2date.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
    /**
     * ts is epoch milliseconds as text; null or empty gives an empty string, and non-numeric text
     * throws NumberFormatException.
     */
    static synchronized private String ts2date(String ts) {
      if (ts==null || ts.length()==0)
        return "";
      return df.format(new Date(Long.parseLong(ts)));
    }
    /**
     * Reads the document-level flag left on the stack after all templates have exited, to decide
     * whether a top-level <OL> must be closed.
     */
    public void end() {
      Boolean val = (Boolean)stack.peek();
      if (val == Boolean.TRUE)
        os.print("</OL>");
      os.print("</UL>");
      os.print("</BODY>");
      os.print("</HTML>");
      os.flush();
    }
    /**
     * One Boolean per open nesting level, recording whether that level's <OL> has been written.
     */
    private Stack stack = new Stack();
    private PrintWriter os;
    final static String ACTION = "getstructure";
  }

  public static class Generation extends WordMLContext {
    public Generation(String action) {
      super(action);
    }
    public HashMap getMap() {
      return map;
    }
    /**
     * Shared name/value map for the pass; EditableDocGen fills it from its constructor argument.
     */
    protected HashMap map=new HashMap();
    public void setHidden(boolean isHidden) {
      this.isHidden=isHidden;
    }
    public boolean isHidden() {
      return isHidden;
    }
    private boolean isHidden=false;
  }

  public static class DocGeneration extends PiGeneration {
    public DocGeneration(Object pi, WordMLDocument.TemplateFinder finder, boolean evalOnce) {
      super (ACTION, pi);
      this.finder = finder;
      this.evalOnce=evalOnce;
    }
    public WordMLDocument.TemplateFinder getFinder() {
      return finder;
    }
    public void setStylesElement(Element e) {
      styles = e;
    }
    public void setListsElement(Element e) {
      lists = e;
    }
    /**
     * localTemplate is pre-incremented, so the first template is numbered 1, and numbers are never
     * reused during the pass, so two inclusions of the same template get different prefixes.
     */
    public void enterTemplate(String name, WordMLDocument template) {
      stack.push(new TemplateHolder(template, name, ++localTemplate));
    }
    /**
     * Enter and exit calls must nest; an exit whose name differs from the template on top of the
     * stack throws.
     */
    public void exitTemplate(String name) {
      TemplateHolder holder = (TemplateHolder)stack.pop();
      if (!name.equals(holder.name))
        throw new RuntimeException("Stack error in structure building");
    }
    /**
     * Requires setStylesElement to have been called, because the imported copy is appended to
     * styles. Example: in template 2, style id "Heading1" becomes "st_2_Heading1", and its name,
     * basedOn and link values get the same prefix so references inside the template still resolve.
     * The w:default attribute is removed from the copy, so no imported style is marked default.
     */
    public void addLocalStyle(Element e, WordMLDocument doc) {
      if (!stack.isEmpty()) {
        TemplateHolder holder = (TemplateHolder)stack.peek();
        String oldName = e.getAttribute("w:styleId");
        String newName = "st_"+holder.pos+"_"+oldName;
        // add the template prefix to the style id
        Element x=(Element)styles.getOwnerDocument().importNode(e, true);
        x.setAttribute("w:styleId", newName);
        // remove default property
        x.removeAttribute("w:default");
        // add the template prefix to the style name
        Element name=doc.getFactory().getChildByNodeName(x,"w:name");
        if (name != null)
          name.setAttribute("w:val", "st_"+holder.pos+"_"+name.getAttribute("w:val"));
        // add the template prefix to the base style
        Element basedOn=doc.getFactory().getChildByNodeName(x,"w:basedOn");
        if (basedOn != null)
          basedOn.setAttribute("w:val", "st_"+holder.pos+"_"+basedOn.getAttribute("w:val"));
        // add the template prefix to the linked style
        Element link=doc.getFactory().getChildByNodeName(x,"w:link");
        if (link != null)
          link.setAttribute("w:val", "st_"+holder.pos+"_"+link.getAttribute("w:val"));
        // add the result style to the final document
        styles.appendChild(x);
      } else if ("WordMLChanged".equals(e.getAttribute("w:styleId"))) {
        doc.setRedlineStyle();
      }
    }
    /**
     * Uses the same "st_<n>_" prefix as addLocalStyle, so references in template content match the
     * copied style ids.
     */
    public String localToGlobalStyle(String name) {
      if (!stack.isEmpty()) {
        TemplateHolder holder = (TemplateHolder)stack.peek();
        return "st_"+holder.pos+"_"+name;
      } else {
        return name;
      }
    }
    public String localToGlobalImage(String name) {
      if (!stack.isEmpty() && name.startsWith("wordml://")) {
        TemplateHolder holder = (TemplateHolder)stack.peek();
        // the local image name is remapped to something globally unique:
        // <template_number>_<local name>
        return "wordml://"+holder.pos+"_"+name.substring("wordml://".length());
      } else {
        return name;
      }
    }
    /**
     * The w:lists element is created on first use and placed right after the styles element. Ids
     * are remapped as template*1000 + id, so template 2's id 5 becomes 2005; an id of 1000 or more
     * would overlap the next template's range (template 1's 1005 also equals 2005). Non-numeric
     * ids throw NumberFormatException, and any other tag throws.
     */
    public void addLocalList(Element e, WordMLDocument doc) {
      if (lists==null) {
        lists = styles.getOwnerDocument().createElement("w:lists");
        styles.getParentNode().insertBefore(lists, styles.getNextSibling());
      }
        
      if (!stack.isEmpty()) {
        TemplateHolder holder = (TemplateHolder)stack.peek();

        if (e.getTagName().equals("w:listDef")) {
          String oldId = e.getAttribute("w:listDefId");
          String newName = String.valueOf(holder.pos*1000+Integer.parseInt(oldId));
          // remap the id into the template's range
          Element x=(Element)styles.getOwnerDocument().importNode(e, true);
          x.setAttribute("w:listDefId", newName);
          Element lvl=doc.getFactory().getChildByNodeName(x,"w:lvl");
          Element pict=doc.getFactory().getChildByNodeName(lvl,"w:lvlPicBulletId");
          if (pict!=null)
            pict.setAttribute("w:val", String.valueOf(holder.pos*1000+Integer.parseInt(pict.getAttribute("w:val"))));
          lists.appendChild(x);
        } else if (e.getTagName().equals("w:list")) {
          String oldId = e.getAttribute("w:ilfo");
          String newName = String.valueOf(holder.pos*1000+Integer.parseInt(oldId));
          // remap the id into the template's range
          Element x=(Element)styles.getOwnerDocument().importNode(e, true);
          x.setAttribute("w:ilfo", newName);
          Element ilst=doc.getFactory().getChildByNodeName(x,"w:ilst");
          ilst.setAttribute("w:val", String.valueOf(holder.pos*1000+Integer.parseInt(ilst.getAttribute("w:val"))));
          lists.appendChild(x);
        } else if (e.getTagName().equals("w:listPicBullet")) {
          String oldId = e.getAttribute("w:listPicBulletId");
          String newName = String.valueOf(holder.pos*1000+Integer.parseInt(oldId));
          // remap the id into the template's range
          Element x=(Element)styles.getOwnerDocument().importNode(e, true);
          x.setAttribute("w:listPicBulletId", newName);
          lists.appendChild(x);
        } else
          throw new RuntimeException();
      }
    }
    /**
     * Call after all addLocalList calls: rebuilds w:lists so every definition (w:listDef,
     * w:listPicBullet) comes before every w:list, keeping the relative order within each group.
     * Non-element children such as whitespace text are removed and not put back.
     */
    public void finalizeLists() {
      if (lists != null) {
        Vector listElems = new Vector();
        Vector listDefs = new Vector();
        Node elem = lists.getFirstChild();
        while (elem != null) {
          lists.removeChild(elem);
          if (elem instanceof Element) {
            if (((Element)elem).getTagName().equals("w:list"))
              listElems.add(elem);
            else
              listDefs.add(elem);
          }          
          elem = lists.getFirstChild();
        }
        for (int i=0; i<listDefs.size(); i++)
          lists.appendChild((Node)listDefs.elementAt(i));
        for (int i=0; i<listElems.size(); i++)
          lists.appendChild((Node)listElems.elementAt(i));
      }
    }
    /**
     * Same template*1000 + id formula as addLocalList, so references from template content match
     * the remapped list ids.
     */
    public String localToGlobalList(String name) {
      if (!stack.isEmpty()) {
        TemplateHolder holder = (TemplateHolder)stack.peek();
        return String.valueOf(holder.pos*1000+(new Integer(name).intValue()));
      } else {
        return name;
      }
    }
    public void setErrorChecking(boolean errorChecking) {
      this.errorChecking = errorChecking;
    }
    public boolean checkForErrors() {
      return errorChecking;
    }
    // returns an entry error code
    public String addLocalError(String message) {
      String code = "error"+localErrors++;
      // The map is created lazily, so getErrors returns null until the first error is added.
      if (errors==null)
        errors = new HashMap();
      errors.put(code, message);
      return code;
    }
    /**
     * Same counter as addLocalError, with a "gerror" prefix: after "error0", this produces
     * "gerror1".
     */
    public void addGlobalError(String message) {
      String code = "gerror"+(localErrors++);
      if (errors==null)
        errors = new HashMap();
      errors.put(code, message);
    }
    
    public HashMap getErrors() {
      return errors;
    }
    /**
     * pos is the pass-wide template number that appears in style, image and list prefixes.
     */
    private static class TemplateHolder {
      public TemplateHolder(WordMLDocument doc, String name, int pos) {
        this.doc = doc;
        this.name = name;
        this.pos = pos;
      }
      WordMLDocument doc;
      String name;
      int pos;
    }
    Stack stack=new Stack();
    Element styles;
    Element lists;
    HashMap errors;
    int localTemplate=0;
    int localErrors=0;
    WordMLDocument.TemplateFinder finder;
    final static String ACTION = "docgen";
    boolean errorChecking;
    public boolean evalOnce;
  }

  public static class PiGeneration extends Generation {
    /**
     * Sets the action to "Serial". As the nearest non-serializable superclass of EditableDocGen,
     * this constructor also runs when an EditableDocGen is deserialized, so the restored object
     * has this action and a null pi.
     */
    public PiGeneration() {
      super("Serial");
    }
    public PiGeneration(String action, Object pi) {
      super(action);
      this.pi = pi;
    }
    public Object getPi() {
      return pi;
    }
    /**
     * Only DocGeneration overrides these three methods, so for RefreshDoc and EditableDocGen error
     * checking is off and adding an error throws.
     */
    public boolean checkForErrors() {
      return false;
    }
    public void addGlobalError(String message) {
      throw new RuntimeException("Should never be called");
    }
    public String addLocalError(String message) {
     throw new RuntimeException("Should never be called");
    }

    transient private Object pi;
  }

  public static class RefreshDoc extends PiGeneration {
    public RefreshDoc(Object pi) {
      super (ACTION, pi);
    }
    final static String ACTION = "refresh";
  }

  /**
   * Generates main document and stores the information
   * that is needed to recover tags when the document is
   * edited
   */
  public static class EditableDocGen extends PiGeneration implements Serializable {
    public EditableDocGen() {
      super (ACTION, null);
    }
    /**
     * Copies the entries into the inherited map, so later changes to the caller's map are not
     * seen.
     */
    public EditableDocGen(int docType, HashMap map, Object pi) {
      super (ACTION, pi);
      this.docType = docType;
      this.map.putAll(map);
    }
    public void setProtection(boolean isProtected) {
      this.isProtected = isProtected;
    }
    public boolean isProtected() {
      return isProtected;
    }
    /**
     * Each start increments permId and the matching end reuses its current value, so pairs must
     * not interleave: start gives 1, end gives 1, the next start gives 2.
     */
    public Element startPermissionTag(Document xml) {
      String id = String.valueOf(++permId);
      Element tag = xml.createElement("w:permStart");
      tag.setAttribute("w:id", id);
      tag.setAttribute("w:edGrp", "everyone");
      return tag;
    }
    public Element endPermissionTag(Document xml) {
      String id = String.valueOf(permId);
      Element tag = xml.createElement("w:permEnd");
      tag.setAttribute("w:id", id);
      return tag;
    }
    public int getDocType() {
      return docType;
    }
    public String getMetaData() {
      return (String)map.get("WordMetaData");
    }
    /**
     * For each known ns0 tag, a record is stored at index elements.size() and that index is
     * stamped on the element as uniqID. hide moves an attribute's value into the record's items
     * and removes it from the element; check stores the current value of an attribute that stays
     * visible, for comparison at upload. The size argument equals the number of hidden attributes
     * (2 for value, 1 for if); -1 leaves items null, which is why those tags only use check.
     * Unknown tags throw.
     */
    public void encrypt(Element e) {
      if(e.getTagName().equals("ns0:value")) {
        AttributeList attList=new AttributeList(e, elements.size(), 2);
        attList.hide(valueNames, e, ATT_VAL_OLDVAL);
        attList.hide(valueNames, e, ATT_VAL_PROTECTED);
        attList.check(valueNames, e, ATT_VAL_REFERENCE);
        attList.check(valueNames, e, ATT_VAL_NAME);
        attList.check(valueNames, e, ATT_VAL_EDITLOCK);
        attList.check(valueNames, e, ATT_VAL_DISCARDCHANGE);
        elements.add(attList);
      } else if(e.getTagName().equals("ns0:if")) {
        AttributeList attList=new AttributeList(e, elements.size(), 1);
        attList.hide(ifNames, e, ATT_IF_BODY);
        attList.check(ifNames, e, ATT_IF_CONDITION);
        attList.check(ifNames, e, ATT_IF_LANGUAGE);
        attList.check(ifNames, e, ATT_IF_EVALUATE_ONCE);
        elements.add(attList);
      } else if(e.getTagName().equals("ns0:barcode")) {
        AttributeList attList=new AttributeList(e, elements.size(), -1);
        attList.check(barcodeNames, e, ATT_BARCODE_VALUE);
        elements.add(attList);
      } else if(e.getTagName().equals("ns0:expr")) {
        AttributeList attList=new AttributeList(e, elements.size(), -1);
        attList.check(exprNames, e, ATT_EXPR_EVALUATE_ONCE);
        attList.check(exprNames, e, ATT_EXPR_EXPR);
        elements.add(attList);
      } else if(e.getTagName().equals("ns0:classtool")) {
        AttributeList attList=new AttributeList(e, elements.size(), -1);
        attList.check(classtoolNames, e, ATT_CLASSTOOL_EVALUATE_ONCE);
        attList.check(classtoolNames, e, ATT_CLASSTOOL_CLASSNAME);
        attList.check(classtoolNames, e, ATT_CLASSTOOL_ATTRIBUTES);
        elements.add(attList);
      } else if(e.getTagName().equals("ns0:protected")) {
        AttributeList attList=new AttributeList(e, elements.size(), -1);
        attList.check(protectedNames, e, ATT_PROTECTED_EVALUATE_ONCE);
        attList.check(protectedNames, e, ATT_PROTECTED_CONDITION);
        elements.add(attList);
      } else if(e.getTagName().equals("ns0:loop")) {
        AttributeList attList=new AttributeList(e, elements.size(), -1);
        attList.check(loopNames, e, ATT_LOOP_EVALUATE_ONCE);
        attList.check(loopNames, e, ATT_LOOP_VARIABLE);
        attList.check(loopNames, e, ATT_LOOP_FROM);
        attList.check(loopNames, e, ATT_LOOP_TO);
        elements.add(attList);
      } else {
        throw new RuntimeException("Unknown element type: "+e.getTagName());
      }
    }
    /**
     * A missing uniqID attribute reads as "" and fails parseInt, and an index beyond elements
     * fails the lookup; both are caught. With checking on, the failure is logged and turned into a
     * tamper error; otherwise null is returned.
     */
    private AttributeList getUniqueID(Element e, boolean checkForTampering) {
      try {
        return (AttributeList)elements.elementAt(Integer.parseInt(e.getAttribute("uniqID")));
      }
      catch (Exception ex) {
        if (checkForTampering) {
          log.error(ex.getMessage(), ex);
          throw new RuntimeException("The tag has been tampered with!");
        }
        return null;
      }
    }
    /**
     * attList2 is built with pos -1 and size -1, so it stamps nothing and only records the
     * attributes as they are now. Hidden values are put back with show, and the now-visible
     * checked attributes must equal those recorded by encrypt. Whenever checkForTampering is true,
     * getUniqueID has either returned a record or thrown, so attList is not null where the
     * assertion runs. uniqID is removed in every branch.
     */
    public void decrypt(Element e, boolean checkForTampering) {
      if(e.getTagName().equals("ns0:value")) {
        AttributeList attList2=new AttributeList(e, -1, -1);
        AttributeList attList=getUniqueID(e, checkForTampering);
        if (attList==null)
          e.setAttribute("oldValue", e.getAttribute("value"));
        else {
          attList.show(valueNames, e, ATT_VAL_OLDVAL);
          attList.show(valueNames, e, ATT_VAL_PROTECTED);
          attList2.check(valueNames, e, ATT_VAL_REFERENCE);
          attList2.check(valueNames, e, ATT_VAL_NAME);
          attList2.check(valueNames, e, ATT_VAL_EDITLOCK);
          attList2.check(valueNames, e, ATT_VAL_DISCARDCHANGE);
        }
        if (checkForTampering)
          attList.assertUntamperedWith(attList2);
        e.removeAttribute("uniqID");
      } else if(e.getTagName().equals("ns0:if")) {
        AttributeList attList2=new AttributeList(e, -1, -1);
        AttributeList attList=getUniqueID(e, checkForTampering);
        if (attList!=null) {
          attList.show(ifNames, e, ATT_IF_BODY);
          // The check order differs from encrypt, but checked is a HashMap, so only names and
          // values matter.
          attList2.check(ifNames, e, ATT_IF_CONDITION);
          attList2.check(ifNames, e, ATT_IF_EVALUATE_ONCE);
          attList2.check(ifNames, e, ATT_IF_LANGUAGE);
        }
        if (checkForTampering)
          attList.assertUntamperedWith(attList2);
        e.removeAttribute("uniqID");
      } else if(e.getTagName().equals("ns0:barcode")) {
        AttributeList attList2=new AttributeList(e, -1, -1);
        AttributeList attList=getUniqueID(e, checkForTampering);
        attList2.check(barcodeNames, e, ATT_BARCODE_VALUE);
        if (checkForTampering)
          attList.assertUntamperedWith(attList2);
        e.removeAttribute("uniqID");
      } else if(e.getTagName().equals("ns0:expr")) {
        AttributeList attList2=new AttributeList(e, -1, -1);
        AttributeList attList=getUniqueID(e, checkForTampering);
        attList2.check(exprNames, e, ATT_EXPR_EVALUATE_ONCE);
        attList2.check(exprNames, e, ATT_EXPR_EXPR);
        if (checkForTampering)
          attList.assertUntamperedWith(attList2);
        e.removeAttribute("uniqID");
      } else if(e.getTagName().equals("ns0:classtool")) {
        AttributeList attList2=new AttributeList(e, -1, -1);
        AttributeList attList=getUniqueID(e, checkForTampering);
        attList2.check(classtoolNames, e, ATT_CLASSTOOL_CLASSNAME);
        attList2.check(classtoolNames, e, ATT_CLASSTOOL_ATTRIBUTES);
        attList2.check(classtoolNames, e, ATT_CLASSTOOL_EVALUATE_ONCE);
        if (checkForTampering)
          attList.assertUntamperedWith(attList2);
        e.removeAttribute("uniqID");
      } else if(e.getTagName().equals("ns0:protected")) {
        AttributeList attList2=new AttributeList(e, -1, -1);
        AttributeList attList=getUniqueID(e, checkForTampering);
        attList2.check(protectedNames, e, ATT_PROTECTED_EVALUATE_ONCE);
        attList2.check(protectedNames, e, ATT_PROTECTED_CONDITION);
        if (checkForTampering)
          attList.assertUntamperedWith(attList2);
        e.removeAttribute("uniqID");
      } else if(e.getTagName().equals("ns0:loop")) {
        AttributeList attList2=new AttributeList(e, -1, -1);
        AttributeList attList=getUniqueID(e, checkForTampering);
        attList2.check(loopNames, e, ATT_LOOP_EVALUATE_ONCE);
        attList2.check(loopNames, e, ATT_LOOP_VARIABLE);
        attList2.check(loopNames, e, ATT_LOOP_FROM);
        attList2.check(loopNames, e, ATT_LOOP_TO);
        if (checkForTampering)
          attList.assertUntamperedWith(attList2);
        e.removeAttribute("uniqID");
      } else {
        throw new RuntimeException("Unknown element type: "+e.getTagName());
      }
    }

    /**
     * The ATT_* constants below are indexes into these arrays: they select both the attribute name
     * and, for hidden attributes, the slot in AttributeList.items.
     */
    public static final String valueNames[] = { "oldValue", "protected",  "reference", "name", "editlock", "discardChange" };
    public static final String ifNames[] = { "body", "condition", "language", "evaluate-once" };
    public static final String barcodeNames[] = { "value" };
    public static final String exprNames[] = { "expr", "evaluate-once" };
    public static final String classtoolNames[] = { "classname", "attributes", "evaluate-once" };
    public static final String protectedNames[] = { "condition", "evaluate-once" };
    public static final String loopNames[] = { "variable", "from", "to", "evaluate-once" };
    public static final int ATT_VAL_OLDVAL=0;
    public static final int ATT_VAL_PROTECTED=1;
    public static final int ATT_VAL_REFERENCE=2;
    public static final int ATT_VAL_NAME=3;
    public static final int ATT_VAL_EDITLOCK=4;
    public static final int ATT_VAL_DISCARDCHANGE=5;
    public static final int ATT_IF_BODY=0;
    public static final int ATT_IF_CONDITION=1;
    public static final int ATT_IF_LANGUAGE=2;
    public static final int ATT_IF_EVALUATE_ONCE=3;
    public static final int ATT_BARCODE_VALUE=0;
    public static final int ATT_EXPR_EXPR=0;
    public static final int ATT_EXPR_EVALUATE_ONCE=1;
    public static final int ATT_CLASSTOOL_CLASSNAME=0;
    public static final int ATT_CLASSTOOL_ATTRIBUTES=1;
    public static final int ATT_CLASSTOOL_EVALUATE_ONCE=2;
    public static final int ATT_PROTECTED_CONDITION=0;
    public static final int ATT_PROTECTED_EVALUATE_ONCE=0;
    public static final int ATT_LOOP_VARIABLE=0;
    public static final int ATT_LOOP_FROM=1;
    public static final int ATT_LOOP_TO=2;
    public static final int ATT_LOOP_EVALUATE_ONCE=3;
    /**
     * One record per stamped tag: items holds hidden attribute values by slot, and checked maps
     * visible attribute names to the values seen. It is Serializable so it can travel inside
     * elements.
     */
    static class AttributeList implements Serializable {
      public AttributeList() {
      }
      /**
       * pos -1 skips stamping uniqID; size -1 leaves items null, so hide and show may only be used
       * on records built with a size.
       */
      public AttributeList(Element e, int pos, int size) {
        if (pos!=-1)
          e.setAttribute("uniqID", String.valueOf(pos));
        if (size!=-1) {
          items = new Vector(size);
          items.setSize(size);
        }
      }
      public void hide(String names[], Element e, int attPos) {
        if (e.hasAttribute(names[attPos])) {
          String value=e.getAttribute(names[attPos]);
          if (value!=null)
            items.setElementAt(value, attPos);
          e.removeAttribute(names[attPos]);
        }
      }
      /**
       * DOM getAttribute returns "" for an absent attribute, so an absent attribute and an empty
       * one compare as equal.
       */
      public void check(String names[], Element e, int attPos) {
        checked.put(names[attPos], e.getAttribute(names[attPos]));
      }
      /**
       * A null slot means the attribute was absent when hidden, so nothing is set on the element.
       */
      public void show(String names[], Element e, int attPos) {
        String value=(String)items.elementAt(attPos);
        if (value!=null)
          e.setAttribute(names[attPos], value);
      }
      public int getUniqID(int pos) {
        return pos;
      }
      /**
       * HashMap equality: the same attribute names with equal values, in any order.
       */
      public void assertUntamperedWith(AttributeList other) {
        if (!this.checked.equals(other.checked)) {
          throw new RuntimeException("The tag has been tampered with!");
        }
      }
      public Vector items;
      public HashMap checked=new HashMap();
    }

    /**
     * Same paragraph marker as Upload.startParagraph, so the two collected texts diff line for
     * line.
     */
    public void startParagraph() {
      textBuffer.append("<scr-p-scr>");
    }
    public void appendText(Element t) {
      textBuffer.append(((Text)t.getFirstChild()).getData());
    }
    public String getText() {
      return textBuffer.toString();
    }
    /**
     * Only elements and textBuffer are written, in this order, and readObject must read them back
     * in the same order. map, pi, docType, permId and isProtected are not kept: after reading, map
     * is a new empty HashMap, pi is null, and docType is 0.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
      out.writeObject(elements);
      out.writeObject(textBuffer);
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      elements=(Vector)in.readObject();
      textBuffer=(StringBuffer)in.readObject();
    }

    private transient StringBuffer textBuffer=new StringBuffer();
    /**
     * Index in this Vector is the uniqID stamped on the tag by encrypt and looked up by
     * getUniqueID.
     */
    private Vector elements=new Vector();
    private transient int permId = 0;
    private transient boolean isProtected = false;
    private transient int docType;
    final static String ACTION = "editgen";
  }
}
