/*
 * Stores and deletes files on the FTP server configured by the ftp.* properties. Each public
 * method opens its own connection through getFtp, performs one upload or delete sequence, and
 * closes the connection in finally. Failures are passed to HelperForException.errorThrow with a
 * message naming the file, and every method returns null.
 */
package org.pelmeto.fileserver.service.file;

import cn.hutool.extra.ftp.Ftp;

import com.google.common.base.Strings;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import org.pelmeto.fileserver.entity.FileHandle;
import org.pelmeto.fileserver.util.HelperForException;
import org.pelmeto.fileserver.util.IsLinuxUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * ftp文件操作
 * 
 */
@Component
public class FileInFtpService implements FileOperation {
	private Logger logger = LoggerFactory.getLogger(getClass());
	@Value("${ftp.host}")  
	private String host;
	@Value("${ftp.port}")  
	private Integer port;
	@Value("${ftp.user}")  
	private String user;
	@Value("${ftp.password}")  
	private String password;
	@Value("${file.path.head}")  
	private String filePathHead;
	/**
	 * Chooses the charset by OS, UTF-8 on Linux and GBK elsewhere. Without a host it returns null,
	 * so the caller's first FTP call fails inside its try. A null port falls back to port 21 with
	 * anonymous login; with a port, anonymous is used only when user and password are both empty.
	 */
	private Ftp getFtp(){
		String charset = IsLinuxUtils.isLinux ? "UTF-8" : "GBK";
		if(Strings.isNullOrEmpty(host)){
			return null;
		}
		if(port==null || Strings.isNullOrEmpty(String.valueOf(port))){
			return new Ftp(host, 21, "anonymous", "", Charset.forName(charset));
		}
		if(Strings.isNullOrEmpty(user) && Strings.isNullOrEmpty(password)){
			return new Ftp(host,port, "anonymous", "", Charset.forName(charset));
		}else{
			return new Ftp(host,port, user, password, Charset.forName(charset));
		}
	}
	@Override
	public String saveFile(FileHandle fh) throws Exception {
		Ftp ftp = null;
		try{
			ftp = getFtp();
			String fullfileName = fh.getFullFileName();
			// Uploads into remote directory fh.getFilePath() under the name from getFullFileName.
			ftp.upload(fh.getFilePath(),fullfileName,fh.getFile());
		} catch (Exception e) {
			HelperForException.errorThrow(logger, "FTP保存失败：" + fh.getIdentifier(), e);
			return null;
		}finally{
			if(ftp!=null){
				ftp.close();
			}
		}
		return null;
	}
	/**
	 * 上传目录到ftp服务器
	 */
	public String saveDir(FileHandle fh) throws Exception {
		Ftp ftp = null;
		try{
			ftp = getFtp();
			// Only regular files directly in this local directory are uploaded; subdirectories are
			// skipped and a missing directory uploads nothing.
			String dirPath = filePathHead + "/" + fh.getFilePath();
			File dirFile = new File(dirPath);
			if(dirFile.exists()){
				File[] childFiles = dirFile.listFiles();
				if(null != childFiles){
					for (File childFile : childFiles) {
						if (childFile.isFile()) {
							// 绝对路径：ftp上传后停留在该目录，相对路径会层层嵌套
							ftp.upload("/" + fh.getFilePath(), childFile);
						}
					}
				}
			}

		} catch (Exception e) {
			HelperForException.errorThrow(logger, "FTP保存失败：" + fh.getFilePath(), e);
			return null;
		}finally{
			if(ftp!=null){
				ftp.close();
			}
		}
		return null;
	}

	/**
	 * 根据文件路径+名字删除其所在目录下的所有文件
	 */
	public String removeDir(String identifier) throws Exception {
		Ftp ftp = null;
		try{
			ftp = getFtp();
			// Drops the last path segment, e.g. "a/b/c.pdf" gives "a/b"; an identifier with no
			// slash makes substring throw, which lands in the catch.
			String dirPath = identifier.substring(0, identifier.lastIndexOf("/"));
			//列出该目录下的文件名
			List<String> lss =  ftp.ls(dirPath);
			// Only the listed entries are deleted; the directory itself stays on the server.
			for (String ls : lss) {
				//删除它们，ls只给出文件名，需带上目录
				ftp.delFile(dirPath + "/" + ls);
			}
		} catch (Exception e) {
			HelperForException.errorThrow(logger, "FTP删除文件夹失败：" + identifier, e);
			return null;
		}finally{
			if(ftp!=null){
				ftp.close();
			}
		}
		return null;
	}
	@Override
	public String removeFile(String identifier) throws Exception {
		Ftp ftp = null;
		try{
			ftp = getFtp();
			ftp.delFile(identifier);
		} catch (Exception e) {
			HelperForException.errorThrow(logger, "FTP删除失败：" + identifier, e);
			return null;
		}finally{
			if(ftp!=null){
				ftp.close();
			}
		}
		return null;
	}

}
