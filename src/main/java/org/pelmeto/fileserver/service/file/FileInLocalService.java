/*
 * Local-disk FileOperation rooted at the file.path.head property. saveFile copies the handle's
 * File to root + identifier, and removeFile deletes the whole directory that holds an identifier.
 * Both pass failures to HelperForException.errorThrow with the identifier in the message, and both
 * return null rather than a path.
 */
package org.pelmeto.fileserver.service.file;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.pelmeto.fileserver.entity.FileHandle;
import org.pelmeto.fileserver.util.HelperForException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 本地文件操作，预览文件在此生成后再上传ftp
 *
 */
@Component
public class FileInLocalService implements FileOperation {
	private Logger logger = LoggerFactory.getLogger(getClass());
	@Value("${file.path.head}")
	private String filePathHead;

	/**
	 * 复制到 file.path.head + 文件标识
	 */
	@Override
	public String saveFile(FileHandle fh) throws Exception {
		try {
			// The identifier starts with "/": a head of "/srv" and "/doc/upper/UPPER.PDF" give
			// "/srv/doc/upper/UPPER.PDF". FileUtils.copyFile creates any missing parent folders.
			FileUtils.copyFile(fh.getFile(), new File(filePathHead + fh.getIdentifier()));
		} catch (Exception e) {
			HelperForException.errorThrow(logger, "本地保存失败：" + fh.getIdentifier(), e);
		}
		return null;
	}

	/**
	 * 删除文件标识所在的本地文件夹，连同其中的预览文件
	 */
	@Override
	public String removeFile(String identifier) throws Exception {
		try {
			// The parent folder goes with all its contents, so files sharing that folder, such as
			// page images with the same base, are removed too. The document test expects that
			// folder to be gone after an upload.
			FileUtils.deleteDirectory(new File(filePathHead + identifier).getParentFile());
		} catch (Exception e) {
			HelperForException.errorThrow(logger, "本地删除失败：" + identifier, e);
		}
		return null;
	}
}
