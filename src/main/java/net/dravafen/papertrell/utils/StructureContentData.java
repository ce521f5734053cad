/*
 * Holds the five strings that identify and locate one structured-content record, set once by the
 * constructor in public, mutable fields.
 */
package net.dravafen.papertrell.utils;

import java.io.Serializable;

/**
 * A structured-content record handed to FF01 (extra PapyrusConst.STRUCTURE_CONTENT_EXTRA_SER).
 */
public class StructureContentData implements Serializable {

	/**
	 * A fixed version id keeps serialized copies readable while the field set stays the same.
	 */
	private static final long serialVersionUID = 1L;

	public String dataID;
	public String guId;
	public String caption;
	public String templatePath;
	public String dataSrc;

	public StructureContentData(String dataID, String guId, String caption, String templatePath, String dataSrc) {
		this.dataID = dataID;
		this.guId = guId;
		this.caption = caption;
		this.templatePath = templatePath;
		this.dataSrc = dataSrc;
	}
}
