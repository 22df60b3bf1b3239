// 替身（stand-in）：开发运行用的内存MongoDB与FTP服务器，不是正式服务器。
package org.pelmeto.fileserver.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * 替身（stand-in）：不是正式的MongoDB和FTP服务器。
 * 在127.0.0.1:27017启动内存版MongoDB（mongo-java-server，重启即清空），
 * 在127.0.0.1的 ftp.port（读自 src/main/resources/application.properties）启动Apache FtpServer，
 * 允许匿名登录并写入，根目录为 data/ftp。
 * 在项目根目录运行：mvn -f stubs/pom.xml compile exec:java
 */
public class StubServers {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("src/main/resources/application.properties")) {
			settings.load(in);
		}
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", 27017);
		System.out.println("MongoDB替身已启动：127.0.0.1:27017");
		File ftpRoot = new File("data/ftp");
		int ftpPort = Integer.parseInt(settings.getProperty("ftp.port"));
		startFtp(ftpRoot, ftpPort);
		System.out.println("FTP替身已启动：127.0.0.1:" + ftpPort + "，根目录 " + ftpRoot.getAbsolutePath());
		Thread.currentThread().join();
	}

	/**
	 * 匿名可写的ftp服务器，根目录为 root；测试也用它
	 */
	public static void startFtp(File root, int port) throws FtpException {
		root.mkdirs();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(port);
		serverFactory.addListener("default", listenerFactory.createListener());
		ConnectionConfigFactory connectionConfig = new ConnectionConfigFactory();
		connectionConfig.setAnonymousLoginEnabled(true);
		serverFactory.setConnectionConfig(connectionConfig.createConnectionConfig());
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(root.getAbsolutePath());
		anonymous.setAuthorities(Collections.singletonList(new WritePermission()));
		serverFactory.getUserManager().save(anonymous);
		serverFactory.createServer().start();
	}
}
