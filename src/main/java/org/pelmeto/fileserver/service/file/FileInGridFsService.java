/*
 * Keeps files in MongoDB GridFS keyed by filename, where the filename is the handle's identifier.
 * Saving replaces any entry with the same filename and attaches the handle's fields as metadata.
 * Reading looks the entry up by filename and opens a download stream through the GridFS bucket,
 * and removing deletes by filename.
 */
package org.pelmeto.fileserver.service.file;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSDownloadStream;
import com.mongodb.client.gridfs.model.GridFSFile;

import java.io.FileInputStream;
import java.io.InputStream;

import org.pelmeto.fileserver.entity.FileHandle;
import org.pelmeto.fileserver.util.HelperForException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.gridfs.GridFsCriteria;
import org.springframework.data.mongodb.gridfs.GridFsResource;
import org.springframework.data.mongodb.gridfs.GridFsTemplate;
import org.springframework.stereotype.Service;

@Service(FileInGridFsService.SERVICE_ID)
public class FileInGridFsService implements FileOperation {
	/**
	 * Bean name under which this service is registered, so it can be looked up by name.
	 */
	public final static String SERVICE_ID="fileInGridFsService";
	private Logger logger = LoggerFactory.getLogger(getClass());
	@Autowired
	private GridFsTemplate gridFsTemplate;
	@Autowired
	private GridFSBucket gridFSBucket;
	/**
	 * Returns null when no entry has this filename; otherwise the resource wraps an open download
	 * stream that the caller must read and close.
	 */
	public GridFsResource inputStream(String identifier) throws Exception{
		GridFSFile gridFSFile = getFile(identifier);
		//通过bucket 下载流
		if (gridFSFile != null) {
			GridFSDownloadStream gridFSDownloadStream = gridFSBucket.openDownloadStream(gridFSFile.getObjectId());
			return new GridFsResource(gridFSFile, gridFSDownloadStream);
		}
		return null;
	}
	/**
	 * Matches on the GridFS filename field, which saveFile sets to the identifier.
	 */
	public GridFSFile getFile(String identifier){
		Criteria whereId = GridFsCriteria.whereFilename().is(identifier);
		return gridFsTemplate.findOne(new Query(whereId));
	}

	@Override
	public String saveFile(FileHandle fh) throws Exception {
		InputStream is = null;
		try {
			is = new FileInputStream(fh.getFile());
			// Metadata keys are upper-case names; readers of these entries must use the same keys.
			DBObject metaData = new BasicDBObject();
			metaData.put("FILE_ID", fh.getFileId());
			metaData.put("FILE_NAME", fh.getFileName());
			metaData.put("APP_CODE", fh.getAppCode());
			metaData.put("COMPRESS", fh.getCompress());
			metaData.put("FILE_PATH", fh.getFilePath());
			metaData.put("LEVEL", fh.getLevel());
			metaData.put("FILE_TYPE", fh.getFileType());
			metaData.put("CONTENT_TYPE", fh.getContentType());

			Query query = new Query();
			Criteria criteria = GridFsCriteria.whereFilename().is(fh.getIdentifier());
			query.addCriteria(criteria);

			// Deletion runs only when an entry exists, and delete removes every entry with this
			// filename, so the store below leaves a single copy.
			GridFSFile gridFSFile = gridFsTemplate.findOne(query);
			//同名则重写
			if (gridFSFile != null) {
				gridFsTemplate.delete(query);
			}
			gridFsTemplate.store(is, fh.getIdentifier(), fh.getContentType(), metaData);
		} catch (Exception e) {
			HelperForException.errorThrow(logger, "Mongo保存失败：" + fh.getIdentifier(), e);
			return null;
		}finally{
			// The input stream is closed whether store succeeded or the catch was reached.
			if(is!=null){
				is.close();
			}
		}
		return null;
	}
	@Override
	public String removeFile(String identifier) throws Exception {
		try{
			Criteria whereId = GridFsCriteria.whereFilename().is(identifier);
			gridFsTemplate.delete(new Query(whereId));
		} catch (Exception e) {
			HelperForException.errorThrow(logger, "Mongo删除失败：" + identifier, e);
		}
		return null;
	}
	
}
