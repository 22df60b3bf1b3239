/*
 * Size preset for banner images: width 750, height 240, suffix "_banner".
 */
package org.pelmeto.fileserver.entity.comperss;

/**
 * 图片压缩向导-横幅实体类。用于指定图片尺寸和后缀
 */
public class Banner extends CompressEntity{

	public Banner() {
		width = 750;
		height = 240;
		suffix = "_banner";
	}
}
