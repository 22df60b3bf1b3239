/*
 * End-to-end tests of document handling over MockMvc. Each test uploads through /document/upload
 * or /document/uploadPreview and then checks GridFS metadata, files under the ftp root, removal of
 * the local folder, the fields of the file_info index and the request records. Other cases cover
 * office-to-PDF conversion, watermark and thumbnail options, refusal of a type not allowed, and
 * deletion through /document/delete.
 */
package org.pelmeto.fileserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.gridfs.model.GridFSFile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.pelmeto.fileserver.entity.FileIndex;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * 文档上传（含预览）与删除
 */
class DocumentTest extends FileServerTestBase {

	@Test
	void uploadPdfStoresOriginalPagesThumbnailsAndIndex() throws Exception {
		JSONObject res = upload("/document/upload", "two.pdf", pdf(2), "appCode", "doc", "level", "1");
		assertEquals("200", res.getString("code"));
		String identifier = res.getString("filePath");
		// Strips the leading slash and the extension: "/a/b/two.pdf" becomes "a/b/two", the base
		// every preview name is built on.
		String base = identifier.substring(1, identifier.lastIndexOf('.'));

		GridFSFile gridFSFile = fileInGridFsService.getFile(identifier);
		assertEquals("doc", gridFSFile.getMetadata().getString("APP_CODE"));
		// Beside the original, each page gets base-N.png counted from 0, plus the two default
		// thumbnails of sizes 100 and 200.
		for (String name : Arrays.asList(identifier, base + "-0.png", base + "-1.png", base + "-thumbnail-100.png", base + "-thumbnail-200.png")) {
			assertTrue(ftpFile(name).isFile(), name);
		}
		// The local working folder for the upload must be gone once the request returns.
		assertFalse(new File(LOCAL_ROOT, identifier).getParentFile().exists());

		FileIndex fileIndex = index(identifier);
		assertEquals(1, fileIndex.getPreviewProcess());
		assertEquals(base + ".pdf", fileIndex.getPreviewPdfPath());
		assertEquals(Arrays.asList(base + "-0.png", base + "-1.png"), fileIndex.getPreviewPicPaths());
		// The thumbnail paths in the reply's data are the same list that the index stores.
		assertEquals(fileIndex.getPreviewPicThumbnailPaths(), res.getJSONObject("data").getJSONArray("previewPicThumbnailPaths"));
		assertNotNull(mongoTemplate.findOne(new Query(Criteria.where("identifier").is(identifier)), JSONObject.class, "record_info"));

		// 大写后缀的pdf直接读取原文件
		assertEquals("200", upload("/document/upload", "UPPER.PDF", pdf(1), "appCode", "doc", "level", "path:upper").getString("code"));
		// Level "path:upper" puts the file under doc/upper. An uppercase ".PDF" is treated as a
		// PDF, so the original is rendered and no converted copy is made.
		assertEquals("doc/upper/UPPER.PDF", index("/doc/upper/UPPER.PDF").getPreviewPdfPath());
		assertTrue(ftpFile("doc/upper/UPPER-0.png").isFile());
	}

	@Test
	void officeFileIsTurnedIntoPdfFirst() throws Exception {
		// A .txt counts as an office file, so a base.pdf is produced before the pages are
		// rendered.
		JSONObject res = upload("/document/upload", "note.txt", "一行文字".getBytes(StandardCharsets.UTF_8), "appCode", "doc", "level", "2");
		assertEquals("200", res.getString("code"));
		String base = res.getString("filePath").substring(1, res.getString("filePath").lastIndexOf('.'));
		assertTrue(ftpFile(base + ".pdf").isFile());
		assertTrue(ftpFile(base + "-0.png").isFile());
	}

	@Test
	void previewParameterSetsWatermarkAndThumbnails() throws Exception {
		byte[] pdf = pdf(1);
		// Three uploads of one PDF: preview "false" gives no watermark, "true" gives the default
		// watermark, and a JSON value sets the watermark text and a thumbnail size of 80.
		upload("/document/uploadPreview", "plain.pdf", pdf, "appCode", "doc", "level", "path:preview", "preview", "false");
		upload("/document/uploadPreview", "marked.pdf", pdf, "appCode", "doc", "level", "path:preview", "preview", "true");
		JSONObject res = upload("/document/uploadPreview", "custom.pdf", pdf, "appCode", "doc", "level", "path:preview",
				"preview", "{\"watermark\":\"true|其他文字\",\"thumbnail\":\"true|80\"}");
		// With thumbnail "true|80", only the 80 thumbnail is listed.
		assertEquals("[\"doc/preview/custom-thumbnail-80.png\"]", res.getJSONObject("data").getString("previewPicThumbnailPaths"));

		BufferedImage plain = ImageIO.read(ftpFile("doc/preview/plain-0.png"));
		BufferedImage marked = ImageIO.read(ftpFile("doc/preview/marked-0.png"));
		// 5 px above the vertical middle lies in the watermark's glyph band. The PDF's only text
		// is near the top, so without a watermark that pixel is white.
		int x = plain.getWidth() / 2, y = plain.getHeight() / 2 - 5;
		// Masking with 0xFFFFFF drops the alpha byte before the RGB value is compared.
		assertEquals(0xFFFFFF, plain.getRGB(x, y) & 0xFFFFFF);
		assertNotEquals(0xFFFFFF, marked.getRGB(x, y) & 0xFFFFFF);
	}

	@Test
	void typeNotAllowedIsRefusedAndRecorded() throws Exception {
		JSONObject res = upload("/document/upload", "a.exe", new byte[] { 1 }, "appCode", "doc", "level", "1");
		assertEquals("500", res.getString("code"));
		assertTrue(res.getString("message").contains("不支持该文档文件类型"));
		// A refused upload still leaves a record in record_error_info, found by the original file
		// name.
		assertNotNull(mongoTemplate.findOne(new Query(Criteria.where("originalFileName").is("a.exe")), JSONObject.class, "record_error_info"));
	}

	@Test
	void deleteRemovesIndexGridFsAndFtpFiles() throws Exception {
		String identifier = upload("/document/upload", "gone.pdf", pdf(1), "appCode", "doc", "level", "path:gone").getString("filePath");
		assertTrue(ftpFile("doc/gone/gone-0.png").isFile());

		deleteAndAssertGone("/document/delete", identifier);
		// The emptied folder shows that page images and thumbnails were deleted along with the
		// original.
		assertEquals(0, ftpFile("doc/gone").list().length);
	}
}
