/*
 * Exercises ordinary file uploads through helpers inherited from FileServerTestBase. A stored file
 * is checked in three places: GridFS, the FTP root directory and the index record with its
 * controller name. Other tests cover how the level argument shapes the generated path, rejection
 * of bad paths and types, deletion, and the FileServerHelper client, whose results carry the
 * preview prefix in front of the identifier.
 */
package org.pelmeto.fileserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.pelmeto.fileserver.helper.FileServerHelper;
import org.pelmeto.fileserver.helper.FileServerHelper.UploadInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

/**
 * 普通文件上传、删除，路径规则，以及客户端助手
 */
class OrdinaryFileTest extends FileServerTestBase {

	/**
	 * Prefix the helper puts before every returned path; stripping its length yields the
	 * identifier the server uses.
	 */
	private static final String PREVIEW = "http://localhost";

	@Autowired
	private FileServerHelper fileServerHelper;

	@Autowired
	private TestRestTemplate restTemplate;

	@Test
	void customUploadStoresFileAndRefusesOtherTypes() throws Exception {
		// The third argument is the level: a digit, or path:dir to store under a fixed directory.
		JSONObject res = uploadText("ord", "song.mp3", "1");
		assertEquals("200", res.getString("code"));
		assertEquals("song.mp3", res.getJSONObject("data").getString("originalFilename"));
		String identifier = res.getString("filePath");
		assertNotNull(fileInGridFsService.getFile(identifier));
		assertTrue(ftpFile(identifier).isFile());
		// Uploads made through this endpoint are indexed under the controller name custom.
		assertEquals("custom", index(identifier).getController());

		// A refused type still comes back with code 500 and echoes the original name in data.
		res = uploadText("ord", "a.exe", "1");
		assertEquals("500", res.getString("code"));
		assertEquals("a.exe", res.getJSONObject("data").getString("originalFilename"));
	}

	@Test
	void levelAndPathRules() throws Exception {
		// Level 1 gives eight digits plus one hex character, then a one-character hex folder;
		// level 2 doubles both hex parts. The file name is always 24 hex characters plus the
		// original suffix.
		assertTrue(uploadText("ord", "a.txt", "1").getString("filePath").matches("/ord/\\d{8}[0-9a-f]/[0-9a-f]/[0-9a-f]{24}\\.txt"));
		assertTrue(uploadText("ord", "a.txt", "2").getString("filePath").matches("/ord/\\d{8}[0-9a-f]{2}/[0-9a-f]{2}/[0-9a-f]{24}\\.txt"));
		// With a path level the original name is kept, inner dots included, so a.b.txt stays
		// a.b.txt under docs/2026.
		assertEquals("/ord/docs/2026/a.b.txt", uploadText("ord", "a.b.txt", "path:docs/2026").getString("filePath"));
		assertTrue(uploadText("ord", "a.txt", "3").getString("message").contains("文件路径或者路径等级错误"));
		// A .. segment is refused whether it appears in the path level or in the file name.
		assertTrue(uploadText("ord", "a.txt", "path:../x").getString("message").contains("文件路径错误"));
		assertTrue(uploadText("ord", "../a.txt", "path:x").getString("message").contains("文件路径错误"));
	}

	@Test
	void fileDeleteRemovesFile() throws Exception {
		String identifier = uploadText("ord", "del.txt", "path:del").getString("filePath");
		deleteAndAssertGone("/file/delete", identifier);
	}

	@Test
	void helperUploadsAndDeletesThroughRunningServer() throws Exception {
		// 临时目录中已有的同名文件不被覆盖或删除
		File other = new File(System.getProperty("java.io.tmpdir"), "helper.html");
		// A file with the same name already sits in the temp directory; the helper must write its
		// own temp copy elsewhere and leave this one untouched.
		Files.write(other.toPath(), "别人的文件".getBytes(StandardCharsets.UTF_8));
		UploadInfo text = fileServerHelper.fileForOrdinary("helper.html", "<p>内容</p>", "path:helper");
		assertEquals(PREVIEW + "/xxx/helper/helper.html", text.getPath());
		assertEquals("<p>内容</p>", new String(Files.readAllBytes(ftpFile("xxx/helper/helper.html").toPath()), StandardCharsets.UTF_8));
		assertEquals("别人的文件", new String(Files.readAllBytes(other.toPath()), StandardCharsets.UTF_8));
		other.delete();

		// 没有后缀的文件也交给服务器判断并留下错误记录；服务器拒绝的文件不返回路径
		MultipartFile[] refused = { new MockMultipartFile("f", "README", null, "x".getBytes()), new MockMultipartFile("f", "a.exe", null, "x".getBytes()) };
		// Both files are refused, so the helper returns an empty list rather than entries without
		// paths.
		assertTrue(fileServerHelper.fileForOrdinary(refused, "1").isEmpty());
		// Exactly one error record must have a name of the form fileserver_temp_ plus digits,
		// which is the form the suffixless README is recorded under.
		assertEquals(1, mongoTemplate.count(new Query(Criteria.where("originalFileName").regex("^fileserver_temp_\\d+$")), "record_error_info"));

		MultipartFile[] files = { new MockMultipartFile("f", "f.txt", null, "x".getBytes()) };
		assertTrue(fileServerHelper.fileForOrdinary(files, "1").get(0).getPath().startsWith(PREVIEW + "/xxx/"));

		UploadInfo document = fileServerHelper.document(new MultipartFile[] { new MockMultipartFile("d", "d.pdf", null, pdf(1)) }).get(0);
		// A one-page PDF yields exactly one preview picture path.
		assertEquals(1, document.getExtraData().getJSONArray("previewPicPaths").size());

		List<UploadInfo> pics = fileServerHelper.picForApp(new MultipartFile[] { new MockMultipartFile("p", "p.png", null, image(40, 40, "png")) }, "line", "true", true);
		// Cutting off PREVIEW leaves the bare identifier that delete and index expect.
		String identifier = pics.get(0).getPath().substring(PREVIEW.length());
		// The photo type passed as line shows up as a _line suffix before the extension.
		assertTrue(identifier.endsWith("_line.png"));
		assertNotNull(pics.get(0).getExtraData());

		assertTrue(fileServerHelper.delete(identifier));
		// After a successful delete the index record is gone as well.
		assertNull(index(identifier));
	}

	@Test
	void textExampleStoresHtmlUnderTestpath() {
		// The /text example endpoint stores a fixed HTML file under testpath and returns its
		// preview path.
		JSONObject res = JSON.parseObject(restTemplate.getForObject("/text", String.class));
		assertEquals(PREVIEW + "/xxx/testpath/aaa.html", res.getString("path"));
		assertTrue(ftpFile("xxx/testpath/aaa.html").isFile());
	}
}
