/*
 * Boots the Spring Boot file server and registers the shared beans that its services take by
 * injection. These are a RestTemplate, a GridFS bucket over the configured MongoDB database, an
 * office-to-PDF handler wrapped around the jodconverter DocumentConverter, and a message converter
 * that lets handlers return a BufferedImage as the response body.
 */
package org.pelmeto.fileserver;

import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;

import org.jodconverter.DocumentConverter;
import org.pelmeto.fileserver.handler.OfficeHandler;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.http.converter.BufferedImageHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * 文件服务器启动类
 */
@SpringBootApplication
public class FileServerApplication {

	public static void main(String[] args) {
		SpringApplication.run(FileServerApplication.class, args);
	}

	@Bean
	public RestTemplate restTemplate() {
		return new RestTemplate();
	}

	/**
	 * 配置库上的GridFS，用于按文件下载
	 */
	@Bean
	public GridFSBucket gridFSBucket(MongoDatabaseFactory mongoDatabaseFactory) {
		// GridFSBuckets.create without a bucket name uses the default "fs" bucket, so stored files
		// go into fs.files and fs.chunks of the database the factory points at.
		return GridFSBuckets.create(mongoDatabaseFactory.getMongoDatabase());
	}

	/**
	 * office转pdf，由jodconverter启动的LibreOffice完成
	 */
	@Bean
	public OfficeHandler officeHandler(DocumentConverter documentConverter) {
		OfficeHandler officeHandler = new OfficeHandler();
		// The handler gets the DocumentConverter bean through its setter, so the context only
		// starts when jodconverter supplies that bean.
		officeHandler.setDocumentConverter(documentConverter);
		return officeHandler;
	}

	/**
	 * 图片查询直接返回BufferedImage
	 */
	@Bean
	public BufferedImageHttpMessageConverter bufferedImageHttpMessageConverter() {
		return new BufferedImageHttpMessageConverter();
	}
}
