/*
 * Holds one image size preset of width, height and name suffix. Each preset class here sets all
 * three fields in its constructor.
 */
package org.pelmeto.fileserver.entity.comperss;

/**
 * 图片压缩向导父实体类。用于指定图片尺寸和后缀
 */
public class CompressEntity {

	public Integer width;
	
	public Integer height;
	
	public String suffix;
}
