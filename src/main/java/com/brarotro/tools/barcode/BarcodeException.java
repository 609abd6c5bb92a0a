package com.brarotro.tools.barcode;

/**
 * A value could not be drawn as a barcode.
 */
public class BarcodeException extends Exception {

	public BarcodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
