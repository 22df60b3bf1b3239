/*
 * Tests of the index and maintenance endpoints over MockMvc. They cover /index/total, /index/one,
 * /index/list with filters and newest-first paging, /index/preview, /status, and /sync/recover.
 * Recovery must put every indexed file back on an emptied ftp root without touching a same-named
 * file in the temp folder.
 */
package org.pelmeto.fileserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.MediaType;

/**
 * 索引查询、系统状态与数据恢复
 */
class IndexTest extends FileServerTestBase {

	/**
	 * The visit prefix the server puts in front of paths in list and preview replies, as the
	 * assertions expect.
	 */
	private static final String PREVIEW = "http://localhost/";

	private JSONObject list(String body) throws Exception {
		// The list filter goes as a JSON body with offset, limit, appCode and identifier keys.
		return call(post("/index/list").contentType(MediaType.APPLICATION_JSON).content(body));
	}

	@Test
	void totalOneListAndPreview() throws Exception {
		String document = upload("/document/upload", "index.pdf", pdf(2), "appCode", "idx", "level", "1").getString("filePath");
		String text = uploadText("idx", "index.txt", "1").getString("filePath");

		JSONObject total = call(get("/index/total"));
		// The total counts the whole collection, including records left by other tests.
		assertEquals(mongoTemplate.count(new Query(), "file_info"), total.getLongValue("total"));
		// rt is a duration text containing "秒".
		assertTrue(total.getString("rt").contains("秒"));

		assertEquals("idx", call(get("/index/one"), "identifier", document).getString("appCode"));

		JSONArray rows = list("{\"offset\":0,\"limit\":10,\"appCode\":\"idx\"}").getJSONArray("rows");
		// The list is newest first, so the text file uploaded after the document comes first.
		assertEquals(text, rows.getJSONObject(0).getString("identifier"));
		JSONObject documentRow = rows.getJSONObject(1);
		// visitIdentifier is the prefix joined directly to the identifier.
		assertEquals(PREVIEW + document, documentRow.getString("visitIdentifier"));
		// Thumbnail entries come back as objects with a path that carries the prefix.
		assertTrue(documentRow.getJSONArray("previewPicThumbnailPaths").getJSONObject(0).getString("path").startsWith(PREVIEW + "idx/"));

		JSONArray pages = call(get("/index/preview"), "identifier", document).getJSONArray("data");
		assertEquals(2, pages.size());
		// Document preview lists one src per page, built from the prefix and previewPicPaths.
		assertEquals(PREVIEW + index(document).getPreviewPicPaths().get(1), pages.getJSONObject(1).getString("src"));
		pages = call(get("/index/preview"), "identifier", text).getJSONArray("data");
		// A file with no pages previews as a single entry pointing at the file itself.
		assertEquals(PREVIEW + text, pages.getJSONObject(0).getString("src"));
	}

	@Test
	void listFiltersAndPagesNewestFirst() throws Exception {
		List<String> uploaded = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			uploaded.add(uploadText("paging", "p" + i + ".txt", "path:p").getString("filePath"));
		}
		JSONObject page = list("{\"offset\":0,\"limit\":2,\"appCode\":\"paging\"}");
		assertEquals(3, page.getIntValue("total"));
		assertEquals(2, page.getJSONArray("rows").size());
		// With limit 2, the first page holds p2 and p1; offset 2 leaves only p0.
		assertEquals(uploaded.get(2), page.getJSONArray("rows").getJSONObject(0).getString("identifier"));
		page = list("{\"offset\":2,\"limit\":2,\"appCode\":\"paging\"}");
		assertEquals(uploaded.get(0), page.getJSONArray("rows").getJSONObject(0).getString("identifier"));

		// An identifier filter alone narrows the result to one record.
		page = list("{\"identifier\":\"" + uploaded.get(1) + "\",\"limit\":10}");
		assertEquals(1, page.getIntValue("total"));
		// With no filter, the page is full of records from all the tests.
		assertEquals(2, list("{\"offset\":0,\"limit\":2}").getJSONArray("rows").size());
	}

	@Test
	void statusGivesSystemFacts() throws Exception {
		JSONObject status = call(get("/status"));
		for (String key : new String[] { "JvmInfo", "OsInfo", "HostInfo", "RuntimeInfo" }) {
			assertNotNull(status.get(key), key);
		}
	}

	@Test
	void recoverUploadsEveryIndexedFileAgain() throws Exception {
		List<String> uploaded = new ArrayList<>();
		uploaded.add(upload("/document/upload", "recover.pdf", pdf(1), "appCode", "rec", "level", "path:doc").getString("filePath"));
		uploaded.add(upload("/appfile/upload", "recover.png", image(40, 30, "png"), "appCode", "rec", "level", "2",
				"preview", "true", "compress", "true", "photoType", "info").getString("filePath"));
		for (int i = 0; i < 10; i++) {
			// Even i uses level "2" and odd i uses "path:custom", so recover1.txt lands at
			// rec/custom/recover1.txt.
			uploaded.add(uploadText("rec", "recover" + i + ".txt", i % 2 == 0 ? "2" : "path:custom").getString("filePath"));
		}
		// 删除留下的空位使重写的索引换了位置，未排序的分页就会漏掉记录
		delete("/file/delete", uploadText("rec", "hole.txt", "2").getString("filePath"));
		// The ftp root is emptied, so every file the assertions find there was rewritten by the
		// recovery run.
		FileUtils.cleanDirectory(FTP_ROOT);
		// 临时目录中与原文件同名的文件既不被当作原文件，也不被删除
		File other = new File(System.getProperty("java.io.tmpdir"), "recover1.txt");
		FileUtils.writeStringToFile(other, "别人的文件", StandardCharsets.UTF_8);

		JSONObject res = call(get("/sync/recover"));
		assertEquals("200", res.getString("code"));
		assertEquals("恢复数据成功", res.getString("message"));
		for (String identifier : uploaded) {
			assertTrue(ftpFile(identifier).isFile(), identifier);
		}
		assertTrue(ftpFile("rec/doc/recover-0.png").isFile());
		// The recovered file holds the original content "内容", not the decoy text from the temp
		// folder.
		assertEquals("内容", FileUtils.readFileToString(ftpFile("rec/custom/recover1.txt"), StandardCharsets.UTF_8));
		// The decoy of the same name in the temp folder must keep its own content.
		assertEquals("别人的文件", FileUtils.readFileToString(other, StandardCharsets.UTF_8));
		other.delete();
	}
}
