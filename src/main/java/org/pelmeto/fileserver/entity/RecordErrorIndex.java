/*
 * Request record plus exception text; a refused a.exe upload is found here by originalFileName.
 */
package org.pelmeto.fileserver.entity;

/**
 * 请求错误记录，存于record_error_info
 */
public class RecordErrorIndex extends RecordIndex {

	/** 异常信息 */
	private String exception;

	public String getException() {
		return exception;
	}

	public void setException(String exception) {
		this.exception = exception;
	}
}
