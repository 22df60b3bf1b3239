/*
 * Size preset for column images: width 200, height 200, suffix "_column".
 */
package org.pelmeto.fileserver.entity.comperss;

/**
 * 图片压缩向导-栏目。用于指定图片尺寸和后缀
 */
public class Column extends CompressEntity{

	public Column() {
		width = 200;
		height = 200;
		suffix = "_column";
	}
}
