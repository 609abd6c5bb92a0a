/*
 * Defines element, attribute and zip entry names shared by the archive readers and writers as
 * compile-time String constants, which implementing classes such as ArchiveFile and
 * ArchiveXMLHelper use without qualification. The shown readers compare tag names with
 * String.equals, so each value must match the stored XML exactly, including case, and changing a
 * value makes previously written archives unreadable by that reader.
 */
package com.brarotro.xml;

/**
 * Archiving constants used in various archiving files.
 */
public interface ArchivingConstants {
	/**
	 * Camel-case element names whose constant suffix equals the tag value, e.g. TAG_valueStr is
	 * "valueStr", unlike the upper-case constants below.
	 */
	public static final String TAG_variableName = "variableName";
	public static final String TAG_productType = "productType";
	public static final String TAG_variableId = "variableId";
	public static final String TAG_prodinstId = "prodinstId";
	public static final String TAG_value = "value";
	public static final String TAG_valueStr = "valueStr";
	public static final String TAG_lastValue = "lastValue";
	public static final String TAG_lastValueStr = "lastValueStr";
	public static final String TAG_lastGenValue = "lastGenValue";
	public static final String TAG_lastGenValueStr = "lastGenValueStr";
	public static final String TAG_valueStrRaw = "valueStrRaw";
	public static final String TAG_lastValueStrRaw = "lastValueStrRaw";
	public static final String TAG_lastGenValueStrRaw = "lastGenValueStrRaw";
	public static final String TAG_isChanged = "isChanged";
	public static final String TAG_isInDb = "isInDb";
	public static final String TAG_requiresInsertUpdate = "requiresInsertUpdate";
	public static final String TAG_updateClass = "updateClass";

	public static final String TAG_VARIABLE = "variable";
	public static final String TAG_VARIABLES = "variables";
	public static final String TAG_PRODINSTBEAN = "product-instance-bean";
	public static final String TAG_PIID = "piid";
	/**
	 * Child of the ProductInstance.xml root that ArchiveFile.getCommonReferenceID looks up; its
	 * first child must be a text node holding the id, otherwise a placeholder message is returned
	 * or the cast fails.
	 */
	public static final String TAG_CRID = "crid";
	public static final String TAG_VERSION = "version";
	public static final String TAG_VERSIONS = "versions";
	public static final String TAG_PRODDEF = "proddef";
	public static final String TAG_DOCMGRFOLDER = "docmgr-folder";
	public static final String TAG_DOCMGRDOC = "docmgr-doc";
	public static final String TAG_UPDSEQ = "updseq";
	public static final String TAG_UPDUSER = "upduser";
	public static final String TAG_LOCKTIME = "locktime";

	public static final String TAG_LOCKUSER = "lockuser";
	public static final String TAG_THREAD = "thread";

	/**
	 * Type tags used by ArchiveXMLHelper: TAG_NULL marks a null value as an empty element, and the
	 * following ones label the inner element addObject creates so readObject can choose a decoder.
	 */
	public static final String TAG_TEXT = "text";
	public static final String TAG_NULL = "null";
	public static final String TAG_STRING = "string";
	public static final String TAG_INTEGER = "integer";
	public static final String TAG_BOOLEAN = "boolean";
	public static final String TAG_DOUBLE = "double";
	public static final String TAG_BIGDECIMAL = "bigdecimal";
	public static final String TAG_DATE = "date";
	/**
	 * Mixed case unlike the other tags; because matching is exact, an element named "string-array"
	 * would be rejected by readTextArray.
	 */
	public static final String TAG_STRINGARRAY = "String-array";
	
	public static final String TAG_ANNOTATION = "annotation";
	public static final String TAG_ANNOTATIONS = "annotations";
	public static final String TAG_ID = "id";
	public static final String TAG_TIMESTAMP = "timestamp";
	public static final String TAG_ARCHIVETIMESTAMP = "archiveTimestamp";
	public static final String TAG_USERID = "userid";
	
	public static final String TAG_AUDIT = "audit";
	public static final String TAG_AUDITLIST = "audit-list";
	public static final String TAG_USER = "user";
	public static final String TAG_ACTIVITY = "activity";
	public static final String TAG_ACTIONTYPE = "actiontype";
	public static final String TAG_ACTION = "action";

	public static final String TAG_REFTYPE = "reftype";
	public static final String TAG_REFSEQ = "refseq";
	public static final String TAG_REFID = "refid";
	
	public static final String TAG_DOCUMENTS = "documents";
	public static final String TAG_DOCUMENT = "document";

	public static final String TAG_RESOURCETYPE = "resourcetype";
	public static final String TAG_ENTITYTYPE = "entitytype";
	public static final String TAG_PARENTID = "parentid";
	public static final String TAG_NUMVERSION = "numversion";
	public static final String TAG_PUBLISHEDVERSION = "publishedversion";
	public static final String TAG_CREATEDBY = "createdby";
	public static final String TAG_CREATEDON = "createdon";
	public static final String TAG_LASTMODIFIED = "lastmodified";
	public static final String TAG_LOCKEDBY = "lockedby";
	public static final String TAG_LOCKEDON = "lockedon";
	public static final String TAG_INDEX = "index";
	public static final String TAG_FIELDS = "fields";
	
	public static final String TAG_VISIBLE = "visible";
	public static final String TAG_LOGICALPATH = "logicalpath";
	public static final String TAG_PHYSICALPATH = "physicalpath";
	public static final String TAG_URL = "url";
	public static final String TAG_EXTENSION = "extension";
	public static final String TAG_MODIFIEDON = "modifiedby";
	public static final String TAG_MODIFIEDBY = "modifiedon";
	public static final String TAG_MIMETYPE = "mimetype";
	public static final String TAG_SIZE = "size";
	public static final String TAG_FSLOCATION = "fslocation";

	public static final String TAG_FILETEXT = "filetext";
	public static final String TAG_FILETEXTS = "filetexts";
	public static final String TAG_SERIAL = "serial";
	public static final String TAG_DATA = "data";
	
	/**
	 * The only constant here that names an attribute rather than an element.
	 */
	public static final String ATT_NAME ="name";
	
	/**
	 * Zip entry names of the two metadata files: ArchiveFile parses these entries into DOM trees,
	 * lists every other entry as a document, and skips them when getDocument(int) counts entries.
	 */
	public static final String ZIP_PI ="ProductInstance.xml";
	public static final String ZIP_DOCMGR ="DocMgrInfo.xml";
}
