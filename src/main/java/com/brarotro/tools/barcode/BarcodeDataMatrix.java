/*
 * Draws a DataMatrix symbol as a square image. The constructor configures RDataMatrix with the
 * value, pixels per module, automatic encoding and black bars. writeImageToByteArray then asks for
 * the symbol size, paints onto a white square of that many modules times dotPixels, and encodes
 * the image in the given ImageIO format.
 */
package com.brarotro.tools.barcode;

import com.j4l.rdatamatrix.RDataMatrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * DataMatrix barcode images, drawn through RDataMatrix with dotSize pixels a module.
 */
public class BarcodeDataMatrix {

	private RDataMatrix dm = new RDataMatrix();
	private int size;

	public BarcodeDataMatrix(String value, int dotSize) {
		dm.code = value;
		dm.dotPixels = dotSize;
		dm.encoding = RDataMatrix.E_AUTO;
		dm.barColor = Color.black;
	}

	public byte[] writeImageToByteArray(String format) throws BarcodeException {
		try {
			// Kept so that getSize reports the last drawn symbol; it stays 0 until the first draw.
			// A 14-module symbol drawn at 3 pixels a module gives a 42-pixel side.
			size = dm.getSymbolSize();
			int side = size * dm.dotPixels;
			BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, side, side);
			dm.paint(g);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, format, out);
			return out.toByteArray();
		} catch (Exception e) {
			// Any failure while sizing, painting or writing is wrapped together with the value.
			throw new BarcodeException("Cannot draw DataMatrix for '" + dm.code + "': " + e.getMessage(), e);
		}
	}

	/** Returns the side of the symbol last drawn, in modules. */
	public int getSize() {
		return size;
	}
}
