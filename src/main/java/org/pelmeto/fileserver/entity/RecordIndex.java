/*
 * One request log entry for the record_info collection. It says which file was involved
 * (identifier and original name) and how the request came in (address, agent, method, parameters,
 * URI and time), all kept as strings. DocumentTest finds such an entry by identifier after a
 * successful upload, and RecordErrorIndex extends it for failed requests.
 */
package org.pelmeto.fileserver.entity;

/**
 * 请求记录，存于record_info
 */
public class RecordIndex {

	/** 主键 */
	private String id;

	/** 文件标识 */
	private String identifier;

	/** 原始文件名 */
	private String originalFileName;

	/** 请求地址 */
	private String requestAddr;

	/** 请求客户端 */
	private String requestAgent;

	/** 请求方法 */
	private String requestMethod;

	/** 请求参数 */
	private String requestParams;

	/** 请求路径 */
	private String requestUri;

	/** 请求时间 */
	private String requestTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public String getRequestAddr() {
		return requestAddr;
	}

	public void setRequestAddr(String requestAddr) {
		this.requestAddr = requestAddr;
	}

	public String getRequestAgent() {
		return requestAgent;
	}

	public void setRequestAgent(String requestAgent) {
		this.requestAgent = requestAgent;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public String getRequestParams() {
		return requestParams;
	}

	public void setRequestParams(String requestParams) {
		this.requestParams = requestParams;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	/**
	 * The time is kept as a string, so any ordering by it is string ordering.
	 */
	public String getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
	}
}
