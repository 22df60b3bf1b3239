/*
 * Gives controller subclasses a helper that returns a fresh Hutool ObjectId string.
 */
package org.pelmeto.fileserver.controller;

import cn.hutool.core.util.IdUtil;

/**
 * 基础controller
 *
 */
public class BaseController {

	/**
	 * 生成一个新ID
	 */
	protected String id() {
		return IdUtil.objectId();
	}
}
