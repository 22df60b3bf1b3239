package org.pelmeto.fileserver.bean;

import java.io.File;

/**
 * 常量
 */
public class Constants {

	/** 系统临时目录 */
	public static final String TMP_DIR = System.getProperty("java.io.tmpdir");

	/** 文件分隔符 */
	public static final String FILE_SEPARATOR = File.separator;
}
