/*
 * Turns a value into Code 128 modules with the ZXing writer, which LinearBarcode then draws.
 */
package com.brarotro.tools.barcode;

import com.google.zxing.oned.Code128Writer;

/**
 * Code 128 barcode images.
 */
public class Barcode128 extends LinearBarcode {

	protected boolean[] encode(String value) {
		return new Code128Writer().encode(value);
	}
}
