/*
 * Uniform reply body: code "200" for success or "500" for failure, a message, an optional file
 * identifier, and optional extra data attached by chaining data(...) onto a factory result.
 */
package org.pelmeto.fileserver.bean;

/**
 * 统一返回信息
 */
public class ResultBean {

	/** 状态码：200-成功，500-失败 */
	private String code;

	/** 提示信息 */
	private String message;

	/** 文件标识 */
	private String filePath;

	/** 附加数据 */
	private Object data;

	/**
	 * The constructor is private, so the code only comes from the three factories, and data starts
	 * as null.
	 */
	private ResultBean(String code, String message, String filePath) {
		this.code = code;
		this.message = message;
		this.filePath = filePath;
	}

	public static ResultBean success(String message) {
		return new ResultBean("200", message, null);
	}

	public static ResultBean success(String message, String filePath) {
		return new ResultBean("200", message, filePath);
	}

	public static ResultBean error(String message) {
		return new ResultBean("500", message, null);
	}

	/**
	 * 设置附加数据，返回自身以便链式调用
	 */
	public ResultBean data(Object data) {
		this.data = data;
		return this;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getFilePath() {
		return filePath;
	}

	public Object getData() {
		return data;
	}
}
