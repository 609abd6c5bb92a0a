/*
 * Holds a parsed WordML document as a DOM tree and rewrites it in place for several passes:
 * template clean-up, structure extraction, document generation, refresh of sub-tabs, generation of
 * an editable copy and upload of that copy once edited. Apart from cleanTemplate, every pass
 * builds a WordMLContext subclass and hands the root to processElement, whose action string makes
 * processScritturaElement (ns0: elements) and processWordElement (all other elements) act before
 * the children are visited and postprocessElement act after them. Handlers mark nodes with
 * scrittura-remove-all, scrittura-remove-element or scrittura-rename-element attributes, and the
 * parent's child loop acts on those marks once the child's subtree is done. Expressions, values
 * and sub-template lookup go through one static WordMLDocumentHelper, which setHelper must install
 * before generation or upload. The context and traverseContext fields are filled only while
 * generateDocument or refresh walks the tree.
 */
package com.brarotro.xml;

import com.brarotro.tools.io.FileUtil;

import gnu.regexp.UncheckedRE;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Category;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class WordMLDocument implements WordMLConstants {
	/**
	 * Document types for genEditableDoc: TYP_FORM turns listed variables into form fields,
	 * TYP_FREEEDIT opens permission ranges in a read-only document, and TYP_UNRESTRICTEDEDIT gets
	 * a protection element with no w:edit restriction.
	 */
	public static int TYP_FORM=0; 
	public static int TYP_FREEEDIT=1;
	public static int TYP_UNRESTRICTEDEDIT=2;
	
	/**
	 * Shared log4j category for every instance; failures are logged here before being rethrown as
	 * RuntimeException.
	 */
	private static Category log = Category.getInstance(WordMLDocument.class);

	/**
	 * Generation context of the walk in progress; generateDocument and refresh set it before
	 * processElement and clear it afterwards.
	 */
	private WordMLContext context;

	/**
	 * Resolves the path of an ns0:insert to a loaded template during generation; an exception
	 * thrown here is caught by the ns0:insert handler and reported or rethrown there.
	 */
	public interface TemplateFinder {
		public WordMLDocument getTemplate(String path);
	}

	/**
	 * Builds only the factory bound to this instance and leaves xml null, so a caller such as
	 * cloneTemplate must supply the DOM afterwards.
	 */
	public WordMLDocument() {
		factory=new WordMLFactory(this);
	}
	
	/** The xml->java help object */
	public interface WordMLDocumentHelper {
		/**
		 * Callbacks into the application: template loading, condition and expression evaluation,
		 * class tools, value setting and the handling of edited values on upload.
		 */
		WordMLDocument getTemplate(String templateName);
		Object getValue(HashMap map, Object pi, String name, WordMLDocument doc);
		String getLocalPort(); 		
		boolean evaluate(HashMap map, String cond, Object pi, WordMLDocument doc);
		boolean runClassTool(Object pi, Element e, WordMLDocument doc);
		Object evaluateExpression(String expression, Object pi, WordMLDocument doc);
		String processOther(String name, String value, Object pi, String user);
		void prepareContext(HashMap sizeofMap, Object pi);
		String setNewValue(WordMLDocument doc, Element e, Object pi, WordMLContext.PiGeneration context, String format);
		void setNewValue(WordMLDocument doc, Element e, String pi, WordMLContext.PiGeneration context);
		String findVariableName(String name);
	};

	/**
	 * Parsing is attempted only after the cheap textual isWordML check, so non-WordML input fails
	 * with a RuntimeException before any XML parsing.
	 */
	public WordMLDocument(String doc) {
		this();
		if (!isWordML(doc)) {
			throw new RuntimeException("This is not a WordML document!");
		}
		xml=factory.parseXml(doc);
	}

	/**
	 * With checkNamespace set, the document is rewritten so that the prefix ns0 is the one bound
	 * to the namespace value "scrittura", because processElement dispatches on the literal "ns0:"
	 * prefix rather than on namespace URIs.
	 */
	public WordMLDocument(String doc, boolean checkNamespace) {
		this();
		if (!isWordML(doc)) {
			throw new RuntimeException("This is not a WordML document!");
		}
		xml=factory.parseXml(doc);
		if (checkNamespace) {
			// DOM getAttribute yields an empty string for a missing attribute, so a root without
			// xmlns:ns0 also enters the swap.
			String attr=xml.getDocumentElement().getAttribute("xmlns:ns0");
			if (!attr.equals("scrittura")) {
				// Swap the prefix bound to "scrittura" with ns0 and parse again
				String nsOld=null;
				// Find the attribute whose value is "scrittura"; if none exists nsOld stays null
				// and the first parse is kept unchanged.
				NamedNodeMap map=xml.getDocumentElement().getAttributes();
				for (int i=0;i<map.getLength();i++) {
					if ("scrittura".equals(map.item(i).getNodeValue())) {
						nsOld=map.item(i).getNodeName();
						break;
					}
				}
				if (nsOld!=null) {
					// Strip the "xmlns:" part, for example "xmlns:x" becomes "x".
					nsOld=nsOld.substring(nsOld.indexOf(":")+1);
					// Three-step swap through the placeholder prefix scritturans: with prefix x,
					// "<x:" becomes "<scritturans:", then "<ns0:" becomes "<x:", then
					// "<scritturans:" becomes "<ns0:", so the two prefixes trade places without
					// colliding; the next lines do the same for closing tags.
					doc=new UncheckedRE("<"+nsOld+":").substituteAll(doc,"<scritturans:");
					doc=new UncheckedRE("<ns0:").substituteAll(doc,"<"+nsOld+":");
					doc=new UncheckedRE("<scritturans:").substituteAll(doc,"<ns0:");
					doc=new UncheckedRE("</"+nsOld+":").substituteAll(doc,"</scritturans:");
					doc=new UncheckedRE("</ns0:").substituteAll(doc,"</"+nsOld+":");
					doc=new UncheckedRE("</scritturans:").substituteAll(doc,"</ns0:");
					// Same swap for the namespace declarations, using "xmlns:scrittura" as
					// placeholder, so x and ns0 exchange their bound namespaces to match the
					// renamed tags.
					doc=new UncheckedRE("xmlns:"+nsOld).substituteAll(doc,"xmlns:scrittura");
					doc=new UncheckedRE("xmlns:ns0").substituteAll(doc,"xmlns:"+nsOld);
					doc=new UncheckedRE("xmlns:scrittura").substituteAll(doc,"xmlns:ns0");
					// The text is parsed again, replacing the first DOM, so every later pass sees
					// ns0 bound to "scrittura".
					xml=factory.parseXml(doc);
				}
			}
		}
	}
	
	/**
	 * Loads a file with no template path, not as a template and stamped with the current time.
	 */
	public WordMLDocument(File file) throws IOException {
		this(null,file,false,System.currentTimeMillis());
	}

	/**
	 * Reads the whole file as UTF-8 and parses it with the namespace check; timestamp, template
	 * flag and path are stored only after a successful parse.
	 */
	public WordMLDocument(String filePath, File file, boolean isTemplate, long timestamp) throws IOException {
		this(new String(FileUtil.readFully(file),"UTF-8"), true);
		this.timestamp=timestamp;
		this.isTemplate=isTemplate;
		this.path=filePath;
	}

	/**
	 * Deep-copies the DOM and the metadata fields into a new instance with its own factory; the
	 * redline flag and the traversal state are not carried over.
	 */
	public WordMLDocument cloneTemplate() {
		WordMLDocument copy=new WordMLDocument();
		copy.xml=(Document)xml.cloneNode(true);
		copy.user=user;
		copy.realuser=realuser;
		copy.path=path;
		copy.timestamp=timestamp;
		copy.isTemplate=isTemplate;
		return copy;
	}
	
	/**
	 * Serializes the DOM with the Xerces XMLSerializer in UTF-8 with indenting on; getBytes,
	 * getHtmlBytes and junitDiff all build on this text, and an IOException surfaces as a
	 * RuntimeException.
	 */
	public String toString() {
		try {
			StringWriter wr=new StringWriter();
			OutputFormat fmt=new OutputFormat(getXml(),"UTF-8",true);
			XMLSerializer out=new XMLSerializer(wr,fmt);
			out.serialize(getXml());
			return wr.toString();
		} catch (IOException e) {
			log.error("Error while converting document to String: "+e.getMessage(),e);
			throw new RuntimeException("Error while converting document to String: "+e.getMessage());
		}
	}

	public byte[] getBytes() {
		// Encoded in UTF-8 to match the encoding declared by toString's serializer.
		return toString().getBytes(StandardCharsets.UTF_8);
	}
	
	public byte[] getHtmlBytes() {
		// The converted JSP text is turned into bytes with String.getBytes() and so with the
		// platform default charset.
		return WordMLToJSP.convertWordMLToJSPEncoding(toString()).getBytes();
	}

	/**
	 * Text-only test: the string must start with "<?xml version" and contain a "<?mso-application"
	 * processing instruction starting before offset 90; for example a 55-character XML declaration
	 * followed by the instruction at offset 56 passes, while null, a leading byte-order mark or a
	 * longer prolog fails.
	 */
	public static boolean isWordML(String doc) {
		if (doc!=null && doc.startsWith("<?xml version")) {
			int pos=doc.indexOf("<?mso-application");
			return pos>-1 && pos < 90;
		} else {
			return false;
		}
	}
	
	/**
	 * Replaces the DOM only; the factory, path and timestamp stay as they were.
	 */
	public void setXml(Document xml) {
		this.xml=xml;
	}
	
	public Document getXml() {
		return xml;
	}

	
	// ************************************************************
	//
	//  Helper clean methods 
	//
	// ************************************************************
	
	/**
	 * Remove insert tags.
	 * Opposite of upload: no redline, nothing. Just clean up.
	 * See 'upload' if you have any doubt.
	 */
	public void cleanTemplate() {
		// Every ns0:insert below the root is first handed to factory.moveOut, then the recursive
		// pass unwraps smart tags and prepares namespaces and properties.
		try {
			Element top=getXml().getDocumentElement();
			NodeList nl=factory.getAllChildrenByNodeName(top,"ns0:insert");
			for (int i=0;i<nl.getLength();i++) {
				Element e=(Element)nl.item(i);
				factory.moveOut(e);
			}
			processCleanTemplateElement(top);
		} catch (Exception e) {
			log.error("Cannot cleanup WordML Template: "+e.getMessage(),e);
			// The original exception is logged with its stack trace, but only its message travels
			// in the RuntimeException.
			throw new RuntimeException("Invalid file:"+e.getMessage());
		}
	}
	
	/**
	 * Clean up a WordML Document
	 */
	public void cleanup() {
		// Defaults: no picture translation, no read-only protection, no options and no change
		// checker.
		cleanup(false,false);
	}
	public void cleanup(boolean translatePics) {
		cleanup(translatePics,false);
	}
	public void cleanup(boolean translatePics, boolean readOnly) {
		cleanup(translatePics,readOnly,0,null);
	}
	
	/**
	 * The checker is cast to Cleanup.CheckChanges, so an object of another type fails with a
	 * ClassCastException, which is logged and rethrown as "Invalid file".
	 */
	public void cleanup(boolean translatePics, boolean readOnly, int options, Object checker) {
		try {
			Element top=getXml().getDocumentElement();
			WordMLContext.Cleanup cleanup=new WordMLContext.Cleanup(translatePics,readOnly,options,(WordMLContext.Cleanup.CheckChanges)checker);
			processElement(top,cleanup);
		} catch (Exception e) {
			log.error("Cannot cleanup WordML Document: "+e.getMessage(),e);
			throw new RuntimeException("Invalid file:"+e.getMessage());
		}
	}

	/** 
	 * Fill the OutputStream with an XML representation of the non rendered template.
	 * This version extracts most characteristics (mailmerge table, index, etc.) 
	 */
	public void getStructure(OutputStream os) {
		// context.end() runs only after the whole tree has been walked, so the Structure context
		// sees every element before finishing its output.
		try {
			Element top=getXml().getDocumentElement();
			WordMLContext.Structure context = new WordMLContext.Structure(os);
			processElement(top,context);
			context.end();
		} catch (Exception e) {
			log.error("Cannot get Structure of WordML Document: "+e.getMessage(),e);
			throw new RuntimeException("Invalid file:"+e.getMessage());
		}
	}
	
	// ************************************************************
	//
	//  Upload (.. I mean, when the template has been edited!) 
	//
	// ************************************************************

	/** 
	 * Get an uploaded Document and return the modified Document for
	 * later Scrittura processing. Return also the username of who changed it
	 * as well as a list of change that have been ignored (and the corresponding
	 * error message).
	 */
	public WordMLContext.Upload uploadDoc(WordMLContext.EditableDocGen hiddenData, Object pi, boolean allowTagEditing) {
		// The Upload context decrypts ns0 elements, strips permission ranges, protection and
		// proofing marks, and records the value changes found by processChanges; the same context
		// is returned to the caller.
		try {
			Element top=getXml().getDocumentElement();
			WordMLContext.Upload uploadContext=new WordMLContext.Upload(hiddenData,pi,allowTagEditing);
			processElement(top,uploadContext);
			return uploadContext;
		} catch (Exception e) {
			log.error("Cannot upload WordML Document: "+e.getMessage(),e);
			throw new RuntimeException("Invalid file:"+e.getMessage());
		}
	}
	
	
	// ************************************************************
	//
	//  Refresh sub-tabs
	//
	// ************************************************************

	/** 
	 * Get a Refresh data (for sub-tabs)
	 */
	public void refresh(Object pi) {
		// Order matters: reconstructDocument runs before the walk, a fresh traversal map lets w:tr
		// rows publish loop variables, and handleFoldedConditions runs after context and traversal
		// map have been cleared.
		try {
			Element top=getXml().getDocumentElement();
			factory.reconstructDocument();
			WordMLContext.RefreshDoc refreshDoc=new WordMLContext.RefreshDoc(pi); 
			context=refreshDoc;
			traverseContext=new HashMap();
			processElement(top,refreshDoc);
			traverseContext=null;
			context=null;
			factory.handleFoldedConditions();
		} catch (Exception e) {
			log.error("Cannot upload WordML Document: "+e.getMessage(),e);
			throw new RuntimeException("Invalid file:"+e.getMessage());
		}
	}

	
	// ************************************************************
	//
	//  Helper methods 
	//
	// ************************************************************
	
	/**
	 * Clean up a template recursively: unwrap smart tags, add the namespaces and
	 * custom properties, drop the document protection and the proofing errors.
	 * 
	 * @param e DOM-tree/element/node ...
	 * @return the first child of an unwrapped smart tag, else null
	 */
	protected final Element processCleanTemplateElement(Element e) {
		
		// Smart tags (st1:, st2:) are unwrapped: their children move in front of them and the tag
		// is removed; for example <w:p><st1:place><w:r/><w:r/></st1:place></w:p> becomes
		// <w:p><w:r/><w:r/></w:p>, and the first moved w:r is returned so the caller's loop
		// resumes on it.
		if (e.getNodeName().startsWith("st1:") || e.getNodeName().startsWith("st2:")) {
			Element r=(Element)e.getChildNodes().item(0);
			while (e.getChildNodes().getLength()>0) {
				Element toRemove=(Element)e.getChildNodes().item(0);
				e.getParentNode().insertBefore(e.removeChild(toRemove),e);
			}
			e.getParentNode().removeChild(e);
			return r;
		} else {
			// The root gets the two smart-tag namespace declarations when they are empty or
			// absent, and ns0 is bound to "scrittura" unconditionally, which processElement's
			// prefix dispatch relies on.
			if (e.getNodeName().equals("w:wordDocument")) {
				if (e.getAttribute("xmlns:st1")==null || e.getAttribute("xmlns:st1").equals("")) {
					e.setAttribute("xmlns:st1","urn:schemas-microsoft-com:office:smarttags");
				}
				if (e.getAttribute("xmlns:st2")==null || e.getAttribute("xmlns:st2").equals("")) {
					e.setAttribute("xmlns:st2","urn:schemas:contacts");
				}
				e.setAttribute("xmlns:ns0","scrittura");
			} else if (e.getNodeName().equals("o:DocumentProperties")) {
				// Custom properties are created when missing, then empty string properties
				// o:wordedit and o:scritturadoc are appended; genEditableDoc later fills
				// o:wordedit and cleanup removes o:scritturadoc.
				Element custom=factory.getChildByNodeName(e,"o:CustomDocumentProperties");
				if (custom==null) {
					custom=xml.createElement("o:CustomDocumentProperties");
					e.appendChild(custom);
				}
				Element meta=xml.createElement("o:wordedit");
				meta.setAttribute("dt:dt","string");
				custom.appendChild(meta);
				Element hidden=xml.createElement("o:scritturadoc");
				hidden.setAttribute("dt:dt","string");
				custom.appendChild(hidden);
			} else if (e.getNodeName().equals("w:docPr")) {
				// Templates carry no document protection; genEditableDoc or a read-only cleanup
				// adds it back on the output.
				Node n=factory.getChildByNodeName(e,"w:documentProtection");
				if (n!=null) 
					e.removeChild(n);
			}
			// recursively progress with children (we need to get them all, because while processing an element
			// the element could be changing
			if (e!=null) {
				// The next node is chosen only after the child has been processed, because
				// unwrapping a smart tag detaches it and its own sibling link would no longer lead
				// along this parent.
				Node child=e.getFirstChild();
				while (child!=null) {
					Element modified=null;
					if (child instanceof Element)
						modified=processCleanTemplateElement((Element)child);
					// Proofing error markers are dropped, taking the next sibling before removal
					// so the loop keeps its place.
					if (child instanceof Element && ((Element)child).getTagName()!=null && ((Element)child).getTagName().equals("w:proofErr")) {
						Node next=child.getNextSibling();
						e.removeChild(child);
						child=next;
					} else {
						// After an unwrap, modified is the first moved child, so the moved
						// children are visited too and checked for nested smart tags or proofing
						// markers.
						child=modified==null?child.getNextSibling():modified;
					}
				};
			}
			return null;
		}
	}

	
	// ************************************************************
	//
	//  Document generation routines
	//
	// ************************************************************


	/**
	 * Generate a template and apply to it the PI passed as argument.
	 * Sub-templates are loaded through the helper.
	 * @param pi
	 */
	public void generateDocument(Object pi, boolean errorChecking, boolean evalOnce) {
		// The anonymous finder defers every sub-template lookup to the static helper, so setHelper
		// must have been called before an ns0:insert is met.
		generateDocument(pi, new TemplateFinder() {
			public WordMLDocument getTemplate(String path) {
				return helper.getTemplate(path);
			} 
		},errorChecking,evalOnce);
	}
	
	/**
	 * Generate a template and apply to it the PI passed as argument.
	 * Finder is an helper that permit to load another template in order to process sub-templates
	 * @param pi
	 * @param finder loads the sub-templates
	 * @param errorChecking if true, errors are reported in the document instead of thrown
	 */
	public void generateDocument(Object pi, TemplateFinder finder, boolean errorChecking, boolean evalOnce) {
		try {
			// Steps in order: build the DocGeneration context, stamp the root with this template's
			// path, its timestamp and the current time, walk the tree with a fresh traversal map,
			// finalize the collected lists, clear the shared state, resolve folded conditions and,
			// if requested, append the error report.
			Element top=getXml().getDocumentElement();
			WordMLContext.DocGeneration docGen=new WordMLContext.DocGeneration(pi,finder,evalOnce);
			context=docGen;
			docGen.setErrorChecking(errorChecking);
			// Set info on root document about the ins info
			factory.setScritturaInfo(getPath(),""+getTimestamp(),""+System.currentTimeMillis());
			traverseContext=new HashMap();
			processElement(top,docGen);
			// finalizeLists runs after the walk because the list definitions of the inserted
			// sub-templates are only all known once every ns0:insert has been processed.
			docGen.finalizeLists();
			traverseContext=null;
			context=null;
			factory.handleFoldedConditions();
			if (errorChecking) {
				getFactory().addErrorReport(docGen);
			}
		} catch (Exception e) {
			log.error("Cannot generate template for WordML Document: "+e.getMessage(),e);
			// With error checking on, a failed generation does not throw: the DOM is replaced by a
			// minimal WordML document whose only paragraph holds the error text, and the method
			// returns normally.
			if (errorChecking) {
				try {
					// Just recreate it
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// A new empty DOM is built from scratch instead of reusing the partly
					// rewritten one; the nesting w:wordDocument, w:body, w:p, w:r, w:t is the
					// minimum for one line of visible text.
					DocumentBuilder db = dbf.newDocumentBuilder();
					xml = db.newDocument();
					Element wordDoc=getXml().createElement("w:wordDocument");
					wordDoc.setAttribute("xmlns:w","http://schemas.microsoft.com/office/word/2003/wordml");
					getXml().appendChild(wordDoc);
					Element body=getXml().createElement("w:body");
					wordDoc.appendChild(body);
					Element p=getXml().createElement("w:p");
					body.appendChild(p);
					Element r=getXml().createElement("w:r");
					p.appendChild(r);
					Element t=getXml().createElement("w:t");
					r.appendChild(t);
					Text text=getXml().createTextNode("Cannot generate template for WordML Document: "+
						e.getMessage()+" ("+e+")");
					t.appendChild(text);
					// If even building the error document fails, control falls through to the
					// RuntimeException below.
					return;
				} catch (Exception exc) {
				}
			}
			throw new RuntimeException("Invalid file:"+e.getMessage());
		}
	}

	/**
	 * Generate an editable document from the WordML template and the template PI passed
	 * as argument.
	 */
	public WordMLContext.EditableDocGen genEditableDoc(int docType, HashMap hiddenMap, Object pi) {
		// The mere presence of the system property scrittura.unrestrictededit, whatever its value,
		// upgrades a free-edit request to unrestricted edit.
		if (docType==TYP_FREEEDIT && System.getProperty("scrittura.unrestrictededit")!=null) {
			docType = TYP_UNRESTRICTEDEDIT;
		}
		try {
			Element top=getXml().getDocumentElement();
			WordMLContext.EditableDocGen c = new WordMLContext.EditableDocGen(docType,hiddenMap,pi);  
			processElement(top,c);
			return c;
		} catch (Exception e) {
			log.error("Cannot generate editable version of WordML Document: "+e.getMessage(),e);
			throw new RuntimeException("Invalid file:"+e.getMessage());
		}
	}
	
	/**
	 * Diff two Docs content for JUnit purpose
	 */
	public boolean junitDiff(WordMLDocument other) {
		// Both documents are serialized and compared from their first "<wx:sect>" onward, so
		// differences in properties, styles and list tables before the body are ignored; a
		// document without "<wx:sect>" makes substring throw StringIndexOutOfBoundsException.
		String src=this.toString();
		String tst=other.toString();
		// Filter the diffs we allow
		src=src.substring(src.indexOf("<wx:sect>"));
		tst=tst.substring(tst.indexOf("<wx:sect>"));
		return src.equals(tst);
	}
	
	
	//
	// Helper, low level processing
	//
	
	/**
	 * Real core. This method call up an element for modification and then go down the DOM-tree
	 * recursively.
	 * 
	 * @param e current node
	 */
	private final void processElement(Element e, WordMLContext context) {
		// Dispatch uses the literal tag name, so ns0: must be the prefix in use; the
		// checkNamespace constructor arranges that.
		String name=e.getNodeName();
		if (name.startsWith("ns0:")) {
			processScritturaElement(e,name,context);
		} else {
			processWordElement(e,name,context);
		}
		// Progress with children/next
		Node child=e.getFirstChild();
		while (child!=null) {
			if (child instanceof Element)
				processElement((Element)child,context);
			// next is read after the child's subtree is processed, so siblings inserted after the
			// child during that processing, such as a w:permStart placed after a locked value, are
			// visited as well.
			Node next=child.getNextSibling();
			// Cleanup up; we don't want to cleanup up insert/loop sub-
			// tags that are, during the process, get there.
			if (child instanceof Element) {
				// Marks are checked only here, after the child's whole subtree has been handled:
				// scrittura-remove-all drops the child with its subtree.
				if ("true"==((Element)child).getAttribute("scrittura-remove-all")) {
					e.removeChild(child);
				} else if ("true"==((Element)child).getAttribute("scrittura-remove-element")) {
					// scrittura-remove-element unwraps: the children move in front of the child
					// and the child goes; because next was taken beforehand, those already
					// processed children are not visited twice.
					NodeList nl=child.getChildNodes();
					while (nl.getLength()>0) {
						Node n=child.removeChild(nl.item(0));
						e.insertBefore(n, child);
					}
					e.removeChild(child);
				} else if (((Element)child).getAttribute("scrittura-rename-element").length()>0) {
					// A non-empty scrittura-rename-element goes to factory.rename along with
					// whether the child was an ns0:insert; ns0:insert and w:pict handlers set this
					// mark.
					factory.rename((Element)child,
						((Element)child).getAttribute("scrittura-rename-element"),
						((Element)child).getTagName().equals("ns0:insert"));
				}
			}
			child=next;
		}
		// Post-process the element
		postprocessElement(e,context);
	}

	/**
	 * Runs after an element's children and closes the scopes its pre-order handler opened:
	 * protection zones, hidden conditional content, sub-template scopes, and the per-paragraph and
	 * per-text bookkeeping of editgen and upload.
	 */
	private void postprocessElement(Element e, WordMLContext context) {
		if (e.getTagName().equals("ns0:protected")) {
			// Leaving a protected zone ends protection; in a free-edit document, when the zone
			// directly follows a w:permEnd, a new w:permStart is placed right after the zone so
			// editing resumes there.
			if (context.action=="editgen") {
				((WordMLContext.EditableDocGen)context).setProtection(false);
				// Reopen the permission zone after the protected part of a freeedit document
				if (((WordMLContext.EditableDocGen)context).getDocType()==WordMLDocument.TYP_FREEEDIT
						&& e.getPreviousSibling()!=null && e.getPreviousSibling().getNodeName().equals("w:permEnd")) {
					e.getParentNode().insertBefore(((WordMLContext.EditableDocGen)context).startPermissionTag(xml),
						e.getNextSibling());
				}
			}
		} else if (e.getTagName().equals("ns0:if")) {
			if (context.action=="docgen" || context.action=="refresh") {
				// Only the ns0:if that switched hiding on carries wasHidding, so nested
				// conditionals that found content already hidden do not unhide it early.
				String wasHidding=e.getAttribute("wasHidding");
				if ("true".equals(wasHidding)) 
					((WordMLContext.Generation)context).setHidden(false);
				// Assign scrittura_last_if to the scrittura last-if 
				boolean condition=e.getAttribute("scrittura-last-if")!=null && e.getAttribute("scrittura-last-if").equals("true");
				boolean evalOnce=e.getAttribute("scrittura-last-if-eval-once")==null || e.getAttribute("scrittura-last-if-eval-once").equals("true");
				((WordMLContext.Generation)context).map.put("scrittura-last-if",(condition)?Boolean.TRUE:Boolean.FALSE);
				((WordMLContext.Generation)context).map.put("scrittura-last-if-eval-once",(evalOnce)?Boolean.TRUE:Boolean.FALSE);
				// The carrier attributes are removed so they do not reach the output document.
				e.removeAttribute("scrittura-last-if");
				e.removeAttribute("scrittura-last-if-eval-once");
			}
		} else if (e.getTagName().equals("ns0:insert")) {
			// Pairs with enterTemplate from the ns0:insert handler, closing the sub-template scope
			// after its imported content has been walked.
			if (context.action=="docgen") {
				((WordMLContext.DocGeneration)context).exitTemplate(e.getAttribute("path"));
			} 
		} else if (e.getTagName().equals("ns0:subtemplate")) {
			if (context.action=="getstructure") {
				((WordMLContext.Structure)context).exitTemplate(e);
			}
		} else if (e.getTagName().equals("ns0:else")) {
			if (context.action=="docgen" || context.action=="refresh") {
				String wasHidding=e.getAttribute("wasHidding");
				if ("true".equals(wasHidding)) 
					((WordMLContext.Generation)context).setHidden(false);
			}
		} else if (e.getTagName().equals("w:p")) {
			// Once the paragraph's w:t elements have been appended, startParagraph is called on
			// the editgen or upload context.
			if (context.action=="editgen") {
				((WordMLContext.EditableDocGen)context).startParagraph();
				// Inject w:permEnd on last w:p of freeedit
				if (((WordMLContext.EditableDocGen)context).getDocType()==WordMLDocument.TYP_FREEEDIT) {
					// A free-edit paragraph that begins with the w:permStart added by
					// processWordElement gets the matching w:permEnd as its last child, so each
					// permission range opens and closes within one paragraph.
					NodeList nl=e.getChildNodes();
					if (nl.getLength()>0 && nl.item(0).getNodeName().equals("w:permStart"))
						e.appendChild(((WordMLContext.EditableDocGen)context).endPermissionTag(xml));
				}
			} else if (context.action=="upload") {
				((WordMLContext.Upload)context).startParagraph();
			}
		} else if (e.getTagName().equals("w:t")) {
			// Text is collected after the w:t's own children are walked, in document order, for
			// the metadata of editgen and for upload.
			if (context.action=="editgen") {
				((WordMLContext.EditableDocGen)context).appendText(e);
			} else if (context.action=="upload") {
				((WordMLContext.Upload)context).appendText(e);
			}
		}
	}
	
	private void processWordElement(Element e, String name, WordMLContext context) {
		// Cleanup marks nodes for removal or renaming and only changes structure directly for
		// document protection; removals happen in processElement once the subtree has been
		// processed.
		if (context.action=="cleanup") {
			if (e.getTagName().equals("o:scritturadoc")) {
				e.setAttribute("scrittura-remove-all","true");
			} else if (e.getTagName().equals("w:tr")) {
				if (!factory.hasText(e)) {
					if (hasDiscardedIf(e)) {
						e.setAttribute("scrittura-remove-all","true");
					}
				}
			} else if (e.getTagName().equals("wsp:rsidR") || e.getTagName().equals("wsp:rsidRDefault") 
					|| e.getTagName().equals("wsp:rsidRPr")) {
				// With picture translation on, revision-session ids are dropped together with the
				// pictures' WordML content.
				if (((WordMLContext.Cleanup)context).translatePics) {
					e.setAttribute("scrittura-remove-all","true");
				}
			} else if (e.getTagName().equals("w:pict") && ((WordMLContext.Cleanup)context).translatePics) {
				// Width and height come from the v:shape style, for example
				// "width:12pt;height:8pt" gives "12pt" and "8pt" before factory.convertSize; on
				// any failure, including a missing v:shape, both stay at 25 and the failure is
				// logged at debug level.
				Element shape=getFactory().getChildByNodeName(e,"v:shape");
				String width="25";
				String height="25";
				try {
					String style=shape.getAttribute("style");
					if (style.indexOf("width:")==-1) throw new RuntimeException("Style should start by width=");
					int ix=style.indexOf("width:");
					width=style.substring(ix+"width:".length(),
						style.indexOf(";",ix)==-1?style.length():style.indexOf(";",ix));
					width=getFactory().convertSize(width);
					if (style.indexOf("height:")==-1) throw new RuntimeException("Style should contain by ;height=");
					ix=style.indexOf("height:");
					height=style.substring(ix+"height:".length(),
						style.indexOf(";",ix)==-1?style.length():style.indexOf(";",ix));
					height=getFactory().convertSize(height);
				} catch (Exception e2) {
					log.debug("Cannot get size of image",e2);
				}
				// The picture is renamed to img by processElement after its subtree is done; src
				// gets the placeholder "--scrittura-href--" plus the Cleanup.img counter, so the
				// first picture is numbered 0, the next 1 and so on.
				e.setAttribute("scrittura-rename-element","img");
				e.setAttribute("width",width);
				e.setAttribute("height",height);
				e.setAttribute("src","--scrittura-href--"+(((WordMLContext.Cleanup)context).img++));
				// All element children of the picture are marked for removal, leaving an empty img
				// element with only the attributes set above.
				NodeList nl=e.getChildNodes();
				for (int i=0;i<nl.getLength();i++) {
					if (nl.item(i) instanceof Element) {
						((Element)nl.item(i)).setAttribute("scrittura-remove-all","true");
					}
				}
			} else if (e.getTagName().equals("w:p")) {
				// A textless paragraph holding a discarded conditional or empty value is removed,
				// except directly inside a w:tc, since a Word table cell must keep at least one
				// paragraph.
				if (!factory.hasText(e)) {
					if (hasDiscardedIf(e)) {
						Node node=e.getParentNode();
						if (node instanceof Element && !((Element)node).getTagName().equals("w:tc")) {
							e.setAttribute("scrittura-remove-all","true");
						}
					}
				}
			} else if (e.getTagName().equals("w:docPr")) {
				// Read-only clean-up replaces any existing protection with a read-only, enforced
				// w:documentProtection carrying a fixed w:unprotectPassword.
				if (((WordMLContext.Cleanup)context).readOnly) {
					Node n=factory.getChildByNodeName(e,"w:documentProtection");
					if (n!=null) 
						e.removeChild(n);
					Element protection=xml.createElement("w:documentProtection");
					protection.setAttribute("w:edit","read-only");
					protection.setAttribute("w:enforcement","on");
					protection.setAttribute("w:unprotectPassword","C782CE28");
					e.appendChild(protection);
				}
			} else if (name.equals("w:style") && "WordMLChanged".equals(e.getAttribute("w:styleId")) &&
					(context.action!="docgen" || ((WordMLContext.DocGeneration)context).stack.isEmpty())) {
				// w:styles comes before w:body in a WordML file, so this flag is set before the
				// body's ns0:value elements reach doRedline.
				setRedlineStyle();
			}
		} else {
			if (e.getNodeName().equals("o:DocumentProperties")) {
				// The properties appended here are children of e, so the same walk reaches the new
				// o:wordedit afterwards and fills it with the metadata below.
				if (context.action=="editgen") {
					Element custom=factory.getChildByNodeName(e,"o:CustomDocumentProperties");
					if (custom==null) {
						custom=xml.createElement("o:CustomDocumentProperties");
						e.appendChild(custom);
					}
					Element meta=xml.createElement("o:wordedit");
					meta.setAttribute("dt:dt","string");
					custom.appendChild(meta);
					Element hidden=xml.createElement("o:scritturadoc");
					hidden.setAttribute("dt:dt","string");
					custom.appendChild(hidden);
				}
			} else if (name.equals("w:p")) {
				if (context.action=="editgen") {
					// For freeedit documents, paragraphs outside a protected zone start with a permission tag
					if (((WordMLContext.EditableDocGen)context).getDocType()==WordMLDocument.TYP_FREEEDIT 
							&& !((WordMLContext.EditableDocGen)context).isProtected()
							&& e.getChildNodes().getLength()>0) {
						// In a free-edit document a non-empty paragraph outside a protected zone
						// opens a permission range at its start; postprocessElement closes it at
						// the paragraph's end.
						e.insertBefore(((WordMLContext.EditableDocGen)context).startPermissionTag(xml),
							e.getChildNodes().item(0));
					} 
				}
			} else if (name.equals("o:LastAuthor")) {
				// The last author's name from the document properties is kept as realuser and is
				// read from the element's first child.
				realuser=e.getFirstChild().getNodeValue();
			} else if (name.equals("w:proofErr") || name.equals("w:proofState")) {
				if (context.action=="upload") {
					e.setAttribute("scrittura-remove-all","true");
				} 
			} else if (name.equals("w:tr")) {
				if (context.action=="docgen" || context.action=="refresh") {
					if (e.getAttribute("variable")!=null && e.getAttribute("variable").length()>0) {
						String var=e.getAttribute("variable");
						// Rows built by ns0:loop carry variable and value; on entering the row,
						// that loop variable is published to the traversal map as an Integer
						// before the row's cells are processed. For a loop i from 1 to 3, the
						// second row sets i to 2.
						getTraversalContext().put(var,new Integer(e.getAttribute("value")));
						e.removeAttribute("variable");
						e.removeAttribute("value");
					}
				} 
			} else if (name.equals("o:EvalIfConditionOnce")) {
				if (context.action=="docgen") {
					// A document property whose text is "1" turns on evaluate-once for every later
					// ns0:if of this generation; the property element itself is then removed.
					if (e.getFirstChild() instanceof Text && "1".equals(((Text)e.getFirstChild()).getData()))
						((WordMLContext.DocGeneration)context).evalOnce=true;
					e.setAttribute("scrittura-remove-all","true");
				}
			} else if (name.equals("w:docPr")) {
				if (context.action=="editgen") {
					// Editable copies get enforced protection: read-only for free edit (only the
					// permission ranges stay editable), forms for form documents, and no w:edit
					// value for unrestricted edit.
					Element protection=xml.createElement("w:documentProtection");
					if (((WordMLContext.EditableDocGen)context).getDocType()==WordMLDocument.TYP_FREEEDIT) {
						protection.setAttribute("w:edit","read-only");
					} else if (((WordMLContext.EditableDocGen)context).getDocType()!=WordMLDocument.TYP_UNRESTRICTEDEDIT){
						protection.setAttribute("w:edit","forms");
					} 
					protection.setAttribute("w:enforcement","on");
					protection.setAttribute("w:unprotectPassword","C782CE28");
					e.appendChild(protection);
				} else if (context.action=="upload") {
					// Upload drops the protection added at editgen time.
					Node n=factory.getChildByNodeName(e,"w:documentProtection");
					if (n!=null) 
						e.removeChild(n);
				}
			} else if (name.equals("o:wordedit")) {
				if (context.action=="editgen") {
					// The editgen metadata replaces the first child's text, or becomes a new text
					// child when the element is empty.
					String md=((WordMLContext.EditableDocGen)context).getMetaData();
					Node val=e.getFirstChild();
					if (val!=null)
						val.setNodeValue(md);
					else
						e.appendChild(xml.createTextNode(md));
				} else if (context.action=="upload") {
					// On upload the user id is taken from the stored text: "a=1|userid=u42|b=2"
					// becomes "u42|b=2" after the key and then "u42" at the bar; without "userid="
					// the whole text is kept. The stored value is then cleared.
					Node val=e.getFirstChild();
					if (val!=null) {
						user=val.getNodeValue();
						if (user.indexOf("userid=")>=0) {
							user=user.substring(user.indexOf("userid=")+"userid=".length());
							if (user.indexOf("|")>=0) {
								user=user.substring(0,user.indexOf("|"));
							}
						} // FIXME what else can be in there?
						// Clear the stored value
						val.setNodeValue("");
					}
				}
			} else if (name.equals("w:permEnd") || name.equals("w:permStart")) {
				if (context.action=="upload") {
					// Permission ranges exist only in the editable copy, so upload removes both
					// ends.
					e.setAttribute("scrittura-remove-all","true");
				}
			} else if (name.equals("w:wordDocument")) {
				if (context.action=="cleanup") {
					e.removeAttribute("xmlns:ns0");
				} else if (context.action=="getstructure") {
					((WordMLContext.Structure)context).enterDocument(this);
				}
			} else if (name.equals("w:style")) {
				// The redline style is recorded only when not generating or when DocGeneration's
				// stack is empty.
				if ("WordMLChanged".equals(e.getAttribute("w:styleId")) &&
							(context.action!="docgen" || ((WordMLContext.DocGeneration)context).stack.isEmpty())) {
					setRedlineStyle();
				} 
				// During generation each style of this document is registered so
				// localToGlobalStyle can map style ids coming from this document and from inserted
				// templates.
				if (context.action=="docgen") {
					((WordMLContext.DocGeneration)context).addLocalStyle(e,this);
				} 
			} else if (name.equals("w:styles")) {
				if (context.action=="docgen") {
					((WordMLContext.DocGeneration)context).setStylesElement(e);
				}
			} else if (name.equals("w:pStyle") || name.equals("w:rStyle")) {
				if (context.action=="docgen") {
					// Paragraph and run style references are rewritten through localToGlobalStyle,
					// keeping them consistent with the styles registered by addLocalStyle.
					e.setAttribute("w:val",((WordMLContext.DocGeneration)context).localToGlobalStyle(e.getAttribute("w:val")));
				} 
			} else if (name.equals("v:imagedata")) {
				if (context.action=="docgen") {
					// Picture references and their w:binData names go through the same
					// localToGlobalImage mapping, so a picture and its embedded data still match
					// after templates are merged.
					e.setAttribute("src",((WordMLContext.DocGeneration)context).localToGlobalImage(e.getAttribute("src")));
				}
				// no cleanup
			} else if (name.equals("w:binData")) {
				if (context.action=="docgen") {
					e.setAttribute("w:name",((WordMLContext.DocGeneration)context).localToGlobalImage(e.getAttribute("w:name")));
				} 
				// no cleanup
			} else if (name.equals("w:listDef") || name.equals("w:list")) {
				// List definitions and lists are registered so that w:ilfo references, rewritten
				// below through localToGlobalList, point at the merged list numbers.
				if (context.action=="docgen") {
					((WordMLContext.DocGeneration)context).addLocalList(e,this);
				} 
			} else if (name.equals("w:ilfo")) {
				if (context.action=="docgen") {
					e.setAttribute("w:val",((WordMLContext.DocGeneration)context).localToGlobalList(e.getAttribute("w:val")));
				} 
			} else if (name.equals("w:lists") && context.action=="docgen") {
				((WordMLContext.DocGeneration)context).setListsElement(e);
			}
		}
	}
	
	/**
	 * Process a scrittura element
	 * @param e
	 */
	private void processScritturaElement(Element e, String name, WordMLContext context) {
		// Handle ns0 elements
		if (context.action=="cleanup") {
			// Cleanup redlines values the Cleanup context reports as changed by name, then removes
			// ns0:if elements with a non-empty body attribute or condition "false" together with
			// their content and unwraps every other ns0 element, leaving only its Word content.
			if (name.equals("ns0:value") && ((WordMLContext.Cleanup)context).isChanged(e.getAttribute("name"))) {
				doRedline(this,e,true);
			}
			if (e.getTagName().equals("ns0:if") && (
				((e.getAttribute("body")!=null && String.valueOf(e.getAttribute("body")).length()>0) || 
				"false".equals(e.getAttribute("condition"))))) {
				e.setAttribute("scrittura-remove-all","true");
			} else {
				e.setAttribute("scrittura-remove-element","true");
			}
		} else {
			// ns0:value: generation fills it through the helper using the format attribute;
			// editgen turns it into a field or plain runs and encrypts it; upload decrypts it,
			// records changes and lets the factory clean it.
			if (name.equals("ns0:value")) {
				if (context.action=="docgen" || context.action=="refresh") {
					helper.setNewValue(this,e,((WordMLContext.PiGeneration)context).getPi(),(WordMLContext.PiGeneration)context,e.getAttribute("format"));
				} else if (context.action=="editgen") {
					// setField runs before encrypt because it reads the value's text and rebuilds
					// its runs.
					setField(e,(WordMLContext.EditableDocGen)context);
					// In a freeedit document outside a protected zone, locked variables
					// are put outside the permission zone
					if (((WordMLContext.EditableDocGen)context).getDocType()==WordMLDocument.TYP_FREEEDIT 
							&& !((WordMLContext.EditableDocGen)context).isProtected()) {
						// A value is locked when editlock is "true", or when the context map has
						// an EditVars list that does not include the value's name.
						boolean editlock=e.getAttribute("editlock")!=null && e.getAttribute("editlock").equals("true");
						editlock|=((WordMLContext.EditableDocGen)context).getMap().get("EditVars")!=null && 
							!WordMLToJSP.isWordMLEditVar(e.getAttribute("name"),
											(String)((WordMLContext.EditableDocGen)context).getMap().get("EditVars"));
						// A locked non-empty value is moved outside the edit range by closing it
						// before the value and reopening it after: text <value/> text becomes text
						// <permEnd/><value/><permStart/> text.
						if (editlock && e.getChildNodes().getLength()>0) {
							e.getParentNode().insertBefore(((WordMLContext.EditableDocGen)context).endPermissionTag(xml), e);
							e.getParentNode().insertBefore(((WordMLContext.EditableDocGen)context).startPermissionTag(xml), e.getNextSibling()); 
						}
					}
					((WordMLContext.EditableDocGen)context).encrypt(e);
				} else if (context.action=="upload") {
					((WordMLContext.Upload)context).decrypt(e);
					// processChanges needs the decrypted element with its oldValue attribute, so
					// it comes after decrypt and before factory.cleanup.
					processChanges(e,(WordMLContext.Upload)context);
					factory.cleanup(e);
				}
			} else if (name.equals("ns0:insert")) {
				// ns0:insert: the sub-template is loaded through the finder; a lookup failure with
				// error checking becomes an error in the document and an enterTemplate with null,
				// which keeps enterTemplate and exitTemplate paired.
				if (context.action=="docgen") {
					WordMLDocument doc;
					try {
						doc=((WordMLContext.DocGeneration)context).getFinder().getTemplate(e.getAttribute("path"));
					} catch (Exception ex) {
						if (context.action=="docgen" &&
							((WordMLContext.DocGeneration)context).checkForErrors()) {
							getFactory().setError(this,e,"Cannot find template:"+e.getAttribute("path"),
								(WordMLContext.DocGeneration)context);
							((WordMLContext.DocGeneration)context).enterTemplate(e.getAttribute("path"),null);
							return;
						}
						log.error("Cannot find template:"+e.getAttribute("path"),ex);
						throw new RuntimeException(ex.getMessage());
					}
					// The loaded template's DOM is only read here; its nodes are imported into
					// this document, not moved.
					Document insertXml=doc.getXml();
					// Remove all children, copy instead the wx:sect from the
					// loaded template into ns0:insert.
					factory.removeChildren(e);
					// Each wx:sect of the template body is imported with all its w:sectPr removed,
					// so this document's page setup stays in force; with copySectionTag false,
					// only the section's children are appended and the wx:sect wrapper is dropped.
					Element root=factory.getChildByNodeName(insertXml,"w:wordDocument");
					Element body=factory.getChildByNodeName(root,"w:body");
					NodeList nl3=factory.getChildrenByNodeName(body,"wx:sect");
					boolean copySectionTag=false; 
					for (int i=0;i<nl3.getLength();i++) {
						// Remove the section properties (w:sectPr) of the inserted template
						Element section=(Element)e.getOwnerDocument().importNode(nl3.item(i),true);
						NodeList sPrList=factory.getAllChildrenByNodeName(section,"w:sectPr");
						// w:sectPr elements are removed from the last to the first, so earlier
						// entries of the list stay in place while later ones are taken out.
						for (int idx=sPrList.getLength()-1; idx >= 0;idx--) {
							Element sectPr=(Element)sPrList.item(idx);
							sectPr.getParentNode().removeChild(sectPr);
						}
						if (copySectionTag) {
							e.appendChild(section);
						} else {
							NodeList nl=section.getChildNodes();
							while (nl.getLength()>0) {
								Node n=section.removeChild(nl.item(0));
								e.appendChild(n);
							}
						}
					}
					// and now rename the element
					e.setAttribute("scrittura-rename-element","ns0:subtemplate");
					// The mark set just above makes processElement rename this element to
					// ns0:subtemplate after its new children are walked; the template's timestamp
					// is recorded on it, and enterTemplate opens the scope that postprocessElement
					// closes.
					e.setAttribute("timestamp",""+doc.getTimestamp());
					((WordMLContext.DocGeneration)context).enterTemplate(e.getAttribute("path"),doc);
					// Namespace declarations of the template's root that are missing or empty on
					// this document's root are copied over, so prefixes used by the imported
					// content stay declared; existing declarations are kept.
					NamedNodeMap map=insertXml.getDocumentElement().getAttributes();
					for (int i=0;i<map.getLength();i++) {
						Node node=map.item(i);
						Element head=e.getOwnerDocument().getDocumentElement();
						if (node.getNodeName().startsWith("xmlns") && (
								head.getAttribute(node.getNodeName())==null ||
								head.getAttribute(node.getNodeName()).length()==0)) {
							head.setAttribute(node.getNodeName(),node.getNodeValue());
						}
					}
					// The template's styles and list definitions were not copied with the
					// sections, so they are registered with the context instead; the template must
					// contain w:styles, while w:lists is optional.
					Element ex=factory.getChildByNodeName(insertXml.getDocumentElement(),"w:styles");
					NodeList nl=ex.getChildNodes();
					for (int i=0;i<nl.getLength();i++) {
						Node node=nl.item(i);
						if (node instanceof Element && ((Element)node).getTagName().equals("w:style")) {
							((WordMLContext.DocGeneration)context).addLocalStyle((Element)node,this);
						}
					}
					ex=factory.getChildByNodeName(insertXml.getDocumentElement(),"w:lists");
					if (ex!=null) {
						nl=ex.getChildNodes();
						for (int i=0;i<nl.getLength();i++) {
							Node node=nl.item(i);
							if (node instanceof Element && (((Element)node).getTagName().equals("w:listDef") ||
									((Element)node).getTagName().equals("w:list") ||
									((Element)node).getTagName().equals("w:listPicBullet"))) {
								((WordMLContext.DocGeneration)context).addLocalList(
										(Element)node,this);
							}
						}
					}
				} 
			} else if (name.equals("ns0:loop")) {
				// ns0:loop during generation: "to" is required and "from" defaults to "0"; both
				// are evaluated by the helper and parsed as integers, and every failure is
				// reported in the document with error checking or rethrown without it.
				if (context.action=="docgen") {
					String from="0";
					String iter=e.getAttribute("variable");
					String to;
					try {
						to=String.valueOf(helper.evaluateExpression(e.getAttribute("to"),((WordMLContext.PiGeneration)context).getPi(),this));
						if (e.getAttribute("from")!=null && e.getAttribute("from").length()>0)
							from=String.valueOf(helper.evaluateExpression(e.getAttribute("from"),((WordMLContext.PiGeneration)context).getPi(),this));
					} catch (RuntimeException ex) {
						if (context.action=="docgen" &&
							((WordMLContext.DocGeneration)context).checkForErrors()) {
							getFactory().setError(this,e,"Cannot evaluate expression!",
								(WordMLContext.DocGeneration)context);
							return;
						} else {
							throw ex;
						}
					}
					int iterVal;
					try {
						iterVal=new Integer(from).intValue();
					} catch (RuntimeException exc) {
						if (context.action=="docgen" &&
							((WordMLContext.DocGeneration)context).checkForErrors()) {
							getFactory().setError(this,e,"Cannot evaluate expression!",
								(WordMLContext.DocGeneration)context);
							return;
						} else {
							throw exc;
						}
					}
					int max;
					try {
						max=new Integer(to).intValue();
					} catch (RuntimeException exc) {
						if (context.action=="docgen" &&
							((WordMLContext.DocGeneration)context).checkForErrors()) {
							getFactory().setError(this,e,"\"to\" value must be an integer",
								(WordMLContext.DocGeneration)context);
							return;
						} else {
							throw exc;
						}
					}
					
					// All children of the loop are detached; only the first w:tbl is kept, to be
					// put back if rows are to be built.
					Element table=null;
					// Get <w:tbl> Element
					NodeList nl=e.getChildNodes();
					while (nl.getLength()>0) {
						Node n=nl.item(0);
						if (n instanceof Element && ((Element)n).getTagName().equals("w:tbl") && table==null) {
							table=(Element)n;
						}
						e.removeChild(n);
					}
					// Only build the table if the loop has iterations, unless the header is always displayed
					if (iterVal<=max || null!=System.getProperty("scrittura.wordml.alwaysDisplayLoopHeader")) {
						// The table is built when at least one iteration exists, or always when
						// the system property scrittura.wordml.alwaysDisplayLoopHeader is set; a
						// loop without a nested table fails on appendChild(null) and is reported
						// as an error in the document when error checking is on.
						try {
							e.appendChild(table);
							// Remove all rows and only keep the first, last and one in the middle
						} catch (NullPointerException ex) {
							if (context.action=="docgen" &&
								((WordMLContext.DocGeneration)context).checkForErrors() && table == null ) {
								getFactory().setError( this, e, "Loop tag was used without nested table," +
										" unable to continue processing", (WordMLContext.DocGeneration)context);
								return;
							} else {
								throw ex;
							}
						}
	
						// Row selection: the first w:tr is the header, the second is the repeated
						// row and is removed, and each later row replaces the previous "last",
						// which is removed. Rows A, B, C, D leave header A and footer D, with B as
						// the row to repeat.
						Node current=table.getFirstChild();
						Element first=null;
						Element row=null;
						Element last=null;
						while (current!=null) {
							Node toDelete=null;
							if (current instanceof Element && 
									((Element)current).getTagName().equals("w:tr")) {
								if (first==null) {
									first=(Element)current;
									toDelete=null;
								} else if (row==null) {
									row=(Element)current;
									toDelete=row;
								} else {
									toDelete=last;
									last=(Element)current;
								}
							}
							// The cursor moves on before toDelete is removed, so removing the
							// current row does not end the scan.
							current=current.getNextSibling();
							if (toDelete!=null) table.removeChild(toDelete);
						}
						// Only one row: it is the repeated row
						if (row == null) {
							// With a single row there is no header: that row is taken out and
							// repeated.
							row=(Element)table.removeChild(first);
							first=null;
						}
	
						// And now add all rows
						while (iterVal<=max) {
							// Bounds are inclusive: from 1 to 3 inserts three copies with value 1,
							// 2 and 3 before the footer, or at the end of the table when there is
							// no footer; each copy carries variable and value for the w:tr handler
							// in processWordElement.
							Element r=(Element)row.cloneNode(true);
							r.setAttribute("variable",iter);
							r.setAttribute("value",String.valueOf(iterVal));
							table.insertBefore(r,last);
							iterVal++;
						}
					}
				} else if (context.action=="refresh") {
					// Refresh does not rebuild the rows; it renumbers the rows already in the
					// table and needs only the "from" expression.
					String from="0";
					String iter=e.getAttribute("variable");
					try {
						if (e.getAttribute("from")!=null && e.getAttribute("from").length()>0)
							from=String.valueOf(helper.evaluateExpression(e.getAttribute("from"),((WordMLContext.PiGeneration)context).getPi(),this));
					} catch (RuntimeException ex) {
						if (context.action=="docgen" &&
							((WordMLContext.DocGeneration)context).checkForErrors()) {
							getFactory().setError(this,e,"Cannot evaluate expression!",
								(WordMLContext.DocGeneration)context);
							return;
						} else {
							throw ex;
						}
					}
					int iterVal;
					try {
						// Numbering starts at from-1 because the header row takes the first
						// number: with from 1, header 0, data rows 1, 2, 3 and the footer 4.
						iterVal=new Integer(from).intValue()-1;
					} catch (RuntimeException exc) {
						if (context.action=="docgen" &&
							((WordMLContext.DocGeneration)context).checkForErrors()) {
							getFactory().setError(this,e,"Cannot evaluate expression!",
								(WordMLContext.DocGeneration)context);
							return;
						} else {
							throw exc;
						}
					}
					// The first w:tbl child is taken; a loop with no table left has no rows to
					// number.
					Element table=null;
					// Get <w:tbl> Element
					NodeList nl=e.getChildNodes();
					for (int i=0;i<nl.getLength();i++) {
						Node n=nl.item(i);
						if (n instanceof Element && ((Element)n).getTagName().equals("w:tbl") && table==null) {
							table=(Element)n;
						}
					}
					// Number the rows (a loop without iterations has no table left)
					NodeList nl2=table!=null?table.getChildNodes():nl;
					log.debug("Refresh loop");
					// Every w:tr directly in the table is numbered, so the w:tr handler publishes
					// the variable again as each row is walked.
					for (int i=0;i<nl2.getLength();i++) {
						Node n=nl2.item(i);
						if (n instanceof Element && ((Element)n).getTagName().equals("w:tr") && table!=null) {
							((Element)n).setAttribute("variable",iter);
							((Element)n).setAttribute("value",String.valueOf(iterVal++));
						}
					}
				} else if (context.action=="editgen") {
					((WordMLContext.EditableDocGen)context).encrypt(e);
				} else if (context.action=="upload") {
					((WordMLContext.Upload)context).decrypt(e);
				}
			} else if (name.equals("ns0:if")) {
				if (context.action=="docgen" || context.action=="refresh") {
					// A condition is frozen when the element says evaluate-once or when the
					// document-wide setting from o:EvalIfConditionOnce is on.
					boolean evalOnce="true".equals(e.getAttribute("evaluate-once"));
					// Document-wide evaluate-once setting
					if (context.action=="docgen" && ((WordMLContext.DocGeneration)context).evalOnce) evalOnce=true;
					boolean condition;
					try {
						// The condition is evaluated with the context map, which also holds the
						// last if/else state, and with the generation's pi.
						condition=helper.evaluate(((WordMLContext.Generation)context).map,e.getAttribute("condition"),((WordMLContext.PiGeneration)context).getPi(),this);
					} catch (RuntimeException ex) {
						if (context.action=="docgen" &&
							((WordMLContext.DocGeneration)context).checkForErrors()) {
							((WordMLContext.Generation)context).map.put("scrittura-last-if",Boolean.FALSE);
							((WordMLContext.Generation)context).map.put("scrittura-last-if-eval-once",Boolean.TRUE);
							getFactory().setError(this,e,"Cannot evaluate expression!",
								(WordMLContext.DocGeneration)context);
							return;
						} else {
							throw ex;
						}
					}
					// A frozen result is written back as condition with evaluate-once="true", so
					// later passes reuse it and cleanup can drop a false one.
					if (evalOnce) {
						e.setAttribute("condition",condition?"true":"false");
						e.setAttribute("evaluate-once","true");
					}
					e.setAttribute("scrittura-last-if",condition?"true":"false");
					e.setAttribute("scrittura-last-if-eval-once",evalOnce?"true":"false");
					// A false frozen condition deletes the content for good; a false live
					// condition only hides it, and only when nothing is hidden yet, with
					// wasHidding telling postprocessElement which if must unhide.
					if (!condition && evalOnce) {
						Node child=e.getFirstChild();
						while (child!=null) {
							Node toRemove=child;
							child=child.getNextSibling();
							e.removeChild(toRemove);
						}
					} else if (!condition && !((WordMLContext.Generation)context).isHidden()) {
						((WordMLContext.Generation)context).setHidden(true);
						e.setAttribute("wasHidding","true");
					}
				} else if (context.action=="editgen") {
					((WordMLContext.EditableDocGen)context).encrypt(e);
				} else if (context.action=="upload") {
					((WordMLContext.Upload)context).decrypt(e);
				}
			} else if (name.equals("ns0:else")) {
				if (context.action=="docgen" || context.action=="refresh") {
					// The preceding ns0:if left its result in the map during postprocessing; with
					// no if before it, generation stops with "Else without an if!".
					Boolean condition=(Boolean)((WordMLContext.Generation)context).map.get("scrittura-last-if");
					Boolean evalonce=(Boolean)((WordMLContext.Generation)context).map.get("scrittura-last-if-eval-once");
					if (condition==null) {
						log.error("Else without an if!");
						throw new RuntimeException("Else without an if!");
					}
					// A true frozen if removes the else's content and marks the else for removal;
					// a true live if hides the else content; a false if leaves it shown.
					if (condition.booleanValue() && evalonce.booleanValue()) {
						Node child=e.getFirstChild();
						while (child!=null) {
							Node toRemove=child;
							child=child.getNextSibling();
							e.removeChild(toRemove);
						}
						e.setAttribute("scrittura-remove-all","true");
					} else if (condition.booleanValue() && !((WordMLContext.Generation)context).isHidden()) {
						((WordMLContext.Generation)context).setHidden(true);
						e.setAttribute("wasHidding","true");
					} 
				} 
			} else if (name.equals("ns0:barcode")) {
				if (context.action=="docgen" || context.action=="refresh") {
					try {
						// The barcode is built by the factory from the pi, the value expression
						// and the code attribute.
						factory.setBarcode(((WordMLContext.PiGeneration)context).getPi(),e.getAttribute("value"),e.getAttribute("code"),e,this);
					} catch (RuntimeException ex) {
						if (context.action=="docgen" &&
							((WordMLContext.DocGeneration)context).checkForErrors()) {
							getFactory().setError(this,e,"Cannot evaluate barcode: "+e.getAttribute("value"),
								(WordMLContext.DocGeneration)context);
							return;
						} else {
							throw ex;
						}
					}
				} else if (context.action=="editgen") {
					((WordMLContext.EditableDocGen)context).encrypt(e);
				} else if (context.action=="upload") {
					((WordMLContext.Upload)context).decrypt(e);
				}
			} else if (name.equals("ns0:classtool")) {
				if (context.action=="docgen" || context.action=="refresh") {
					// Generation always runs the class tool; refresh skips tools marked
					// evaluate-once="true".
					if (context.action=="docgen" || e.getAttribute("evaluate-once")==null || !e.getAttribute("evaluate-once").equals("true")) {
						String error=null;
						try {
							// A false result and a thrown exception are handled alike: with error
							// checking the message is put into the document, otherwise it is
							// logged and thrown.
							if (!helper.runClassTool(((WordMLContext.PiGeneration)context).getPi(),e,this)) {
								if (context.action=="docgen" &&
									((WordMLContext.DocGeneration)context).checkForErrors()) {
									error="Classtool didn't execute successfully: "+e.getAttribute("classname");
								} else {
									log.error("Classtool didn't execute successfully: "+e.getAttribute("classname"));
									throw new RuntimeException("Classtool didn't execute successfully: "+e.getAttribute("classname"));
								}
							}
						} catch (Exception ex) {
							if (context.action=="docgen" &&
								((WordMLContext.DocGeneration)context).checkForErrors()) {
								error="Classtool "+e.getAttribute("classname")+": "+ex.getMessage();
							} else {
								log.error(ex.getMessage(),ex);
								throw new RuntimeException(ex.getMessage());
							}
						}
						if (error!=null)
							getFactory().setError(this,e,error,(WordMLContext.DocGeneration)context);
					}
				} else if (context.action=="editgen") {
					((WordMLContext.EditableDocGen)context).encrypt(e);
				} else if (context.action=="upload") {
					((WordMLContext.Upload)context).decrypt(e);
				}
			} else if (name.equals("ns0:expr")) {
				if (context.action=="docgen" || context.action=="refresh") {
					if (context.action=="docgen" || e.getAttribute("evaluate-once")==null || !e.getAttribute("evaluate-once").equals("true")) {
						String error=null;
						try {
							// String.valueOf turns a null result into the text "null".
							String expr=String.valueOf(helper.evaluateExpression(e.getAttribute("expr"),((WordMLContext.PiGeneration)context).getPi(),this));
							NodeList children=e.getChildNodes();
							Node child=null;
							while (children.getLength()>0) {
								// The first w:r is kept with its run properties but without its
								// w:t and w:pict children, and every other child is removed. Bold
								// "old" followed by a second run, with result 42, becomes one bold
								// run with text "42".
								if (children.item(0).getNodeName().equals("w:r") && child==null) {
									child=children.item(0);
									// Remove the text and pictures of the first run
									Node n=child.getFirstChild();
									while (n!=null) {
										Node toRemove=n;
										n=n.getNextSibling();
										if (toRemove.getNodeName().equals("w:t")) {
											child.removeChild(toRemove);
										} else if (toRemove.getNodeName().equals("w:pict")) {
											child.removeChild(toRemove);
										}
									}
								}
								e.removeChild(children.item(0));
							}
							// Without any run a new one is made by createRorPR; otherwise the kept
							// run is put back as the only child before its text is set.
							if (child==null) {
								child=factory.createRorPR(e);
							} else {
								e.appendChild(child);
							}
							factory.setTextToR(expr,child);
						} catch (Exception ex) {
							if (context.action=="docgen" &&
								((WordMLContext.DocGeneration)context).checkForErrors()) {
								error="Expression: "+ex.getMessage();
							} else {
								log.error(ex.getMessage(),ex);
								throw new RuntimeException(ex.getMessage());
							}		    			
						}
						if (error!=null)
							getFactory().setError(this,e,error,(WordMLContext.DocGeneration)context);
					}
				} else if (context.action=="editgen") {
					((WordMLContext.EditableDocGen)context).encrypt(e);
				} else if (context.action=="upload") {
					((WordMLContext.Upload)context).decrypt(e);
				}
			} else if (name.equals("ns0:protected")) {
				if (context.action=="editgen") {
					// Eval expression to see if it should be taken into account...
					String condition=e.getAttribute("condition");
					// Without a condition attribute the zone protects; with one, the helper's
					// result decides.
					boolean protect=true;
					try {
						if (condition!=null && condition.length()>0) {
							protect=helper.evaluate(((WordMLContext.Generation)context).map,e.getAttribute("condition"),
									((WordMLContext.EditableDocGen)context).getPi(),this);
						}
					} catch (RuntimeException ex) {
						if (context.action=="docgen" &&
							((WordMLContext.DocGeneration)context).checkForErrors()) {
							getFactory().setError(this,e,"Cannot evaluate expression!",
								(WordMLContext.DocGeneration)context);
							return;
						} else {
							throw ex;
						}
					}
					// Finish off previous protection zone and start a new one if there is no protection zone yet
					if (!((WordMLContext.EditableDocGen)context).isProtected() && protect) {
						// Entering protection from an open edit range closes that range just
						// before a non-empty zone; postprocessElement ends the protection when the
						// zone's children are done.
						if (e.getFirstChild()!=null)
							e.getParentNode().insertBefore(((WordMLContext.EditableDocGen)context).endPermissionTag(xml),e);
						((WordMLContext.EditableDocGen)context).setProtection(true);
					}
					((WordMLContext.EditableDocGen)context).encrypt(e);
				} else if (context.action=="upload") {
					((WordMLContext.Upload)context).decrypt(e);
				}
			} else if (name.equals("ns0:subtemplate")) {
				if (context.action=="getstructure") {
					((WordMLContext.Structure)context).enterTemplate(e);
				}
			} else {
				// Other ns0 element names are printed to standard error and left untouched.
				System.err.println("UNHANDLED: "+name);
			}
		}
	}
	
	public void doRedline(WordMLDocument doc, Element e, boolean isChanged) {
		// If redline, add the rStyle WordMLChanged
		if (isChanged && doc.hasRedlineStyle()) {
			// Each element child, normally a w:r, gets a w:rPr as its first child if it lacks one,
			// and its w:rStyle is replaced by WordMLChanged placed first in w:rPr; nothing happens
			// unless the value changed and the document defines the WordMLChanged style.
			NodeList children=e.getChildNodes();
			Node child=null;
			for (int i=0;i<children.getLength();i++) {
				if (children.item(i) instanceof Element) {
					child=children.item(i);
					Node rPr=doc.getFactory().getChildByNodeName(child,"w:rPr");
					if (rPr==null) rPr=child.insertBefore(doc.getXml().createElement("w:rPr"),child.getFirstChild());
					Element old=doc.getFactory().getChildByNodeName(rPr,"w:rStyle");
					if (old!=null) rPr.removeChild(old);
					Element style=doc.getXml().createElement("w:rStyle");
					style.setAttribute("w:val","WordMLChanged");
					rPr.insertBefore(style,rPr.getFirstChild());
				}
			}
		}
	}
	
	private void processChanges(Element e, WordMLContext.Upload context) {
		// Read the old value stored by setField
		String oldValue=decodeOldValue(e.getAttribute("oldValue"));
		// oldValue was written by setField at editgen time; when it is missing, getAttribute gives
		// an empty string, so any non-blank new text counts as a change.
		String newValue=factory.getText(e);

		// Remove code value brackets, whatever error appeared
		if (WordMLHelpers.markupValueTagsOnEdit) {
			// The edit brackets that setField added to the value's runs are removed on every
			// upload, whether the value changed or not.
			Vector vRun=factory.findValueRun(e);
			for (int i=0; i<vRun.size(); i++) {
				factory.apply((Element)vRun.elementAt(i),"w:r",new WordMLFactory.Action() {
					public void apply(Element r) {
						// Get w:rPr 
						Element rPr=factory.getChildByNodeName(r,"w:rPr");
						if (rPr!=null) { // Weird when it happens...
							WordMLHelpers.removeValueEditBracket.apply(rPr);
						}
					}
				});
			}
		}
		// Edit the Vector of changes 
		if (!oldValue.equals(newValue)) {
			// Comparison trims both sides: old "Paris" and new " Paris " record no change, while
			// "Paris" and "Lyon" go through helper.processOther, whose error text is stored with
			// the change.
			if (newValue == null) {
				newValue = "";
			}
			// By comparing trimmed values, we ignore additional spaces
			if (!newValue.trim().equals(oldValue.trim())) {
				// The user id used here was read from o:wordedit in the document properties, which
				// come before the body in the walk.
				Object pi=context.getPi();
				String error = helper.processOther(e.getAttribute("name"), newValue, pi, getScritturaUserName());
				context.addChange(e.getAttribute("name"), oldValue, newValue, error);
			}
		}
		// The helper attribute is removed so it does not remain in the uploaded document.
		e.removeAttribute("oldValue");
	}
	
	private boolean hasDiscardedIf(Element e) {
		// True for an ns0:if or ns0:else with a non-empty body attribute, or for an element whose
		// condition is "false", as frozen by evaluate-once conditionals.
		if (((e.getTagName().equals("ns0:if") || e.getTagName().equals("ns0:else")) && 
			(e.getAttribute("body")!=null && String.valueOf(e.getAttribute("body")).length()>0)) ||
			(e.getAttribute("evaluate-once")!=null && "false".equals(e.getAttribute("condition")))) {
			return true;
		} else if (e.getTagName().equals("ns0:value") && !factory.hasText(e)) {
			return true;
		} else if (e.getTagName().equals("ns0:classtool") && !factory.hasText(e)) {
			return true;
		} else {
			// Otherwise the search goes depth-first through the element children and stops at the
			// first match.
			NodeList children=e.getChildNodes();
			for (int i=0;i<children.getLength();i++) {
				Node c=children.item(i);
				if (c instanceof Element && hasDiscardedIf((Element)c))
					return true;
			}
			return false;
		}
	}
	
	/** 
	 * Set the field value as a formfield or as a value (according to the situation). 
	 */
	private void setField(Element e, WordMLContext.EditableDocGen context) {
		// Image values keep their content unchanged and get neither a field nor an oldValue
		// attribute.
		if (e.getAttribute("valuetype")!=null && e.getAttribute("valuetype").equalsIgnoreCase("image")) {
			// we never make that a field
			return;
		}
		// The value's runs are taken before the element is emptied, so they can be appended again
		// after the field start.
		Vector vRun=factory.findValueRun(e);
		String value=factory.getText(e);
		// Add 'oldValue' into xml template for easy undoing
		e.setAttribute("oldValue",encodeOldValue(value));
		// A form field is made only in TYP_FORM documents for names in the WordMLFormVars list,
		// and never when editlock is "true" or inside a protected zone.
		boolean isField=context.getDocType()==WordMLDocument.TYP_FORM && WordMLToJSP.isWordMLEditVar(e.getAttribute("name"),
				(String)context.getMap().get("WordMLFormVars"));
		boolean editlock=(e.getAttribute("editlock")!=null && e.getAttribute("editlock").equals("true"));
		// if editlock is explicitly set to true, editlock dominates any other field definition.
		isField=!editlock && !context.isProtected() && isField;

		// Empty it!
		NodeList children=e.getChildNodes();
		// Children are removed from the last to the first, so the indexes still to be visited stay
		// valid.
		for (int i=children.getLength()-1;i>=0;i--) {
			e.removeChild(children.item(i));
		}
		
		Node child=null;
		// A text form field is written as begin fldChar with fixed form data, a FORMTEXT
		// instruction and a separate fldChar; the value runs follow as the field's result, and the
		// end fldChar is appended at the end.
		if (isField) {
			e.appendChild(child=e.getOwnerDocument().createElement("w:r"));
			child.appendChild(child=xml.createElement("w:fldChar"));
			((Element)child).setAttribute("w:fldCharType","begin");
			((Element)child).appendChild(child=xml.createElement("w:fldData"));
			((Element)child).appendChild(xml.createTextNode("/////wAAAAAUAAUAVABlAHgAdAAxAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"));
			e.appendChild(child=e.getOwnerDocument().createElement("w:r"));
			child.appendChild(child=xml.createElement("w:instrText"));
			((Element)child).appendChild(xml.createTextNode(" FORMTEXT "));
			e.appendChild(child=e.getOwnerDocument().createElement("w:r"));
			child.appendChild(child=xml.createElement("w:fldChar"));
			((Element)child).setAttribute("w:fldCharType","separate");
		} 

		// A blank value is replaced by one space set through setTextToElement, so the element
		// still carries a text run.
		if ((isField && value==null)||value.trim().equals("")) {
			// Empty values get a single space
			value=" ";
			factory.setTextToElement(value,e);
		} else {
			for (int i=0;i<vRun.size();i++) {
				e.appendChild((Element)vRun.elementAt(i));
				// With markupValueTagsOnEdit on, each run's w:rPr is created if missing and
				// receives the edit bracket that processChanges removes on upload.
				if (WordMLHelpers.markupValueTagsOnEdit) {
					Element r=(Element)vRun.elementAt(i);
					factory.apply(r,"w:r",new WordMLFactory.Action() {
						public void apply(Element r) {
							// Get w:rPr 
							Element rPr=factory.getChildByNodeName(r,"w:rPr");
							// Create if needed
							if (rPr==null) {
								rPr=getXml().createElement("w:rPr");
								r.insertBefore(rPr,r.getFirstChild());
							}
							WordMLHelpers.addValueEditBracket.apply(rPr);
						}
					});
				}
			}
		}		
		
		if (isField) {
			e.appendChild(child=e.getOwnerDocument().createElement("w:r"));
			child.appendChild(child=xml.createElement("w:fldChar"));
			((Element)child).setAttribute("w:fldCharType","end");
		}
	}
	
	/**
	 * Set while uploading, from the userid entry of o:wordedit; null before an upload.
	 */
	public String getScritturaUserName() {
		return user;
	}
		
	/**
	 * Set from o:LastAuthor during any non-cleanup pass.
	 */
	public String getRealUserName() {
		return realuser;
	}
	
	public String getScritturaReference() {
		return "Not yet implemented";
	}
	
	
	//
	// Helper functions 
	//
	
	protected String encodeOldValue(String text) {
		// Newlines are replaced by "-scrittura-cr-scrittura-" because XML attribute normalization
		// would turn them into spaces; "a\nb" becomes "a-scrittura-cr-scrittura-b". The marker has
		// no newline, so the search can restart at p.
		int p=0;
		while (p>=0) {
			p=text.indexOf("\n",p);
			if (p>=0) {
				text=text.substring(0,p)+"-scrittura-cr-scrittura-"+text.substring(p+1);
			}
		}
		return text;
	}
	
	protected String decodeOldValue(String text) {
		// Reverses encodeOldValue, turning each marker back into a newline before processChanges
		// compares old and new text.
		int p=0;
		while (p>=0) {
			p=text.indexOf("-scrittura-cr-scrittura-",p);
			if (p>=0) {
				text=text.substring(0,p)+"\n"+text.substring(p+"-scrittura-cr-scrittura-".length());
			}
		}
		return text;
	}
		
	/**
	 * One helper is shared by every instance; generation, refresh, editable copies and upload all
	 * call it.
	 */
	public static void setHelper(WordMLDocumentHelper helper) {
		WordMLDocument.helper=helper;
	}

	public static WordMLDocumentHelper getHelper() {
		return helper;
	}

	/**
	 * Per-document factory, created in the no-argument constructor and bound to this instance.
	 */
	public WordMLFactory getFactory() {
		return factory;
	}
	
	public boolean isTemplate() {
		return isTemplate;
	}


	// REDLINE-handling
	private boolean hasRedlineStyle=false;

	/**
	 * Set when a WordMLChanged style is seen in a pass and never reset; doRedline applies the
	 * style only once this flag is on.
	 */
	public void setRedlineStyle() {
		hasRedlineStyle=true;
	}

	public boolean hasRedlineStyle() {
		return hasRedlineStyle;
	}

	
	// 
	// LOCAL PROPERTIES
	//	
	private static WordMLDocumentHelper helper=null;
	/**
	 * Tree helper created once per instance and kept across setXml and failed generations.
	 */
	private WordMLFactory factory;
	/**
	 * The parsed DOM; generateDocument may replace it with an error document.
	 */
	protected Document xml;
	private String user;
	private String realuser;
	/**
	 * Written to an inserted template's ns0:subtemplate and, for the root, passed to
	 * setScritturaInfo.
	 */
	private long timestamp;
	/**
	 * Template path passed to setScritturaInfo; null when loaded through the single-file
	 * constructor.
	 */
	private String path;
	private boolean isTemplate;
	public long getTimestamp() {
		return timestamp;
	}
	public String getPath() {
		return path;
	}
	/**
	 * Loop variables published by w:tr rows during generateDocument or refresh; null outside those
	 * walks unless setTraversalContext supplied a map.
	 */
	public HashMap getTraversalContext() {
		return traverseContext;
	}
	public void setTraversalContext(HashMap map) {
		traverseContext=map;
	}
	/**
	 * Holds loop variables from w:tr rows, keyed by variable name, as Integer values.
	 */
	private HashMap traverseContext;
}
