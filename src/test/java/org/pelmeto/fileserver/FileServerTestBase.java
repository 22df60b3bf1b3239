/*
 * Base for the integration tests. A static block starts an in-memory MongoDB and an ftp stub once
 * per JVM, on temporary folders and a free port. @DynamicPropertySource then points the Mongo URI,
 * the ftp port and file.path.head at them before the context starts. The helpers send MockMvc form
 * or JSON requests and parse the UTF-8 JSON replies. They also read the file_info index, GridFS
 * and the ftp root directly, and build sample PDFs and images.
 */
package org.pelmeto.fileserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.pelmeto.fileserver.entity.FileIndex;
import org.pelmeto.fileserver.service.file.FileInGridFsService;
import org.pelmeto.fileserver.stubs.StubServers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/**
 * 测试基类：在测试JVM内启动一次内存MongoDB与ftp替身，整个程序在8081端口运行
 * （TestController按 http://localhost:8081/fileserver 调用自己）
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@AutoConfigureMockMvc
public abstract class FileServerTestBase {

	/**
	 * Every test shares these folders, so data left by one test stays visible to the others.
	 */
	protected static final File FTP_ROOT;
	protected static final File LOCAL_ROOT;
	private static final int FTP_PORT;
	private static final InetSocketAddress MONGO;

	static {
		try {
			FTP_ROOT = Files.createTempDirectory("ftp-root").toFile();
			LOCAL_ROOT = Files.createTempDirectory("local-root").toFile();
			// Port 0 asks the system for a free port; the socket is closed before the ftp stub
			// binds, so the port only has to stay free in that gap.
			try (ServerSocket socket = new ServerSocket(0)) {
				FTP_PORT = socket.getLocalPort();
			}
			StubServers.startFtp(FTP_ROOT, FTP_PORT);
			// bind() with no arguments returns the address it picked, and the test reads only its
			// port.
			MONGO = new MongoServer(new MemoryBackend()).bind();
		} catch (Exception e) {
			// A failure here fails class initialisation, so no subclass test can run.
			throw new IllegalStateException(e);
		}
	}

	@DynamicPropertySource
	static void servers(DynamicPropertyRegistry registry) {
		// The database name is fileserver, on the in-memory server's own port.
		registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO.getPort() + "/fileserver");
		registry.add("ftp.port", () -> FTP_PORT);
		// The local storage root points at a temporary folder, so FileInLocalService writes there.
		registry.add("file.path.head", LOCAL_ROOT::getPath);
	}

	@Autowired
	protected MockMvc mvc;

	@Autowired
	protected MongoTemplate mongoTemplate;

	@Autowired
	protected FileInGridFsService fileInGridFsService;

	/**
	 * 以表单上传文件，params 为 名称,值,名称,值...
	 */
	protected JSONObject upload(String url, String fileName, byte[] content, String... params) throws Exception {
		// The file goes in field jarFile with no content type, so the server sees only the name
		// and the bytes.
		MockMultipartHttpServletRequestBuilder request = multipart(url).file(new MockMultipartFile("jarFile", fileName, null, content));
		return call(request, params);
	}

	/**
	 * 经 /custom/upload 上传一个小文本文件
	 */
	protected JSONObject uploadText(String appCode, String fileName, String level) throws Exception {
		return upload("/custom/upload", fileName, "内容".getBytes(StandardCharsets.UTF_8), "appCode", appCode, "level", level);
	}

	protected JSONObject call(MockHttpServletRequestBuilder request, String... params) throws Exception {
		// params is read in name and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		// The reply is decoded as UTF-8 explicitly, because messages such as "恢复数据成功" are Chinese.
		return JSON.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	protected JSONObject delete(String url, String filePath) throws Exception {
		return call(post(url), "filePath", filePath);
	}

	/**
	 * 删除后索引、GridFS与ftp上的文件都不在了
	 */
	protected void deleteAndAssertGone(String url, String identifier) throws Exception {
		// The order matters: the delete has to report "200" before the index, GridFS and ftp are
		// checked for absence.
		assertEquals("200", delete(url, identifier).getString("code"));
		assertNull(index(identifier));
		assertNull(fileInGridFsService.getFile(identifier));
		assertFalse(ftpFile(identifier).exists());
	}

	protected File ftpFile(String path) {
		// The identifier's leading slash is harmless here because new File(parent, child) resolves
		// it under FTP_ROOT.
		return new File(FTP_ROOT, path);
	}

	protected FileIndex index(String identifier) {
		// findOne returns null when no index record has this identifier.
		return mongoTemplate.findOne(new Query(Criteria.where("identifier").is(identifier)), FileIndex.class, "file_info");
	}

	/**
	 * 每页顶部写一行文字的pdf，页面中部留白
	 */
	protected static byte[] pdf(int pages) throws Exception {
		// PDPage defaults to a 612 x 792 point page, and text at y=700 sits near the top. This
		// leaves the middle blank for the watermark pixel check.
		try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			for (int i = 0; i < pages; i++) {
				PDPage page = new PDPage();
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.beginText();
					content.setFont(PDType1Font.HELVETICA, 24);
					content.newLineAtOffset(50, 700);
					content.showText("Page " + i);
					content.endText();
				}
			}
			document.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * Solid white RGB image written in the given ImageIO format, such as "png".
	 */
	protected static byte[] image(int width, int height, String format) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}
}
