/*
 * Two static image helpers built on java.awt and ImageIO. One stamps centred, half-transparent
 * grey text onto an image in place. The other detects an image format from a file's bytes rather
 * than its name.
 */
package org.pelmeto.fileserver.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * 图片工具类
 */
public class ImageUtils {

	/**
	 * 在图片中央写上半透明的水印文字
	 *
	 * @param image 原图，直接在其上绘制
	 * @param text 水印文字
	 * @return 加上水印的图片
	 */
	public static BufferedImage addWatermark(BufferedImage image, String text) {
		Graphics2D g = image.createGraphics();
		// The font size is one twelfth of the width, with a floor of 12: a 600 px wide page gets
		// 50 pt, and a 100 px image gets 12 instead of 8.
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, image.getWidth() / 12)));
		g.setColor(Color.GRAY);
		// SRC_ATOP at 0.5 alpha paints only where the image already has pixels, so on an opaque
		// page the grey is blended half and half with what lies beneath.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.5f));
		int x = (image.getWidth() - g.getFontMetrics().stringWidth(text)) / 2;
		// x is clamped to 0 when the text is wider than the image. The baseline sits at half the
		// height, so the glyphs occupy the band just above the middle.
		g.drawString(text, Math.max(0, x), image.getHeight() / 2);
		g.dispose();
		return image;
	}

	/**
	 * 按文件内容识别图片格式
	 *
	 * @return 格式名称，不是图片时为null
	 */
	public static String getImageFormat(File file) throws IOException {
		try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			// Only the first matching reader is used, so its format name is the answer; a file
			// that no reader recognises yields null.
			return readers.hasNext() ? readers.next().getFormatName() : null;
		}
	}
}
