/*
 * JUnit 3 test that sets an RDataMatrix's pixel size, automatic encoding, bar color and text.
 */
package com.j4l.rdatamatrix.junit;

import com.j4l.rdatamatrix.RDataMatrix;

import java.awt.Color;

import junit.framework.TestCase;

public class RDataMatrixTest extends TestCase{

	/**
	 * JUnit 3 runs the test method whose name matches this string.
	 */
	public RDataMatrixTest(String name) {
		super(name);
	}
	
	public static void main(String[] args) {
	}
    
    
	public void testGenerateBitmap() {
		RDataMatrix dm = new RDataMatrix();
		
		dm.dotPixels = 1;
		dm.encoding = RDataMatrix.E_AUTO;  
		dm.barColor = Color.black;
		dm.code = "Scrittura Test String";
	}
	    
}
