/*
 * Holds one file part of a multipart upload, with all values set only in the constructor; the
 * part's filename is taken from the file rather than stored separately.
 */
package com.lorsanor.utils;

import java.io.File;

/**
 * A file to upload in a multipart form: the file, its form field name and its content type.
 */
public class FormFile {

	private File file;
	private String field;
	private String contentType;

	public FormFile(File file, String field, String contentType) {
		this.file = file;
		this.field = field;
		this.contentType = contentType;
	}

	public File getFile() {
		return file;
	}

	public String getField() {
		return field;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * The file's own name, sent as the part's filename.
	 */
	public String getFileName() {
		return file.getName();
	}

}
