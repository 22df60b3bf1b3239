/*
 * Size preset for info images: width 750, height 500, suffix "_info".
 */
package org.pelmeto.fileserver.entity.comperss;

/**
 * 图片压缩向导-资讯。用于指定图片尺寸和后缀
 */
public class Info extends CompressEntity{

	public Info() {
		width = 750;
		height = 500;
		suffix = "_info";
	}
}
