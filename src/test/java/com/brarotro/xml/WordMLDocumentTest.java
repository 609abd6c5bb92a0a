/*
 * Drives WordMLDocument through its life cycle: parsing and cleanTemplate, generateDocument,
 * refresh, genEditableDoc, uploadDoc, cleanup and getStructure. Before every test a MapHelper with
 * fixed values is registered through the static setHelper, and every name a document resolves goes
 * through it, so tests that add templates or change values do it on that helper. Small builders
 * produce template markup, generated() runs the usual clean-then-generate sequence, and carried()
 * passes the editable-document state through Java serialization, as between making the editable
 * copy and uploading it.
 */
package com.brarotro.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarotro.tools.text.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Each task of the engine, run through WordMLDocument on templates built from TestDocs.doc. */
public class WordMLDocumentTest {

	/**
	 * TemporaryFolder gives each test a fresh directory, removed afterwards, for the template
	 * files of the structure test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestDocs.MapHelper helper;

	/**
	 * A new MapHelper per test keeps values and templates changed by one test from reaching the
	 * next; it is registered before any document is built.
	 */
	@Before
	public void setUp() {
		helper = new TestDocs.MapHelper();
		helper.values.put("client", "Ann");
		helper.values.put("city", "Rome");
		// MapHelper.evaluate passes these strings through Boolean.valueOf, so "false" and "true"
		// decide the vip and member conditions; count is the loop bound used as to="count".
		helper.values.put("vip", "false");
		helper.values.put("member", "true");
		helper.values.put("count", "3");
		helper.values.put("total", "42");
		WordMLDocument.setHelper(helper);
	}

	private static String value(String name, String attributes) {
		// The "?" run is a placeholder: generation replaces the tag's children with the value's
		// text, as MapHelper.setNewValue does, so a filled client reads "Ann".
		return "<ns0:value name=\"" + name + "\"" + attributes + "><w:r><w:t>?</w:t></w:r></ns0:value>";
	}

	private static String value(String name) {
		return value(name, "");
	}

	private static String run(String text) {
		return "<w:r><w:t>" + text + "</w:t></w:r>";
	}

	private static String ifElse(String attributes, String ifText, String elseText) {
		// The ns0:else follows its ns0:if directly as a sibling, each wrapping one paragraph.
		return "<ns0:if" + attributes + ">" + TestDocs.p(ifText) + "</ns0:if><ns0:else>" + TestDocs.p(elseText) + "</ns0:else>";
	}

	private static WordMLDocument generated(String styles, String body) {
		// Parses the template, tidies it with cleanTemplate, then generates with no product
		// instance, errorChecking off and evaluate-once off, the three arguments later tests vary.
		WordMLDocument doc = new WordMLDocument(TestDocs.doc(styles, body), true);
		doc.cleanTemplate();
		doc.generateDocument(null, false, false);
		return doc;
	}

	private static NodeList all(WordMLDocument doc, String tag) {
		return doc.getXml().getElementsByTagName(tag);
	}

	private static Element first(WordMLDocument doc, String tag) {
		return (Element) all(doc, tag).item(0);
	}

	private static String text(WordMLDocument doc, Node e) {
		// The factory's getText concatenates the text under an element; body() applies it to
		// w:body so whole documents compare as one string such as "Rome?".
		return doc.getFactory().getText((Element) e);
	}

	private static String body(WordMLDocument doc) {
		return text(doc, first(doc, "w:body"));
	}

	/** The content that handleFoldedConditions folded into the body attribute. */
	private static String folded(Element e) {
		// The folded content is Base64-encoded markup kept in the body attribute; decoding it
		// gives back XML that can be searched for a w:t.
		return Base64.decodeToString(e.getAttribute("body"));
	}

	/**
	 * Writing and reading back the EditableDocGen means uploadDoc sees only what survives
	 * serialization, not the object genEditableDoc returned.
	 */
	private static WordMLContext.EditableDocGen carried(WordMLContext.EditableDocGen hidden) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(hidden);
		return (WordMLContext.EditableDocGen) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	/** Whether the nearest permission tag before e, among its siblings, opens a zone. */
	private static boolean inPermissionZone(Node e) {
		// Walks back over siblings and lets the nearest permStart or permEnd decide; for
		// permStart, x, permEnd, e the answer is false because permEnd is nearer, and with no such
		// tag it is false as well.
		for (Node n = e.getPreviousSibling(); n != null; n = n.getPreviousSibling()) {
			if (n.getNodeName().equals("w:permStart") || n.getNodeName().equals("w:permEnd")) {
				return n.getNodeName().equals("w:permStart");
			}
		}
		return false;
	}

	@Test
	public void parseSwapsTheTemplatePrefixAndCleanTemplateTidiesIt() throws Exception {
		// The template binds ns0 to another namespace and sc to the template namespace, and wraps
		// a run in a smart tag between two proofing marks.
		String template = TestDocs.doc("<w:p><w:proofErr w:type=\"spellStart\"/><st1:City>" + run("Rome")
			+ "</st1:City><w:proofErr w:type=\"spellEnd\"/></w:p><w:p>" + value("client") + "</w:p>")
			.replace("xmlns:ns0=\"scrittura\"", "xmlns:ns0=\"urn:other\" xmlns:sc=\"scrittura\"")
			.replace("ns0:value", "sc:value");
		WordMLDocument doc = new WordMLDocument(template, true);
		Element root = doc.getXml().getDocumentElement();
		// After parsing, ns0 is bound to the template namespace and sc to the other one, and the
		// value element is found as ns0:value only.
		assertEquals("scrittura", root.getAttribute("xmlns:ns0"));
		assertEquals("urn:other", root.getAttribute("xmlns:sc"));
		assertEquals(1, all(doc, "ns0:value").getLength());
		assertEquals(0, all(doc, "sc:value").getLength());

		doc.cleanTemplate();
		// cleanTemplate unwraps the smart tag, leaving the run directly in its paragraph, and
		// drops the proofing marks and the document protection.
		assertEquals(0, all(doc, "st1:City").getLength());
		assertEquals("w:p", first(doc, "w:r").getParentNode().getNodeName());
		assertEquals("Rome?", body(doc));
		assertEquals(0, all(doc, "w:proofErr").getLength());
		assertEquals(0, all(doc, "w:documentProtection").getLength());
		// It also adds custom document properties with wordedit and scritturadoc entries under the
		// document properties and declares the st1 prefix on the root.
		Element custom = first(doc, "o:CustomDocumentProperties");
		assertEquals("o:DocumentProperties", custom.getParentNode().getNodeName());
		assertEquals(1, custom.getElementsByTagName("o:wordedit").getLength());
		assertEquals(1, custom.getElementsByTagName("o:scritturadoc").getLength());
		assertEquals("urn:schemas-microsoft-com:office:smarttags", root.getAttribute("xmlns:st1"));
		// the bytes are in the UTF-8 that the XML declaration gives, whatever the platform's charset
		assertTrue(new String(new WordMLDocument(TestDocs.doc(TestDocs.p("5 €")), true).getBytes(), "UTF-8").contains("5 €"));

		try {
			// A root without the namespace declarations of the skeleton is refused.
			new WordMLDocument("<w:wordDocument/>", true);
			fail();
		} catch (RuntimeException e) {
			assertEquals("This is not a WordML document!", e.getMessage());
		}
	}

	@Test
	public void generateFillsValuesLoopsConditionsInsertsAndExpressionsOrReportsErrors() {
		// The sub-template has its own style Sub based on Normal and a list definition 0 used by
		// list instance 1, so the checks below can see how styles and lists are renamed when it is
		// inserted.
		String sub = TestDocs.doc("<w:style w:type=\"paragraph\" w:styleId=\"Sub\"><w:name w:val=\"Sub\"/><w:basedOn w:val=\"Normal\"/></w:style>",
			"<w:p><w:pPr><w:pStyle w:val=\"Sub\"/><w:listPr><w:ilvl w:val=\"0\"/><w:ilfo w:val=\"1\"/></w:listPr></w:pPr>" + value("city") + "</w:p>")
			.replace("<w:docPr>", "<w:lists><w:listDef w:listDefId=\"0\"><w:lvl w:ilvl=\"0\"/></w:listDef>"
				+ "<w:list w:ilfo=\"1\"><w:ilst w:val=\"0\"/></w:list></w:lists><w:docPr>");
		helper.templates.put("sub.xml", new WordMLDocument(sub, true));
		// The body holds a value, a plain if/else on vip, an evaluate-once if/else on member, a
		// loop from 1 to count over a two-row table, an insert between two runs and an expression.
		String body = "<w:p>" + run("Dear ") + value("client") + "</w:p>"
			+ ifElse(" condition=\"vip\"", "VIP", "Regular")
			+ ifElse(" condition=\"member\" evaluate-once=\"true\"", "Member", "Guest")
			+ "<ns0:loop variable=\"i\" from=\"1\" to=\"count\"><w:tbl><w:tr><w:tc>" + TestDocs.p("No") + "</w:tc></w:tr>"
			+ "<w:tr><w:tc><w:p>" + value("i") + "</w:p></w:tc></w:tr></w:tbl></ns0:loop>"
			+ "<w:p>" + run("before") + "<ns0:insert path=\"sub.xml\"/>" + run("after") + "</w:p>"
			+ "<w:p><ns0:expr expr=\"total\">" + run("?") + "</ns0:expr></w:p>";
		WordMLDocument doc = generated("", body);

		assertEquals("Ann", text(doc, first(doc, "ns0:value")));
		NodeList rows = all(doc, "w:tr");
		// The header row stays once and the value row appears three times for count 3, giving 4
		// rows; rows 1 to 3 show i as 1, 2, 3 and carry no variable attribute.
		assertEquals(4, rows.getLength());
		for (int i = 1; i <= 3; i++) {
			assertEquals(String.valueOf(i), text(doc, rows.item(i)));
			assertEquals("", ((Element) rows.item(i)).getAttribute("variable"));
		}
		// not evaluate-once: a false if is folded into its body attribute, its else is shown
		Element vip = (Element) all(doc, "ns0:if").item(0);
		assertFalse(vip.hasChildNodes());
		assertTrue(folded(vip).contains("<w:t>VIP</w:t>"));
		assertEquals("Regular", text(doc, all(doc, "ns0:else").item(0)));
		// evaluate-once: a true if keeps its content and its evaluated condition, its else is dropped
		Element member = (Element) all(doc, "ns0:if").item(1);
		assertEquals("true", member.getAttribute("condition"));
		assertEquals("Member", text(doc, member));
		assertEquals(1, all(doc, "ns0:else").getLength());
		// the insert is moved out of its paragraph and replaced by the sub-template's section
		assertEquals(0, all(doc, "ns0:insert").getLength());
		Element subtemplate = first(doc, "ns0:subtemplate");
		assertEquals("sub.xml", subtemplate.getAttribute("path"));
		assertEquals("Rome", text(doc, subtemplate));
		assertEquals("before", text(doc, subtemplate.getPreviousSibling()));
		assertEquals("after", text(doc, subtemplate.getNextSibling()));
		assertEquals(0, subtemplate.getElementsByTagName("w:sectPr").getLength());
		// Styles brought in by the first sub-template get the st_1_ prefix in the paragraph's
		// pStyle, in the style's id and in its basedOn reference alike.
		assertEquals("st_1_Sub", first(doc, "w:pStyle").getAttribute("w:val"));
		Element style = (Element) all(doc, "w:style").item(2);
		assertEquals("st_1_Sub", style.getAttribute("w:styleId"));
		assertEquals("st_1_Normal", ((Element) style.getElementsByTagName("w:basedOn").item(0)).getAttribute("w:val"));
		// List numbers are shifted by 1000: definition 0 becomes 1000 and list instance 1 becomes
		// 1001, both in the definitions and in the inserted paragraph.
		assertEquals("1001", ((Element) subtemplate.getElementsByTagName("w:ilfo").item(0)).getAttribute("w:val"));
		assertEquals("1000", first(doc, "w:listDef").getAttribute("w:listDefId"));
		assertEquals("1001", first(doc, "w:list").getAttribute("w:ilfo"));
		assertEquals("1000", first(doc, "w:ilst").getAttribute("w:val"));
		assertEquals("42", text(doc, first(doc, "ns0:expr")));
		// Generation fills the scritturadoc property; with these arguments its text begins
		// null|0|.
		assertTrue(first(doc, "o:scritturadoc").getTextContent().startsWith("null|0|"));

		// evaluate-once for the whole document: the false if is emptied instead of folded
		doc = new WordMLDocument(TestDocs.doc(ifElse(" condition=\"vip\"", "VIP", "Regular")), true);
		doc.cleanTemplate();
		doc.generateDocument(null, false, true);
		assertEquals("false", first(doc, "ns0:if").getAttribute("condition"));
		// The false if keeps neither children nor a folded body, and its condition attribute now
		// holds the result false.
		assertEquals("", first(doc, "ns0:if").getAttribute("body"));
		assertEquals("Regular", body(doc));

		// errors: thrown, or with errorChecking an ERROR link at each and the report at the top
		String failing = TestDocs.p("top") + "<ns0:insert path=\"missing.xml\"/><w:p><ns0:expr expr=\"nope\">" + run("?") + "</ns0:expr></w:p>";
		try {
			// Without errorChecking the first failure, the missing template, stops generation with
			// a RuntimeException whose message puts "Invalid file:" before the helper's message.
			generated("", failing);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Invalid file:No template missing.xml", e.getMessage());
		}
		doc = new WordMLDocument(TestDocs.doc(failing), true);
		doc.cleanTemplate();
		doc.generateDocument(null, true, false);
		// With errorChecking each failing tag gets a bookmark numbered in document order, error0
		// then error1, and ERROR as its text instead of stopping.
		assertEquals("error0", ((Element) first(doc, "ns0:insert").getFirstChild()).getAttribute("w:bookmark"));
		assertEquals("ERROR", text(doc, first(doc, "ns0:insert")));
		assertEquals("error1", ((Element) first(doc, "ns0:expr").getFirstChild()).getAttribute("w:bookmark"));
		assertEquals("ERROR", text(doc, first(doc, "ns0:expr")));
		// The report goes at the start of the section: a bold ERROR FOUND! heading, one paragraph
		// per error, then the original content; "top" sits at index 4, so one more paragraph lies
		// between the error lines and it.
		NodeList paragraphs = first(doc, "wx:sect").getChildNodes();
		assertEquals("ERROR FOUND!", text(doc, paragraphs.item(0)));
		assertEquals("w:b", ((Element) paragraphs.item(0)).getElementsByTagName("w:rPr").item(0).getFirstChild().getNodeName());
		String report = text(doc, paragraphs.item(1)) + "|" + text(doc, paragraphs.item(2));
		assertTrue(report, report.contains("Cannot find template:missing.xml"));
		assertTrue(report, report.contains("Expression: No value nope"));
		assertEquals("top", text(doc, paragraphs.item(4)));
	}

	@Test
	public void refreshRestoresAFoldedConditionAndEvaluatesItAgain() {
		// A plain if on vip, an evaluate-once if on member and a loop from 1 to 0 that yields no
		// rows, so the body text is just the shown branches.
		WordMLDocument doc = generated("", ifElse(" condition=\"vip\"", "VIP", "Regular")
			+ ifElse(" condition=\"member\" evaluate-once=\"true\"", "Member", "Guest")
			+ "<ns0:loop variable=\"i\" from=\"1\" to=\"0\"><w:tbl><w:tr><w:tc>" + TestDocs.p("Row") + "</w:tc></w:tr></w:tbl></ns0:loop>");
		assertEquals("RegularMember", body(doc));

		// refresh evaluates again with the new value: the folded if is unfolded and shown with its
		// body attribute cleared, and its else is folded instead.
		helper.values.put("vip", "true");
		doc.refresh(null);
		assertEquals("VIPMember", body(doc));
		Element vip = first(doc, "ns0:if");
		assertEquals("", vip.getAttribute("body"));
		assertEquals("w:p", vip.getFirstChild().getNodeName());
		assertTrue(folded(first(doc, "ns0:else")).contains("<w:t>Regular</w:t>"));

		// Switching back folds the if again and restores the else's paragraph; both if elements
		// remain and the evaluate-once one keeps Member throughout.
		helper.values.put("vip", "false");
		doc.refresh(null);
		assertEquals("RegularMember", body(doc));
		assertEquals(2, all(doc, "ns0:if").getLength());
		assertEquals("w:p", first(doc, "ns0:else").getFirstChild().getNodeName());

		helper.values.remove("vip");
		// A name the helper cannot resolve makes refresh fail with the same Invalid file: prefix.
		try {
			doc.refresh(null);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Invalid file:No value vip", e.getMessage());
		}
	}

	@Test
	public void editableCopyHasFormFieldsOrPermissionZonesAndHidesTheTagAttributes() {
		// client is open to editing, city carries editlock, a protected element sits between free
		// runs, and an if follows.
		String body = "<w:p>" + run("Dear ") + value("client") + run(" of ") + value("city", " editlock=\"true\"") + "</w:p>"
			+ "<w:p>" + run("Free ") + "<ns0:protected>" + run("fixed") + "</ns0:protected>" + run(" text") + "</w:p>"
			+ "<ns0:if condition=\"vip\">" + TestDocs.p("VIP") + "</ns0:if>";
		// WordMetaData is written into the wordedit property; WordMLFormVars names the values
		// meant to become form fields.
		HashMap hidden = new HashMap();
		hidden.put("WordMetaData", "userid=bob|role=editor");
		hidden.put("WordMLFormVars", "client");

		WordMLDocument form = generated("", body);
		// TYP_FORM keeps forms protection; client gets a FORMTEXT field and keeps its text, while
		// city gets no field at all.
		WordMLContext.EditableDocGen formData = form.genEditableDoc(WordMLDocument.TYP_FORM, hidden, null);
		assertEquals("forms", first(form, "w:documentProtection").getAttribute("w:edit"));
		Element client = (Element) all(form, "ns0:value").item(0);
		Element city = (Element) all(form, "ns0:value").item(1);
		assertEquals(" FORMTEXT ", client.getElementsByTagName("w:instrText").item(0).getTextContent());
		assertEquals("Ann", text(form, client));
		assertEquals(0, city.getElementsByTagName("w:fldChar").getLength());
		// uniqID numbers the tags in document order across values, protected and if elements: 0,
		// 1, 2, 3; the if's folded body attribute is removed from the editable copy.
		assertEquals("0", client.getAttribute("uniqID"));
		assertEquals("1", city.getAttribute("uniqID"));
		assertFalse(client.hasAttribute("oldValue"));
		assertEquals("2", first(form, "ns0:protected").getAttribute("uniqID"));
		assertEquals("3", first(form, "ns0:if").getAttribute("uniqID"));
		assertFalse(first(form, "ns0:if").hasAttribute("body"));
		assertEquals("userid=bob|role=editor", first(form, "o:wordedit").getTextContent());
		// getText gives the visible text with each paragraph ended by the <scr-p-scr> marker.
		assertEquals("Dear Ann of Rome<scr-p-scr>Free fixed text<scr-p-scr>", formData.getText());

		WordMLDocument free = generated("", body);
		// TYP_FREEEDIT makes the document read-only and opens permission zones around editable
		// text instead of form fields.
		free.genEditableDoc(WordMLDocument.TYP_FREEEDIT, hidden, null);
		assertEquals("read-only", first(free, "w:documentProtection").getAttribute("w:edit"));
		client = (Element) all(free, "ns0:value").item(0);
		city = (Element) all(free, "ns0:value").item(1);
		Element fixed = first(free, "ns0:protected");
		// client lies inside a zone and the locked city outside; two siblings before and after the
		// protected element are the free runs, each in a zone, the protected element is not, and
		// the paragraph closes with a permEnd.
		assertTrue(inPermissionZone(client));
		assertFalse(inPermissionZone(city));
		assertTrue(inPermissionZone(fixed.getPreviousSibling().getPreviousSibling()));
		assertFalse(inPermissionZone(fixed));
		assertTrue(inPermissionZone(fixed.getNextSibling().getNextSibling()));
		assertEquals("w:permEnd", fixed.getParentNode().getLastChild().getNodeName());
		assertEquals(0, client.getElementsByTagName("w:fldChar").getLength());

		// The protected element's condition is evaluated when the editable copy is made, so an
		// unknown name fails there.
		WordMLDocument failing = generated("", "<ns0:protected condition=\"nope\">" + TestDocs.p("x") + "</ns0:protected>");
		try {
			failing.genEditableDoc(WordMLDocument.TYP_FREEEDIT, hidden, null);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Invalid file:No value nope", e.getMessage());
		}
	}

	@Test
	public void uploadReportsEditedValuesAndTextAndRejectsTamperedTags() throws Exception {
		WordMLDocument doc = generated("", "<w:p>" + run("Dear ") + value("client") + "</w:p>" + TestDocs.p("Free text"));
		HashMap hidden = new HashMap();
		hidden.put("WordMetaData", "userid=bob|role=editor");
		// The returned data is what uploadDoc later compares against, and it is passed only
		// through carried().
		WordMLContext.EditableDocGen data = doc.genEditableDoc(WordMLDocument.TYP_FREEEDIT, hidden, null);
		String editable = doc.toString();

		// Edits one value and the free text in the saved XML, as a user editing the file would.
		WordMLDocument edited = new WordMLDocument(editable.replace(">Ann<", ">Anna<").replace(">Free text<", ">Free new text<"), true);
		WordMLContext.Upload upload = edited.uploadDoc(carried(data), null, false);
		// The user name comes from the userid entry of WordMetaData, the real user from the
		// LastAuthor property of the skeleton.
		assertEquals("bob", edited.getScritturaUserName());
		assertEquals("tester", edited.getRealUserName());
		// Each changed value maps to an array of old value, new value and null; only client
		// changed, so there is one entry.
		assertArrayEquals(new String[] { "Ann", "Anna", null }, (String[]) upload.getChanges().get("client"));
		assertEquals(1, upload.getChanges().size());
		// getWordChanges separates lines with \r, and the HTML version marks the inserted word
		// with INS.
		assertEquals("Changes found in the document:\rVar client changed from \"Ann\" to \"Anna\""
			+ "\rTextual parts of the document were changed.\rSee upload confirmation screen in Scrittura for details",
			upload.getWordChanges());
		String html = upload.getHtmlChanges();
		assertTrue(html, html.contains("<tr><td>Var client</td><td>Ann</td><td>Anna</td></tr>"));
		assertTrue(html, html.contains("<B>Changes in the textual parts of the document.</B>"));
		assertTrue(html, html.contains("<td>Free<INS> new</INS> text</td>"));
		// Upload strips the editing scaffolding: permission tags, document protection and the
		// uniqID and oldValue attributes.
		assertEquals(0, all(edited, "w:permStart").getLength() + all(edited, "w:permEnd").getLength()
			+ all(edited, "w:documentProtection").getLength());
		assertFalse(first(edited, "ns0:value").hasAttribute("uniqID"));
		assertFalse(first(edited, "ns0:value").hasAttribute("oldValue"));

		// An unchanged copy yields the fixed no-change messages in both forms.
		upload = new WordMLDocument(editable, true).uploadDoc(carried(data), null, false);
		assertEquals("Document was not changed", upload.getWordChanges());
		assertEquals("<B>The document wasn't changed.</B>", upload.getHtmlChanges());

		// Renaming the value to city, or emptying name and moving it into reference, differs from
		// the carried data and is refused.
		String tampered = editable.replace(">Ann<", ">Anna<").replace("name=\"client\"", "name=\"city\"");
		// a renamed value, and one whose name moved to another checked attribute
		for (String t : new String[] { tampered, editable.replace("name=\"client\"", "name=\"\" reference=\"client\"") }) {
			try {
				new WordMLDocument(t, true).uploadDoc(carried(data), null, false);
				fail();
			} catch (RuntimeException e) {
				assertEquals("Invalid file:The tag has been tampered with!", e.getMessage());
			}
		}
		// With the last argument true the check is skipped and the change is reported under the
		// new name city.
		upload = new WordMLDocument(tampered, true).uploadDoc(carried(data), null, true);
		assertArrayEquals(new String[] { "Ann", "Anna", null }, (String[]) upload.getChanges().get("city"));
	}

	@Test
	public void valueEditBracketIsAddedForEditingAndRemovedOnUpload() throws Exception {
		// markupValueTagsOnEdit is static, so it is reset in finally to leave later tests
		// unaffected even if an assertion fails.
		WordMLHelpers.markupValueTagsOnEdit = true;
		try {
			WordMLDocument doc = generated("", "<w:p>" + run("Dear ") + value("client") + "</w:p>");
			WordMLContext.EditableDocGen data = doc.genEditableDoc(WordMLDocument.TYP_FREEEDIT, new HashMap(), null);
			// With the flag on, the value's run properties get a w:bdr border while editing.
			Element bracket = (Element) first(doc, "ns0:value").getElementsByTagName("w:bdr").item(0);
			assertEquals("w:rPr", bracket.getParentNode().getNodeName());

			// Adding bold inside the run properties stands for a user's format change; upload must
			// drop the border but keep the bold.
			WordMLDocument edited = new WordMLDocument(doc.toString().replace("<w:rPr>", "<w:rPr><w:b/>"), true);
			edited.uploadDoc(carried(data), null, false);
			Element rPr = (Element) first(edited, "ns0:value").getElementsByTagName("w:rPr").item(0);
			assertEquals(0, rPr.getElementsByTagName("w:bdr").getLength());
			assertEquals(1, rPr.getElementsByTagName("w:b").getLength());
		} finally {
			WordMLHelpers.markupValueTagsOnEdit = false;
		}
	}

	@Test
	public void cleanupUnwrapsTemplateElementsAndMarksChangedValues() {
		// The template declares the WordMLChanged character style that cleanup uses to mark
		// changed values.
		String changedStyle = "<w:style w:type=\"character\" w:styleId=\"WordMLChanged\"><w:name w:val=\"WordMLChanged\"/></w:style>";
		String body = "<w:p>" + value("client") + value("city") + "</w:p>" + ifElse(" condition=\"vip\"", "VIP", "Regular")
			+ "<w:p><ns0:expr expr=\"total\">" + run("?") + "</ns0:expr></w:p>";
		WordMLContext.Cleanup.CheckChanges clientChanged = new WordMLContext.Cleanup.CheckChanges() {
			public boolean isChanged(String name) {
				return name.equals("client");
			}
		};
		WordMLDocument doc = generated(changedStyle, body);
		// cleanup removes every template element listed below while keeping their text; with the
		// second argument true the changed client gets WordMLChanged in a new rPr, city's run gets
		// none, and protection becomes read-only.
		doc.cleanup(false, true, 1, clientChanged);
		for (String tag : new String[] { "ns0:value", "ns0:if", "ns0:else", "ns0:expr", "o:scritturadoc" }) {
			assertEquals(tag, 0, all(doc, tag).getLength());
		}
		assertEquals("AnnRomeRegular42", body(doc));
		Element client = first(doc, "w:r");
		assertEquals("w:rPr", client.getFirstChild().getNodeName());
		assertEquals("WordMLChanged", ((Element) client.getElementsByTagName("w:rStyle").item(0)).getAttribute("w:val"));
		assertNull(((Element) all(doc, "w:r").item(1)).getElementsByTagName("w:rPr").item(0));
		assertEquals("read-only", first(doc, "w:documentProtection").getAttribute("w:edit"));

		doc = generated("", body);
		// With the second argument false no change mark is set even for client and no protection
		// element is added.
		doc.cleanup(false, false, 1, clientChanged);
		assertEquals(0, all(doc, "w:rStyle").getLength());
		assertEquals(0, all(doc, "w:documentProtection").getLength());
	}

	@Test
	public void cleanupMarksAnEditedValueInsideTheRunsOwnProperties() throws Exception {
		String changedStyle = "<w:style w:type=\"character\" w:styleId=\"WordMLChanged\"><w:name w:val=\"WordMLChanged\"/></w:style>";
		WordMLDocument doc = generated(changedStyle, "<w:p>" + value("client") + "</w:p>");
		WordMLContext.EditableDocGen data = doc.genEditableDoc(WordMLDocument.TYP_FREEEDIT, new HashMap(), null);
		// The edit gives the value's run its own rPr with bold, so cleanup has to put the rStyle
		// into that rPr instead of adding a second one.
		WordMLDocument edited = new WordMLDocument(doc.toString().replace("<w:t>Ann</w:t>", "<w:rPr><w:b/></w:rPr><w:t>Anna</w:t>"), true);
		final WordMLContext.Upload upload = edited.uploadDoc(carried(data), null, false);
		// The change check uses the upload's result, so only values changed on upload are marked.
		edited.cleanup(true, true, 1, new WordMLContext.Cleanup.CheckChanges() {
			public boolean isChanged(String name) {
				return upload.getChanges().containsKey(name);
			}
		});
		Element client = first(edited, "w:r");
		assertEquals("Anna", text(edited, client));
		assertEquals(1, client.getElementsByTagName("w:rPr").getLength());
		Element rPr = (Element) client.getElementsByTagName("w:rPr").item(0);
		assertEquals("WordMLChanged", ((Element) rPr.getElementsByTagName("w:rStyle").item(0)).getAttribute("w:val"));
		assertEquals(1, rPr.getElementsByTagName("w:b").getLength());
	}

	@Test
	public void structureReportsTheGenerationAndTheInsertedSubTemplates() throws Exception {
		// The templates are written to files so the File constructors can record a path and
		// timestamp for the structure report.
		File main = folder.newFile("main.xml");
		Files.write(main.toPath(), TestDocs.doc(TestDocs.p("Main") + "<ns0:insert path=\"terms.xml\"/>").getBytes("UTF-8"));
		File terms = folder.newFile("terms.xml");
		Files.write(terms.toPath(), TestDocs.doc(TestDocs.p("Terms")).getBytes("UTF-8"));
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
		// terms.xml is registered under the short path the insert uses; the last argument is the
		// template timestamp in milliseconds that the report prints.
		helper.templates.put("terms.xml", new WordMLDocument("terms.xml", terms, true, df.parse("05/18/33 15:33:20").getTime()));
		WordMLDocument doc = new WordMLDocument(main.getPath(), main, true, df.parse("09/09/01 13:46:40").getTime());
		doc.cleanTemplate();
		// Rounded down to whole seconds because the report's time format has none smaller; the
		// printed generation time must not be earlier.
		long before = System.currentTimeMillis() / 1000 * 1000;
		doc.generateDocument(null, false, false);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.getStructure(out);
		String html = out.toString();
		// 21 is the length of "Generation time:</B> ", so the substring is just the formatted time
		// up to the next item.
		String generated = html.substring(html.indexOf("Generation time:</B> ") + 21, html.indexOf("<LI><B>Template path"));
		assertTrue(generated, df.parse(generated).getTime() >= before);
		assertTrue(html, html.startsWith("<HTML><BODY><CENTER><H1>Document Structure</H1></CENTER><UL>"));
		assertTrue(html, html.contains("<LI><B>Template path:</B> " + main.getPath()
			+ "<LI><B>Template timestamp:</B> 09/09/01 13:46:40</UL>"));
		// The subtemplate entry shows its name without .xml as a heading, then its path and
		// timestamp.
		assertTrue(html, html.contains("<H3>Subtemplates:</H3><OL><LI> <B><U><FONT SIZE=\"+1\">terms</FONT></U></B><UL>"
			+ "<LI><B>Template path:</B> terms.xml<LI><B>Template timestamp:</B> 05/18/33 15:33:20</UL></OL>"));
		assertTrue(html, html.endsWith("</BODY></HTML>"));

		try {
			// Asking for the structure of a document never generated fails with an Invalid file:
			// message.
			new WordMLDocument(TestDocs.doc(TestDocs.p("never generated")), true).getStructure(new ByteArrayOutputStream());
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid file:"));
		}
	}
}
