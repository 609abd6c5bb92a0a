package com.brarotro.tools.barcode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Draws a one-dimensional barcode: width is the width in pixels of one symbol character of 11
 * modules, height the height of the image; the symbol has a quiet zone of 10 modules each side.
 */
abstract class LinearBarcode {

	private static final int QUIET_ZONE = 10;

	private int size;

	/** Returns the dark and light modules of the value, without quiet zones. */
	protected abstract boolean[] encode(String value);

	public byte[] writeImageToByteArray(String value, String format, String location, int width, int height) throws BarcodeException {
		try {
			boolean[] modules = encode(value);
			int module = Math.max(1, width / 11);
			size = (modules.length + 2 * QUIET_ZONE) * module;
			BufferedImage image = new BufferedImage(size, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, size, height);
			g.setColor(Color.black);
			for (int i = 0; i < modules.length; i++) {
				if (modules[i]) {
					g.fillRect((QUIET_ZONE + i) * module, 0, module, height);
				}
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, format, out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new BarcodeException("Cannot draw barcode for '" + value + "': " + e.getMessage(), e);
		}
	}

	/** Returns the width in pixels of the image last drawn. */
	public int getSize() {
		return size;
	}
}
