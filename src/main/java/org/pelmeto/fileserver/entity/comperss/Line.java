/*
 * Size preset for line images: width 160, height 160, suffix "_line".
 */
package org.pelmeto.fileserver.entity.comperss;

/**
 * 图片压缩向导-商品。用于指定图片尺寸和后缀
 */
public class Line extends CompressEntity{

	public Line() {
		width = 160;
		height = 160;
		suffix = "_line";
	}
}
