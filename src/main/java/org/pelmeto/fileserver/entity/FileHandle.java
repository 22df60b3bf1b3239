/*
 * Mutable carrier for one upload as it passes between steps. It holds the naming parts (filePath,
 * fileName, fileType), the request options (preview, watermark, thumbnail, compress, photoType)
 * and the local File to be saved. From the naming parts it derives the identifier, which serves as
 * the GridFS file name and as the path key under each storage root.
 */
package org.pelmeto.fileserver.entity;

import java.io.File;

/**
 * 文件处理句柄，贯穿一次上传的各个步骤
 */
public class FileHandle {

	/** 文件ID */
	private String fileId;

	/** 存储文件名（不含类型） */
	private String fileName;

	/** 应用名 */
	private String appCode;

	/** 路径等级 */
	private String level;

	/** 文件路径 */
	private String filePath;

	/** 原始文件名 */
	private String originalFilename;

	/** 文件内容类型 */
	private String contentType;

	/** 文件类型 */
	private String fileType;

	/** 待保存的本地文件 */
	private File file;

	/** 预览参数 */
	private String preview;

	/** 水印参数：true|文字 */
	private String watermark;

	/** 缩略图参数：true|高度... */
	private String thumbnail;

	/** 是否压缩 */
	private String compress;

	/** 图片尺寸类别 */
	private String photoType;

	/**
	 * 文件标识：/文件路径/文件名.类型，也是GridFS中的文件名
	 */
	public String getIdentifier() {
		// Example: filePath "doc/upper", fileName "UPPER", fileType "PDF" give
		// "/doc/upper/UPPER.PDF". filePath carries no leading slash, and a null part shows up as
		// the text "null".
		return "/" + filePath + "/" + getFullFileName();
	}

	/**
	 * 文件名.类型
	 */
	public String getFullFileName() {
		// fileType is joined as it is, with its case kept, so "UPPER" and "PDF" give "UPPER.PDF"
		// rather than a lower-case extension.
		return fileName + "." + fileType;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getOriginalFilename() {
		return originalFilename;
	}

	public void setOriginalFilename(String originalFilename) {
		this.originalFilename = originalFilename;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public String getWatermark() {
		return watermark;
	}

	public void setWatermark(String watermark) {
		this.watermark = watermark;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getCompress() {
		return compress;
	}

	public void setCompress(String compress) {
		this.compress = compress;
	}

	public String getPhotoType() {
		return photoType;
	}

	public void setPhotoType(String photoType) {
		this.photoType = photoType;
	}
}
