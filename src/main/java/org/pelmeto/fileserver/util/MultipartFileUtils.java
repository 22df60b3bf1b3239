/*
 * Wraps a local File as a MultipartFile so that code written for uploaded files can take a file
 * already on disk. Each method reads the file at the moment it is called, so the file has to stay
 * in place for as long as the wrapper is used.
 */
package org.pelmeto.fileserver.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.springframework.web.multipart.MultipartFile;

/**
 * 本地文件转换为MultipartFile
 */
public class MultipartFileUtils {

	/**
	 * 以本地文件为内容的MultipartFile，原始文件名即本地文件名
	 */
	public static MultipartFile change(File file) {
		return new MultipartFile() {

			@Override
			public String getName() {
				// This matches the jarFile form field that the upload endpoints read.
				return "jarFile";
			}

			@Override
			public String getOriginalFilename() {
				return file.getName();
			}

			@Override
			public String getContentType() {
				// The type is guessed from the file name's extension alone, and URLConnection
				// returns null when it knows none.
				return URLConnection.guessContentTypeFromName(file.getName());
			}

			@Override
			public boolean isEmpty() {
				return file.length() == 0;
			}

			@Override
			public long getSize() {
				return file.length();
			}

			@Override
			public byte[] getBytes() throws IOException {
				return Files.readAllBytes(file.toPath());
			}

			@Override
			public InputStream getInputStream() throws IOException {
				// A new stream is opened on each call, and the caller has to close it.
				return new FileInputStream(file);
			}

			@Override
			public void transferTo(File dest) throws IOException {
				// The source is copied, not moved, and an existing destination is overwritten.
				Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		};
	}
}
