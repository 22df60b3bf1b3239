/*
 * Covers the picture endpoints under /appfile: uploading with compression, preview and photo-type
 * options, reading back with an optional size, and deleting. Each stored picture is looked up in
 * GridFS, under the FTP root and in the index. The /test and /del self-test endpoints are checked
 * last.
 */
package org.pelmeto.fileserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.MediaType;

/**
 * 图片上传、读取、删除与自测接口
 */
class PictureTest extends FileServerTestBase {

	@Autowired
	private TestRestTemplate restTemplate;

	/**
	 * Always uploads with appCode pic and level 2; only preview, compress and photoType vary.
	 */
	private JSONObject uploadPic(String fileName, byte[] content, String preview, String compress, String photoType) throws Exception {
		return upload("/appfile/upload", fileName, content, "appCode", "pic", "level", "2",
				"preview", preview, "compress", compress, "photoType", photoType);
	}

	private BufferedImage select(String filePath, String picParam) throws Exception {
		// picParam takes the form width_height; a null value leaves the parameter out, so the
		// stored size is requested.
		byte[] body = mvc.perform(get("/appfile/select").param("filePath", filePath).param("picParam", picParam)
				.accept(MediaType.IMAGE_PNG)).andReturn().getResponse().getContentAsByteArray();
		// ImageIO.read returns null for bytes it cannot decode, so a non-image response shows up
		// as a NullPointerException in the caller.
		return ImageIO.read(new ByteArrayInputStream(body));
	}

	@Test
	void uploadStoresPictureInGridFsFtpAndIndex() throws Exception {
		JSONObject res = uploadPic("a.jpg", image(300, 200, "jpg"), "false", "false", "column");
		assertEquals("200", res.getString("code"));
		String identifier = res.getString("filePath");
		assertNotNull(fileInGridFsService.getFile(identifier));
		assertTrue(ftpFile(identifier).isFile());
		assertEquals("appfile", index(identifier).getController());
	}

	@Test
	void compressForcesPhotoTypeSize() throws Exception {
		// Compressing with photoType column turns a 300x200 picture into 200x200 and adds _column
		// before the extension.
		String identifier = uploadPic("a.png", image(300, 200, "png"), "false", "true", "column").getString("filePath");
		assertTrue(identifier.endsWith("_column.png"));
		BufferedImage stored = ImageIO.read(ftpFile(identifier));
		assertEquals(200, stored.getWidth());
		assertEquals(200, stored.getHeight());

		JSONObject res = uploadPic("a.png", image(300, 200, "png"), "false", "true", "nothing");
		// An unknown photo type fails with code 500, and the message names it with a capital first
		// letter.
		assertEquals("500", res.getString("code"));
		assertTrue(res.getString("message").contains("系统未维护Nothing类型(photoType)"));
	}

	@Test
	void previewSwitchMakesWatermarkAndThumbnails() throws Exception {
		// preview true alone turns on both a watermarked -preview copy and its thumbnail, which is
		// 100 pixels high.
		JSONObject data = uploadPic("a.png", image(300, 200, "png"), "true", "false", "column").getJSONObject("data");
		String preview = data.getJSONArray("previewPicPaths").getString(0);
		assertTrue(preview.endsWith("-preview.png"));
		assertTrue(ftpFile(preview).isFile());
		assertEquals(100, ImageIO.read(ftpFile(data.getJSONArray("previewPicThumbnailPaths").getString(0))).getHeight());

		// preview can also be JSON; with watermark off there are no preview paths, and the
		// thumbnail setting true|50|80 gives two thumbnail paths.
		data = uploadPic("a.png", image(300, 200, "png"), "{\"watermark\":\"false\",\"thumbnail\":\"true|50|80\"}", "false", "column").getJSONObject("data");
		assertTrue(data.getJSONArray("previewPicPaths").isEmpty());
		assertEquals(2, data.getJSONArray("previewPicThumbnailPaths").size());
	}

	@Test
	void bytesThatAreNoImageAndOtherTypesAreRefused() throws Exception {
		// The content is checked, not just the name, so text bytes named a.png are rejected; a PDF
		// is refused on this endpoint by type.
		assertTrue(uploadPic("a.png", "no image".getBytes(), "false", "false", "column").getString("message").contains("图片内容无效！"));
		assertTrue(uploadPic("a.pdf", pdf(1), "false", "false", "column").getString("message").contains("不支持该文件类型"));
	}

	@Test
	void selectShrinksOnlyWhenAskedSmaller() throws Exception {
		String identifier = uploadPic("s.png", image(300, 200, "png"), "false", "false", "column").getString("filePath");
		assertEquals(300, select(identifier, null).getWidth());
		// Asking for 100_50 from 300x200 gives exactly 100x50, so the aspect ratio is not kept.
		BufferedImage small = select(identifier, "100_50");
		assertEquals(100, small.getWidth());
		assertEquals(50, small.getHeight());
		// A requested width above the stored 300 returns the original size rather than scaling up.
		assertEquals(300, select(identifier, "400_50").getWidth());
	}

	@Test
	void deleteRemovesPicture() throws Exception {
		String identifier = uploadPic("d.png", image(30, 20, "png"), "false", "false", "column").getString("filePath");
		deleteAndAssertGone("/appfile/delete", identifier);
	}

	@Test
	void selfTestUploadsClasspathPictureAndDeletesIt() throws Exception {
		// The /test endpoint uploads a picture from the classpath and answers like a normal
		// upload.
		JSONObject res = JSON.parseObject(restTemplate.getForObject("/test", String.class));
		assertEquals("200", res.getString("code"));
		String identifier = res.getString("filePath");
		assertTrue(ftpFile(identifier).isFile());

		// /del answers the plain text true on success, and the index record is removed.
		assertEquals("true", restTemplate.getForObject("/del?fileId=" + identifier, String.class));
		assertNull(index(identifier));
	}
}
