/*
 * Coordinates storage across the file index, GridFS, the local disk and FTP. Uploading writes the
 * file to GridFS and locally, lets an optional handler work on it, copies the local directory to
 * FTP, then clears the local copy. Deleting removes the index record first and goes on to the
 * stored copies only when exactly one record was removed.
 */
package org.pelmeto.fileserver.service.file;

import org.pelmeto.fileserver.entity.FileHandle;
import org.pelmeto.fileserver.entity.FileIndex;
import org.pelmeto.fileserver.inter.PreFileHandler;
import org.pelmeto.fileserver.service.index.FileIndexService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileService {
	private Logger logger = LoggerFactory.getLogger(getClass());
	@Autowired
	private FileIndexService fileIndexService;
	@Autowired
	private FileInLocalService fileInLocalService;
	@Autowired
	private FileInGridFsService fileInGridFsService;
	@Autowired
	private FileInFtpService fileInFtpService;

    /**
     * 文件落地Ftp、Mongo
     * @param fh 文件处理句柄
     * @param preFileHandler 文件处理完保存之前再次处理事件
     * @return Object 再次处理事件的返回对象
     * @throws Exception
     */
    public Object uploadFile(FileHandle fh, PreFileHandler preFileHandler) throws Exception {
        Object reo = null;
        fileInGridFsService.saveFile(fh);
        fileInLocalService.saveFile(fh);
        //文件落地Mongo及本地之后、上传Ftp之前，对文件预先处理
        if (preFileHandler != null) {
            // The handler runs after both saves, so it sees the file in GridFS and on local disk,
            // and files it adds to the local directory are uploaded by saveDir.
            reo = preFileHandler.handle();
        }
        // saveDir reads the local directory, so it must run after the local save and the handler
        // and before the local copy is removed below.
        fileInFtpService.saveDir(fh);//保存目录到ftp服务器上
        fileInLocalService.removeFile(fh.getIdentifier());//删除预览文件夹
		return reo;
	}
    public boolean uploadIndex(FileIndex fileIndex) throws Exception {
        return fileIndexService.saveIndex(fileIndex);
    }
	/**
	 * 删除索引、Mongo、本地、Ftp文件
	 */
	public void deleteFile(String identifier) {
		try{
			long deleteNum = fileIndexService.removeIndex(identifier);
			// A count of 0 or more than 1 aborts before any stored copy is touched; every
			// exception, this one included, is only logged, so callers get no signal of failure.
			if(deleteNum!=1){
				throw new Exception("根据'" + identifier + "'删除索引数据的记录数为" + deleteNum + "，不等于1");
			}
			fileInGridFsService.removeFile(identifier);
			fileInLocalService.removeFile(identifier);
			fileInFtpService.removeDir(identifier);
		}catch(Exception e1){
			logger.error("删除失败！",e1);
		}
	}

}
