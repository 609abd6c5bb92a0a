/*
 * STAND-IN: a small working replacement for the commercial RDataMatrix DataMatrix component, which
 * no registry serves. It has only the members that the project uses: the public fields code,
 * dotPixels, encoding and barColor, the constant E_AUTO, and the two calls that
 * com.brarotro.tools.barcode.BarcodeDataMatrix makes to size and draw the symbol. The encoding is
 * handed on to ZXing's DataMatrix encoder.
 */
package com.j4l.rdatamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.awt.Color;
import java.awt.Graphics;
import java.util.EnumMap;
import java.util.Map;

public class RDataMatrix {

	/** Automatic choice of the encodation (the only one this stand-in offers). */
	public static final int E_AUTO = 0;

	public String code = "";
	public int dotPixels = 1;
	public int encoding = E_AUTO;
	public Color barColor = Color.black;

	/**
	 * Returns the side of the square symbol, in modules.
	 */
	public int getSymbolSize() throws WriterException {
		return encode().getWidth();
	}

	/**
	 * Draws the symbol's dark modules at (0,0), dotPixels pixels each, in barColor.
	 */
	public void paint(Graphics g) throws WriterException {
		BitMatrix matrix = encode();
		g.setColor(barColor);
		for (int y = 0; y < matrix.getHeight(); y++) {
			for (int x = 0; x < matrix.getWidth(); x++) {
				if (matrix.get(x, y)) {
					g.fillRect(x * dotPixels, y * dotPixels, dotPixels, dotPixels);
				}
			}
		}
	}

	private BitMatrix encode() throws WriterException {
		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
		return new DataMatrixWriter().encode(code, BarcodeFormat.DATA_MATRIX, 0, 0, hints);
	}
}
