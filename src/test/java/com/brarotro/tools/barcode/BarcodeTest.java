/*
 * Generates small documents holding ns0:barcode elements through the TestDocs helper, then decodes
 * the embedded pictures with ZXing. This checks the value after ${id} substitution, the picture's
 * style size and the plain text left in the element. The expected sizes come from drawing the same
 * value directly with the barcode classes.
 */
package com.brarotro.tools.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarotro.tools.text.Base64;
import com.brarotro.xml.TestDocs;
import com.brarotro.xml.WordMLDocument;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BarcodeTest {

	/**
	 * Sets the static helper with id mapped to "42", then builds, cleans and generates the
	 * document.
	 */
	private static WordMLDocument generate(String body) {
		TestDocs.MapHelper helper = new TestDocs.MapHelper();
		helper.values.put("id", "42");
		WordMLDocument.setHelper(helper);
		WordMLDocument doc = new WordMLDocument(TestDocs.doc(body), true);
		doc.cleanTemplate();
		doc.generateDocument(null, false, false);
		return doc;
	}

	private static String barcode(String code, String value) {
		// Each element starts with an "old" run, so the tests can see whether its content was
		// replaced.
		return "<w:p><ns0:barcode code=\"" + code + "\" value=\"" + value + "\"><w:r><w:t>old</w:t></w:r></ns0:barcode></w:p>";
	}

	/** Reads the symbol back from the picture, on a white margin, and checks the style's size. */
	private static String read(Element barcode, int width, int height) throws Exception {
		// Takes the first picture inside the barcode element and checks that its shape style
		// matches the expected width and height.
		Element pict = (Element) barcode.getElementsByTagName("w:pict").item(0);
		Element shape = (Element) pict.getElementsByTagName("v:shape").item(0);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(
			Base64.decode(pict.getElementsByTagName("w:binData").item(0).getTextContent())));
		assertEquals("width:" + width + ";height:" + height, shape.getAttribute("style"));
		// Adds 20 white pixels on each side before decoding, whatever margin the picture has of
		// its own.
		BufferedImage framed = new BufferedImage(image.getWidth() + 40, image.getHeight() + 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = framed.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, framed.getWidth(), framed.getHeight());
		g.drawImage(image, 20, 20, null);
		// Reads the whole image in row order as int pixels, the form RGBLuminanceSource takes.
		int[] pixels = framed.getRGB(0, 0, framed.getWidth(), framed.getHeight(), null, 0, framed.getWidth());
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
			new RGBLuminanceSource(framed.getWidth(), framed.getHeight(), pixels)))).getText();
	}

	@Test
	public void generatedDocumentCarriesReadableBarcodes() throws Exception {
		WordMLDocument doc = generate(barcode("128", "AB${id}") + barcode("39", "CODE39") + barcode("datamatrix", "Matrix ${id}"));
		NodeList codes = doc.getXml().getElementsByTagName("ns0:barcode");

		Element code128 = (Element) codes.item(0);
		Barcode128 bar = new Barcode128();
		// A width of 22 gives 2 pixels a module (22 / 11), so getSize is (modules + 20) × 2, which
		// is the width the picture's style should carry.
		bar.writeImageToByteArray("AB42", "png", "", 22, 30);
		assertEquals("AB42", read(code128, bar.getSize(), 30));
		// the plain value follows the picture, for Code 128 only
		assertEquals("AB42", doc.getFactory().getText(code128));

		Element code39 = (Element) codes.item(1);
		Barcode3of9 bar39 = new Barcode3of9();
		bar39.writeImageToByteArray("CODE39", "png", "", 22, 30);
		assertEquals("CODE39", read(code39, bar39.getSize(), 30));
		// For Code 39 no clear text is left in the element.
		assertEquals("", doc.getFactory().getText(code39));

		// the symbol is scaled toward 50 pixels, a whole number of pixels a module
		Element matrix = (Element) codes.item(2);
		BarcodeDataMatrix dm = new BarcodeDataMatrix("Matrix 42", 1);
		dm.writeImageToByteArray("png");
		// Drawn at 1 pixel a module, getSize is the side in modules. For a 14-module symbol, 50 /
		// 14 = 3 pixels a module, giving an expected side of 42.
		int side = dm.getSize() * (50 / dm.getSize());
		assertEquals("Matrix 42", read(matrix, side, side));
	}

	@Test
	public void refreshReplacesThePictureAndTheClearText() throws Exception {
		// After id changes to "B2", refresh runs twice. A single w:pict afterwards shows that the
		// second refresh replaces the picture rather than adding one.
		WordMLDocument doc = generate(barcode("128", "REF-${id}"));
		((TestDocs.MapHelper) WordMLDocument.getHelper()).values.put("id", "B2");
		doc.refresh(null);
		doc.refresh(null);
		Element code = (Element) doc.getXml().getElementsByTagName("ns0:barcode").item(0);
		assertEquals(1, code.getElementsByTagName("w:pict").getLength());
		Barcode128 bar = new Barcode128();
		bar.writeImageToByteArray("REF-B2", "png", "", 22, 30);
		assertEquals("REF-B2", read(code, bar.getSize(), 30));
		assertEquals("REF-B2", doc.getFactory().getText(code));
	}

	@Test
	public void valueThatCannotBeDrawnLeavesElementAsItWas() {
		// Code 39 cannot hold the accented letters, and "test" is not a barcode code; both
		// elements must keep their "old" run and gain no picture.
		WordMLDocument doc = generate(barcode("39", "\u00e9t\u00e9") + barcode("test", "x"));
		NodeList codes = doc.getXml().getElementsByTagName("ns0:barcode");
		for (int i = 0; i < codes.getLength(); i++) {
			Element code = (Element) codes.item(i);
			assertEquals(0, code.getElementsByTagName("w:pict").getLength());
			assertEquals("old", doc.getFactory().getText(code));
		}
	}
}
