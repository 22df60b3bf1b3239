/*
 * Materialises a GridFS entry as a local file. Each call creates a fresh temp directory under
 * Constants.TMP_DIR, checks that the requested file name stays inside it, and writes the GridFS
 * content there. When the identifier has no GridFS entry the File is still returned but nothing is
 * written to it.
 */
package org.pelmeto.fileserver.service.file;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.pelmeto.fileserver.bean.Constants;
import org.pelmeto.fileserver.util.FileHandleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.gridfs.GridFsResource;
import org.springframework.stereotype.Service;

/**
 * 文件同步
 *
 */
@Service
public class SynchronizeService {
	private Logger logger = LoggerFactory.getLogger(getClass());
	@Autowired
	FileInGridFsService fileInGridFsService;

    /**
     * 根据源文件名和标识索引创建临时文件
     * @param originalFileName 源文件名
     * @param identifier 标识索引
     * @return 临时文件
     * @throws Exception
     */
    public File file(String originalFileName, String identifier) throws Exception {
        //每次新建临时文件夹存放，不取用也不删除临时目录中已有的同名文件
        String folder = Files.createTempDirectory(Paths.get(Constants.TMP_DIR), "fileServer-").toString();
        File file = new File(folder + Constants.FILE_SEPARATOR + originalFileName);
        checkInTmpDir(folder, file);
        GridFsResource resource = fileInGridFsService.inputStream(identifier);
        if (resource != null) {
            boolean success = FileHandleUtils.createFile(file.getAbsolutePath(), resource.getInputStream());
            logger.info("根据" + identifier + "创建临时文件" + file.getAbsolutePath() + "的结果：" + success);
        }
        return file;
    }

    /**
     * Compares canonical paths, so a name such as "../x" resolves outside folder and is rejected,
     * and a name that resolves to folder itself is rejected too.
     */
    private void checkInTmpDir(String folder, File file) throws Exception {
        File base = new File(folder + Constants.FILE_SEPARATOR).getCanonicalFile();
        File target = file.getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
            throw new IllegalArgumentException("文件名不合法：" + file.getName());
        }
    }
}
