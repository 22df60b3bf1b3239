/*
 * Client for a remote file server. Each upload is written to a temporary file and posted as
 * multipart form data, with appCode and a level, to one of the server's upload endpoints through
 * RestTemplate. The caller gets back an UploadInfo holding the name, extension, size and a URL
 * made of previewPath plus the returned filePath. The public upload methods differ only in the
 * Handler they pass, which adds endpoint-specific fields and reads the reply. handleMultipartFile
 * and handleText create the temporary files and delete them afterwards. Upload errors are logged
 * and swallowed, so callers see missing list entries or null instead of exceptions.
 */
package org.pelmeto.fileserver.helper;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

public class FileServerHelper{

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Sent with every upload as the appCode form field.
	 */
	private String appCode;
	/**
	 * Level used by document and picForApp; both fileForOrdinary methods take their level from the
	 * caller.
	 */
	private String defaultLevel;
	/**
	 * Base URL of the file server. Endpoint paths such as /custom/upload are appended to it
	 * directly.
	 */
	private String fileServer;
	/**
	 * Prefix joined with the server's filePath to form UploadInfo.path.
	 */
	private String previewPath;
	
	private RestTemplate restTemplate;
	
	public FileServerHelper(String appCode, String defaultLevel,String fileServer,String previewPath,RestTemplate restTemplate) {
		super();
		this.appCode = appCode;
		this.defaultLevel = defaultLevel;
		this.fileServer = fileServer;
		this.previewPath = previewPath;
		this.restTemplate = restTemplate;
	}


	/**
	 * 获取文件后缀
	 * @param originalFilename
	 * @return
	 */
	private String suffix(String originalFilename){
		//没有后缀的文件名，临时文件也不带后缀
		if(originalFilename.lastIndexOf('.')==-1)
			return "";
		// Takes everything from the last dot on, then drops any query part: "a.tar.gz?v=2" gives
		// ".gz?v=2", then ".gz". The result becomes the temp file suffix, which handle later reads
		// back as the type.
		String fileExt = originalFilename.substring(originalFilename.lastIndexOf('.'));
		if(fileExt.indexOf("?")!=-1)
			fileExt = fileExt.substring(0,fileExt.indexOf("?"));
		return fileExt;
	}
	
	/**
	 * 处理文件上传
	 * @param files
	 * @param handler
	 * @return
	 */
	private List<UploadInfo> handleMultipartFile(MultipartFile[] files,Handler handler){
		List<UploadInfo> list = new ArrayList<UploadInfo>();
		// A null or empty array yields an empty list, and no request is sent.
		if(files!=null&&files.length>0){
			for(MultipartFile file:files){
				String originalFilename = file.getOriginalFilename();
				String fileSize = String.valueOf(file.getSize());
				// Zero-byte parts are skipped and get no entry in the result.
				if(Integer.valueOf(fileSize)==0){
					continue;
				}
				File tempFile =null;
				try{
					// The temp file keeps the original extension so that handle can read the type
					// from its name.
					tempFile = File.createTempFile("fileserver_temp_", suffix(originalFilename));
					file.transferTo(tempFile);
					UploadInfo fileInfo = handle(originalFilename, tempFile, handler);
					list.add(fileInfo);
				} catch(Exception e){
					// A failed transfer or upload drops only this file and the loop goes on, so
					// the list may be shorter than files.
					logger.error("handleMultipartFile错误", e);
				}finally{
					if(null!=tempFile)
						//删除临时文件
						tempFile.delete();
				}
			}
		}
		return list;
	}
	
	private UploadInfo handleText(String originalFilename,String content,Handler handler){
		UploadInfo fileInfo = null;
		File tempFolder =null;
		try{
			//每次新建临时文件夹，同名文件互不覆盖，也不动临时目录中已有的文件
			tempFolder = java.nio.file.Files.createTempDirectory("fileserver_temp_").toFile();
			String folder = tempFolder.getPath()+File.separator;
			File target = new File(folder+originalFilename);
			// Both paths are made canonical before anything is written. A name such as "../x" that
			// resolves outside the new folder is rejected, and so is "." which resolves to the
			// folder itself.
			java.nio.file.Path basePath = new File(folder).getCanonicalFile().toPath();
			java.nio.file.Path targetPath = target.getCanonicalFile().toPath();
			if(!targetPath.startsWith(basePath) || targetPath.equals(basePath)){
				throw new IllegalArgumentException("文件名不合法："+originalFilename);
			}
	        // The content is written as UTF-8. handle then reads the size from the written file,
	        // so size counts encoded bytes, not characters.
	        FileUtils.write(target, content, "UTF-8");
	        fileInfo = handle(originalFilename, target, handler);
		} catch(Exception e){
			logger.error("handleText错误", e);
		}finally{
			//删除临时文件夹，连同其中的临时文件
			FileUtils.deleteQuietly(tempFolder);
		}
		// Null when the name is rejected, the write fails or the handler throws.
		return fileInfo;
	}
	
	private UploadInfo handle(String originalFilename,File tempFile,Handler handler){
		//构建请求参数
		FileSystemResource resource = new FileSystemResource(tempFile);
		MultiValueMap<String, Object> param = new LinkedMultiValueMap<String, Object>();
		// Every endpoint here receives the jarFile and appCode fields; each handler adds level and
		// any other fields.
		param.add("jarFile", resource);
		param.add("appCode", appCode);
		
		UploadInfo fileInfo = new UploadInfo();
		//填充文件基本信息
		fileInfo.setName(originalFilename);
		String tempName = tempFile.getName();
		// The type is the text after the last dot of the file name, so "fileserver_temp_123.pdf"
		// gives "pdf". With no dot, lastIndexOf returns -1 and the whole name is kept. For text
		// uploads this is the original name.
		String fileType = tempName.substring(tempName.lastIndexOf(".")+1, tempName.length());
		fileInfo.setType(fileType);
		fileInfo.setSize(String.valueOf(tempFile.length()));
		
		// The handler posts the request and may throw; handleMultipartFile and handleText catch
		// it.
		fileInfo = handler.handle(param,fileInfo);
		return fileInfo;
	}
	/**
	 * 上传文档
	 * @param files
	 * @return
	 */
	public List<UploadInfo> document(MultipartFile[] files){
		return handleMultipartFile(files, new Handler() {
			
			@Override
			public UploadInfo handle(MultiValueMap<String, Object> param, UploadInfo fileInfo) {
				param.add("level", defaultLevel);
				// filePath throws when the reply code is not 200, and handleMultipartFile then
				// drops this file.
				JSONObject resJson = restTemplate.postForObject(fileServer+"/document/upload", param, JSONObject.class);
				String filePath = filePath(resJson);
				JSONObject dataJson = resJson.getJSONObject("data");
				// The whole data object of the reply is kept as extraData.
				fileInfo.setExtraData(dataJson);
				fileInfo.setPath(previewPath+filePath);
				return fileInfo;
			}
		});
	}
	
	/**
	 * 给定一段字符，保存成文件，保存后返回保存url
	 * @param originalFilename
	 * @param content 原始字符内容
	 * @param level
	 * @return
	 */
	public UploadInfo fileForOrdinary(String originalFilename,String content,String level) {
		return handleText(originalFilename,content, new Handler() {
			
			@Override
			public UploadInfo handle(MultiValueMap<String, Object> param, UploadInfo fileInfo) {
				param.add("level", level);
				// Same endpoint as the array variant below, but a failure here makes the method
				// return null.
				JSONObject resJson = restTemplate.postForObject(fileServer+"/custom/upload", param, JSONObject.class);
				String filePath = filePath(resJson);
				fileInfo.setPath(previewPath+filePath);
				return fileInfo;
			}
		});
	}
	
	/**
	 * 给定一段文件流，保存文件，保存后返回保存url
	 * @param files
	 * @param level
	 * @return
	 */
	public List<UploadInfo> fileForOrdinary(MultipartFile[] files,String level) {
		return handleMultipartFile(files, new Handler() {
			
			@Override
			public UploadInfo handle(MultiValueMap<String, Object> param, UploadInfo fileInfo) {
				param.add("level", level);
				JSONObject resJson = restTemplate.postForObject(fileServer+"/custom/upload", param, JSONObject.class);
				String filePath = filePath(resJson);
				fileInfo.setPath(previewPath+filePath);
				return fileInfo;
			}
		});
	}
	
	/**
	 * 给定图片，按照参数保存图片
	 * @param files
	 * @param photoType
	 * @param preview
	 * @param compress
	 * @return
	 */
	public List<UploadInfo> picForApp(MultipartFile[] files,String photoType,String preview,boolean compress){
		return handleMultipartFile(files, new Handler() {
			
			@Override
			public UploadInfo handle(MultiValueMap<String, Object> param, UploadInfo fileInfo) {
				param.add("level", defaultLevel);
				param.add("preview", preview);
				param.add("compress", String.valueOf(compress));
				// A null photoType is sent as "column". compress is sent as the text "true" or
				// "false".
				param.add("photoType", photoType==null?"column":photoType);
				JSONObject resJson = restTemplate.postForObject(fileServer+"/appfile/upload", param, JSONObject.class);
				String filePath = filePath(resJson);
				//获取子图url并封装
				fileInfo.setPath(previewPath+filePath);
				// The reply's data object is attached only when analyzePreview finds that a
				// preview was requested.
				if(analyzePreview(preview)){
					JSONObject dataJson = resJson.getJSONObject("data");
					fileInfo.setExtraData(dataJson);
				}
				return fileInfo;
			}
		});
	}
	
	/**
	 * 删除文件
	 * @param fileId
	 * @return
	 */
	public boolean delete(String fileId){
		// A blank fileId returns false without contacting the server.
		if(StringUtils.isNotBlank(fileId)){
			MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
			// 参数fileId
			params.add("filePath", fileId);
			JSONObject resJson = restTemplate.postForObject(fileServer+"/file/delete", params, JSONObject.class);
			// Code 200 means the file was deleted and 500 is logged. Any other code also yields
			// false, without a log entry.
			if("200".equals(resJson.getString("code"))){
				return true;
			}else if("500".equals(resJson.getString("code"))){
				logger.error(resJson.getString("message"));//打印错误信息
				return false;
			}
		}
		return false;
	}
	
	/**
	 * 取上传后的文件标识，文件服务器未上传成功时抛出它返回的信息
	 * @param resJson
	 * @return
	 */
	private String filePath(JSONObject resJson){
		// The code is compared as text through getString. The server's message becomes the
		// exception text, which the upload wrappers log.
		if(!"200".equals(resJson.getString("code"))){
			throw new IllegalStateException(resJson.getString("message"));
		}
		return resJson.getString("filePath");
	}
	
	private boolean analyzePreview(String preview){
		boolean reb = false;
		String watermark = null;
        String thumbnail = null;
		// The literal values "true" and "false" decide directly. Any other value is parsed as JSON
		// and counts as true when its watermark or thumbnail field starts with "true", as in
		// {"watermark":"true"}. A null preview parses to null and yields false.
		if("true".equals(preview)){
			reb = true;
			
		}else if("false".equals(preview)){
			//不解析预览
			reb = false;
		}else{
			//解析预览，并提取数据
			JSONObject previewJson = JSONObject.parseObject(preview);
			if(previewJson!=null){
				watermark = previewJson.getString("watermark");
				thumbnail = previewJson.getString("thumbnail");
				if(StringUtils.startsWith(watermark, "true") || StringUtils.startsWith(thumbnail, "true")){
					reb = true;
				}
			}
		}
		return reb;
	}
	
	/**
	 * Result of one upload: original name, extension type, size in bytes as text, preview URL and,
	 * for some endpoints, the reply's data object. As an inner class, each instance belongs to a
	 * helper.
	 */
	public class UploadInfo {
		private String name;
		private String path;
		private String type;
		private String size;
		private JSONObject extraData;
		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getSize() {
			return size;
		}

		public void setSize(String size) {
			this.size = size;
		}

		public JSONObject getExtraData() {
			return extraData;
		}

		public void setExtraData(JSONObject extraData) {
			this.extraData = extraData;
		}

	}
	
	/**
	 * One endpoint's step: it gets the form with jarFile and appCode already set, adds its own
	 * fields, posts, and fills fileInfo.
	 */
	private interface Handler{
		public UploadInfo handle(MultiValueMap<String, Object> param, UploadInfo fileInfo);
	}

}
