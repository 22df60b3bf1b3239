/*
 * Fixed once at class load: true when the os.name property contains "linux" in any letter case.
 */
package org.pelmeto.fileserver.util;

/**
 * 判断当前操作系统是否为linux
 */
public class IsLinuxUtils {

	public static final boolean isLinux = System.getProperty("os.name").toLowerCase().contains("linux");
}
