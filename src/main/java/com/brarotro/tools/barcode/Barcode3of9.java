/*
 * Turns a value into Code 39 modules with the ZXing writer, which LinearBarcode then draws.
 */
package com.brarotro.tools.barcode;

import com.google.zxing.oned.Code39Writer;

/**
 * Code 39 barcode images.
 */
public class Barcode3of9 extends LinearBarcode {

	protected boolean[] encode(String value) {
		return new Code39Writer().encode(value);
	}
}
