/*
 * Produces preview images for a stored document. A non-PDF source is first converted by the office
 * handler into a sibling .pdf, then PDFBox renders every page to an image, optionally watermarked,
 * and the first page also yields one or more scaled thumbnails. Results go back through the
 * caller's StringBuilder and two lists, each holding paths with the configured head prefix
 * removed. The PDDocument is opened once per call and closed in the finally block even when
 * rendering fails.
 */
package org.pelmeto.fileserver.service.file;

import cn.hutool.core.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.pelmeto.fileserver.entity.FileHandle;
import org.pelmeto.fileserver.handler.OfficeHandler;
import org.pelmeto.fileserver.util.FileHandleUtils;
import org.pelmeto.fileserver.util.HelperForWatch;
import org.pelmeto.fileserver.util.ImageUtils;
import org.pelmeto.fileserver.util.SpringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * pdf转换图片
 * 
 */
@Component
public class DocumentPreviewService {
	private Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Scales the width so the aspect ratio holds at the given height, e.g. width 1240, height
	 * 1754, baseHeight 200 gives 141. The product is computed in int.
	 */
	private int calWidth(int baseHeight,int height,int width){
		return width*baseHeight/height;
	} 
	@Autowired
	private OfficeHandler officeHandler;
	/**
	 * Root directory of stored files: identifiers are appended to it to form local paths, and it
	 * plus a slash is stripped to form the returned relative paths.
	 */
	@Value("${file.path.head}")  
	private String filePathHead;
	/**
	 * The caller supplies pdfPath, picThumbnailPaths and picPaths as outputs; this method only
	 * appends to them.
	 */
	public void savePreviewDocument(FileHandle fh,StringBuilder pdfPath,String picType,List<String> picThumbnailPaths,List<String> picPaths) throws Exception{
		PDDocument document = null;
		try{
			HelperForWatch tw=HelperForWatch.createTimeWatch("pdf");
			String frontPath=filePathHead+"/";
			String fullFilePath=filePathHead+fh.getIdentifier();
			//pdf文件（后缀不论大小写）直接读取原文件，其他文件转换成同名的.pdf
			String pdfFileName="pdf".equalsIgnoreCase(FileHandleUtils.getExtensionName(fullFilePath))?fullFilePath:FileHandleUtils.getFileNameNoEx(fullFilePath)+".pdf";
			pdfPath.append(pdfFileName.replaceFirst(frontPath,""));
			if(!"pdf".equals(FileHandleUtils.getExtensionName(fullFilePath).toLowerCase())){
				logger.info("pdf文件名称:"+pdfFileName);
				// Conversion must finish before the load below, which reads the PDF from the same
				// pdfFileName passed to the handler here.
				officeHandler.handle(fh.getFile(),pdfFileName);
				tw.ding("创建pdf");
			}
			document=PDDocument.load(new File(pdfFileName));
			PDFRenderer pdfRenderer = new PDFRenderer(document);
			tw.ding("读取pdf");
			int pageCounter = 0;
			for (PDPage page : document.getPages()) {
				// Pages are rendered by index at 105 DPI in RGB, and the same DPI is passed when
				// writing. pageCounter serves as the index before it is incremented in the file
				// name below, so the first page's image is numbered 0.
				BufferedImage bim = pdfRenderer.renderImageWithDPI(pageCounter, 105, ImageType.RGB);
				String imageName=FileHandleUtils.getFileNameNoEx(fullFilePath)+"-" + (pageCounter++) + "." +picType;
				logger.info("图片文件名称:"+imageName);
				// Watermark setting is "true" or "true|text": "true|Draft" stamps Draft, while
				// "true" alone, a blank text, or a second bar keeps the file.preview.waterMark
				// property.
				if(fh.getWatermark().startsWith("true")){
					String waterMark=SpringUtils.environment().getProperty("file.preview.waterMark");
					String watermarkSource=fh.getWatermark();
					String[] watermarkSources = watermarkSource.split("\\|");
					if(watermarkSources.length==2){
						if(StringUtils.isNotBlank(watermarkSources[1])){
							waterMark = watermarkSources[1];
						}
					}
					ImageIOUtil.writeImage(ImageUtils.addWatermark(bim,waterMark),imageName,105);
				}else{
					ImageIOUtil.writeImage(bim,imageName,105);
				}
				picPaths.add(imageName.replaceFirst(frontPath,""));
				tw.ding("每页图片花费");
				// pageCounter has already been incremented here, so this branch runs once, right
				// after page 0 is written; the thumbnails are scaled from that written file,
				// watermark included.
				if(pageCounter==1){
					String thumbnailName=null;
					int baseHeights[] = new int[]{100,200};
					// Heights 100 and 200 apply unless the setting has extra parts, e.g.
					// "true|80|160" gives 80 and 160; a non-numeric part makes Integer.valueOf
					// throw NumberFormatException, which leaves this method.
					if(fh.getThumbnail().startsWith("true")){
						String thumbnailSource=fh.getThumbnail();
						String[] thumbnailSources = thumbnailSource.split("\\|");
						if(thumbnailSources.length>1){
							baseHeights = new int[thumbnailSources.length - 1];
							for (int i = 1; i < thumbnailSources.length; i++) {
								baseHeights[i - 1] = Integer.valueOf(thumbnailSources[i]);
							}
						}
					}
					for (int baseHeight:baseHeights) {
						thumbnailName=FileHandleUtils.getFileNameNoEx(fullFilePath)+"-thumbnail-"+baseHeight+"." +picType;
						// Width follows the page's aspect ratio through calWidth, so each
						// thumbnail is baseHeight pixels tall at the page's proportions.
						ImageUtil.scale(new File(imageName),new File(thumbnailName),
								calWidth(baseHeight, bim.getHeight(), bim.getWidth()),
								baseHeight,null);
						picThumbnailPaths.add(thumbnailName.replaceFirst(frontPath,""));
					}
					tw.ding("生成缩略图花费");
				}
			}
			tw.end();
		}finally{
			// document stays null if conversion or loading throws, so close is attempted only on a
			// loaded document.
			if(document!=null){
				document.close();
			}
		}
	}
}
