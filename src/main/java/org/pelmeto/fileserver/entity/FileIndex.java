/*
 * Index record of one stored file in the file_info collection. The tests look it up by identifier.
 * It carries the naming and upload facts copied from the upload handle, the controller name used
 * at upload, and the preview results: the PDF used for rendering, page images and thumbnails, all
 * as paths relative to the ftp root.
 */
package org.pelmeto.fileserver.entity;

import java.util.List;

/**
 * 文件索引，存于file_info
 */
public class FileIndex {

	/** 主键 */
	private String id;

	/** 文件标识：/文件路径/文件名.类型 */
	private String identifier;

	/** 应用名 */
	private String appCode;

	/** 路径等级 */
	private String level;

	/** 文件ID */
	private String fileId;

	/** 文件名（不含类型） */
	private String fileName;

	/** 原始文件名 */
	private String originalFileName;

	/** 文件类型 */
	private String fileType;

	/** 文件路径 */
	private String filePath;

	/** 文件内容类型 */
	private String contentType;

	/** 文件大小 */
	private String fileLength;

	/** 是否压缩 */
	private String compress;

	/** 图片尺寸类别 */
	private String photoType;

	/** 上传所用控制器 */
	private String controller;

	/** 预览参数 */
	private String preview;

	/** 预览处理状态：0-未完成，1-已完成 */
	private Integer previewProcess;

	/** 预览pdf路径 */
	private String previewPdfPath;

	/** 预览图片类型 */
	private String previewPicType;

	/** 预览缩略图路径 */
	private List<String> previewPicThumbnailPaths;

	/** 预览图片路径 */
	private List<String> previewPicPaths;

	/** 上传时间 */
	private String uploadTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The same "/path/name.type" string that FileHandle.getIdentifier builds, and the key the
	 * tests query on.
	 */
	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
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

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * The size is kept as text, not as a number.
	 */
	public String getFileLength() {
		return fileLength;
	}

	public void setFileLength(String fileLength) {
		this.fileLength = fileLength;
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

	/**
	 * For /custom/upload this is "custom"; recovery reads it back to pick how to upload the file
	 * again.
	 */
	public String getController() {
		return controller;
	}

	public void setController(String controller) {
		this.controller = controller;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	/**
	 * The tests expect 1 as soon as /document/upload has returned, when the page images and
	 * thumbnails are already on the ftp side.
	 */
	public Integer getPreviewProcess() {
		return previewProcess;
	}

	public void setPreviewProcess(Integer previewProcess) {
		this.previewProcess = previewProcess;
	}

	/**
	 * For "two.pdf" this is base + ".pdf", where base is the identifier without its leading slash
	 * and extension. An uppercase "UPPER.PDF" keeps the original path, "doc/upper/UPPER.PDF". An
	 * office file such as a .txt points at the PDF made from it.
	 */
	public String getPreviewPdfPath() {
		return previewPdfPath;
	}

	public void setPreviewPdfPath(String previewPdfPath) {
		this.previewPdfPath = previewPdfPath;
	}

	public String getPreviewPicType() {
		return previewPicType;
	}

	public void setPreviewPicType(String previewPicType) {
		this.previewPicType = previewPicType;
	}

	/**
	 * The default names are base-thumbnail-100.png and base-thumbnail-200.png; preview thumbnail
	 * "true|80" gives only base-thumbnail-80.png.
	 */
	public List<String> getPreviewPicThumbnailPaths() {
		return previewPicThumbnailPaths;
	}

	public void setPreviewPicThumbnailPaths(List<String> previewPicThumbnailPaths) {
		this.previewPicThumbnailPaths = previewPicThumbnailPaths;
	}

	/**
	 * One entry per page, numbered from 0: a two-page PDF gives base-0.png and base-1.png.
	 */
	public List<String> getPreviewPicPaths() {
		return previewPicPaths;
	}

	public void setPreviewPicPaths(List<String> previewPicPaths) {
		this.previewPicPaths = previewPicPaths;
	}

	public String getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}
}
