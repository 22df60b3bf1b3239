/*
 * Returns the direct peer address of the servlet request; forwarding headers are not read.
 */
package org.pelmeto.fileserver.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 网络工具类
 */
public class NetUtils {

	/**
	 * 请求的来源地址
	 */
	public static String getRemoteAddr(HttpServletRequest request) {
		return request.getRemoteAddr();
	}
}
