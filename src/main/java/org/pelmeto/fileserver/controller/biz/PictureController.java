/*
 * Serves image files under appfile: upload, fetch and delete. Upload passes the form fields, the
 * multipart file and a new ObjectId to PicService, with the fixed namespace "appfile" as the first
 * argument. Delete goes to DeleteService. select reads the stored bytes through
 * FileInGridFsService and decodes them with ImageIO. When a width_height parameter fits inside the
 * original, select returns a Thumbnailator-resized copy; otherwise it returns the decoded image,
 * and it returns null on any failure.
 */
package org.pelmeto.fileserver.controller.biz;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import net.coobird.thumbnailator.Thumbnails;

import org.pelmeto.fileserver.controller.BaseController;
import org.pelmeto.fileserver.service.biz.DeleteService;
import org.pelmeto.fileserver.service.biz.PicService;
import org.pelmeto.fileserver.service.file.FileInGridFsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * 图片文件业务对外操作
 *
 */
@Api(tags = "PICTURE - 图片文件对外提供服务")
@Controller
@RequestMapping("appfile")
public class PictureController extends BaseController {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private PicService picService;

	@Autowired
	private DeleteService deleteService;

	@Autowired
	private FileInGridFsService fileInGridFsService;

	@ApiOperation(value = "上传图片", notes = "详见api说明")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "appCode", value = "应用名", required = true, dataType = "String", paramType = "form"),
		@ApiImplicitParam(name = "level", value = "文件夹数量级别", required = true, dataType = "String", paramType = "form"),
		@ApiImplicitParam(name = "preview", value = "是否预览", required = true, dataType = "String", paramType = "form"),
		@ApiImplicitParam(name = "compress", value = "是否压缩", required = true, dataType = "String", paramType = "form"),
		@ApiImplicitParam(name = "photoType", value = "图片位置类型", required = true, dataType = "String", paramType = "form")
	})
	@RequestMapping(value = "/upload", method = RequestMethod.POST)
	@ResponseBody
	public String upload(@RequestParam("appCode") String appCode, 
		@RequestParam("level") String level,
		@RequestParam("preview") String preview, 
		@RequestParam("compress") String compress,
		@RequestParam("photoType") String photoType, 
		@RequestParam("jarFile") MultipartFile jarFile,
		HttpServletRequest request) {
		// The literal "appfile" matches this controller's request mapping and is the first
		// argument to PicService.upload.
		return picService.upload("appfile", appCode, level, preview, compress, photoType, jarFile, request, id());
	}

	@ApiOperation(value = "获取图片", notes = "详见api说明")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "filePath", value = "图片标识", required = true, dataType = "String", paramType = "form"),
		@ApiImplicitParam(name = "picParam", value = "访问参数", required = false, dataType = "String", paramType = "form")
	})
	@GetMapping(value = "select", produces = { "image/jpeg", "image/png", "image/gif" })
	@ResponseBody
	public BufferedImage select(@RequestParam("filePath") String filePath,
		@RequestParam(value = "picParam", required = false) String picParam, HttpServletRequest request) {
		// Declared outside the try so that finally can close it on every path, including when
		// decoding throws.
		InputStream inputStream = null;
		try {
			// Any exception while opening or reading the stream is caught below and becomes a null
			// result.
			inputStream = fileInGridFsService.inputStream(filePath).getInputStream();
			// ImageIO.read returns null when no registered reader recognises the bytes, which the
			// image != null check below guards against.
			BufferedImage image = ImageIO.read(inputStream);
			// picParam 形如 "宽_高"，按指定尺寸生成缩略图（不超过原图尺寸）
			if (picParam != null && picParam.contains("_") && image != null) {
				// Example: "200_100" gives width 200 and height 100. A non-numeric part throws
				// NumberFormatException, and "200_" has no second element, so indexing [1] throws.
				// Both are caught and yield null.
				int width = Integer.valueOf(picParam.split("_")[0]);
				int height = Integer.valueOf(picParam.split("_")[1]);
				// Resizing happens only when both sizes fit inside the original. For example,
				// 200_100 on a 150-pixel-wide image fails the width test, and the original is
				// returned unchanged.
				if (width <= image.getWidth() && height <= image.getHeight()) {
					// forceSize ignores the original aspect ratio, so the result is exactly width
					// by height pixels and may be stretched.
					return Thumbnails.of(image).forceSize(width, height)
						.outputQuality(0.28f).asBufferedImage();
				}
			}
			return image;
		} catch (Exception e) {
			logger.error("查询图片发生异常", e);
			// Returning null instead of rethrowing means the client gets an empty body rather than
			// an error status.
			return null;
		} finally {
			// inputStream is still null if opening failed before assignment, so there is nothing
			// to close.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("关闭查询图片输入流发生异常", e);
				}
			}
		}
	}

	@ApiOperation(value = "删除图片", notes = "详见api说明")
	@ApiImplicitParam(name = "filePath", value = "图片标识", required = true, dataType = "String", paramType = "form")
	@RequestMapping(value = "delete", method = RequestMethod.POST)
	@ResponseBody
	public String delete(@RequestParam("filePath") String filePath, HttpServletRequest request) {
		return deleteService.delete(filePath, request);
	}
}
