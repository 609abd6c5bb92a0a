/*
 * Times the loading and refreshing of WordMLDocument. The file named by the first argument is
 * loaded twenty times, with each load timed and printed. Each loaded document is then refreshed
 * with an empty value map, and each refresh is timed too. A stub helper that answers every
 * callback with a fixed value is installed before any document is built.
 */
package com.brarotro.xml;

import java.io.File;
import java.util.HashMap;

import org.w3c.dom.Element;

public class XMLSpeedTest {
	
	public static void main(String [] argv) throws Exception{
		
		WordMLDocument.setHelper(new Helper());
		
		WordMLDocument [] docs = new WordMLDocument[20];
		
		long time; 
		for (int i = 0; i < docs.length; i++){
			time = System.currentTimeMillis();
			// argv[0] is read on every pass, so the same file is parsed twenty times into separate
			// documents.
			load(docs, i, argv[0]);
			System.err.println("load >>>>" + (System.currentTimeMillis() - time));
		}
		
		for (int i = 0; i < docs.length; i++){
			time = System.currentTimeMillis();
			refresh(docs[i]);
			System.err.println("refresh >>>>" + (System.currentTimeMillis() - time));
		}
	}

	public static final void load(WordMLDocument [] docs, int i, String doc) throws Exception{
		docs[i] = new WordMLDocument(new File(doc));
	}

	
	public static final void refresh(WordMLDocument doc){
		// A fresh empty map is used for each refresh, so no values carry over between documents.
		HashMap map = new HashMap();
		doc.refresh(map);
	}
	
	/**
	 * Stub answers: conditions and class tools always succeed, values, variable names and
	 * formatted text are "1", the port is "7001", no template is found, and processOther gives
	 * null.
	 */
	private  static class Helper implements WordMLDocument.WordMLDocumentHelper{

		public boolean evaluate(HashMap treeValues, String why, Object subjRef, WordMLDocument context) {
			return true;
		}

		public Object evaluateExpression(String name, Object objRef, WordMLDocument context) {
			return "1";
		}

		public String getLocalPort() {
			return "7001";
		}

		public WordMLDocument getTemplate(String path) {
			return null;
		}

		public Object getValue(Object key, String objRef, WordMLDocument context) {
			// Delegates with a null tree-value map, which the four-argument form ignores anyway.
			return getValue(null, key, objRef, context);
		}
		
		public Object getValue(HashMap treeValues, Object key, String objRef, WordMLDocument context) {
			return "1";
		}

		public void prepareContext(HashMap treeValues, Object subjRef) {
			
		}

		public boolean runClassTool(Object objRef, Element node, WordMLDocument context) {
			return true;
		}

		public void setNewValue(WordMLDocument localDoc, Element node, String what, WordMLContext.PiGeneration gen) {
		}

		public String processOther(String variableName, String variableValue, Object pi, String userPrincipal) {
			return null;
		}							

		public String findVariableName(String internalName) {
			return "1";
		}

		public String format(Object val, String format) {
			return "1";
		}

		public String setNewValue(WordMLDocument doc, Element node, Object objRef, WordMLContext.PiGeneration gen, String format) {
			return "1";
		}
	}
}
