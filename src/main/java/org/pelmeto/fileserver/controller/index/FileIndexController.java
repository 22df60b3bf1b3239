/*
 * Answers index queries about stored files as JSON: a preview gallery description, the total count
 * with service uptime, a single record, and a paged list. Each endpoint reads FileIndex records
 * through FileIndexService. Stored paths or identifiers are prefixed with the configured
 * file.path.preview base to form addresses the client can visit. Uptime is measured from a static
 * timestamp captured when the class is initialised.
 */
package org.pelmeto.fileserver.controller.index;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pelmeto.fileserver.entity.FileIndex;
import org.pelmeto.fileserver.entity.Pager;
import org.pelmeto.fileserver.service.index.FileIndexService;
import org.pelmeto.fileserver.util.JodaTimeUtils;
import org.pelmeto.fileserver.util.LocalDateTimeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *  检索服务器索引操作
 *
 */
@Controller
@RequestMapping("/index")
public class FileIndexController {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private FileIndexService fileIndexService;
	
	/**
	 * Joined to stored paths by plain string concatenation with no separator, so any needed
	 * separator must already be in the base or in the stored paths.
	 */
	@Value("${file.path.preview}")
	private String preview;
	
	/**
	 * 返回文档预览路径
	 * 
	 * @param identifier
	 */
	@RequestMapping("/preview")
	@ResponseBody
	public String preview(@RequestParam("identifier") String identifier) {
		FileIndex fileIndex = fileIndexService.one(identifier);
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("title", "预览文档");
		jsonObject.put("id", "");
		jsonObject.put("start", 0);
		
		JSONArray dataArray = new JSONArray();
		// The array is attached before it is filled; later adds still show up because the object
		// holds the same array reference.
		jsonObject.put("data", dataArray);
		
		// With stored preview page images, the gallery gets one entry per page in list order, so
		// two page paths give two data items. Otherwise it gets a single entry pointing at the
		// file's own identifier.
		if (fileIndex.getPreviewPicPaths() != null && fileIndex.getPreviewPicPaths().size() != 0) {
			List<String> picPaths = fileIndex.getPreviewPicPaths();
			for (int i = 0; i < picPaths.size(); i++) {
				JSONObject data = new JSONObject();
				data.put("alt", "文档详细页");
				data.put("pid", "");
				data.put("src", preview + picPaths.get(i));
				data.put("thumb", "");
				dataArray.add(data);
			}
		} else {
			JSONObject data = new JSONObject();
			data.put("alt", "文件详细页");
			data.put("pid", "");
			data.put("src", preview + fileIndex.getIdentifier());
			data.put("thumb", "");
			dataArray.add(data);
		}
		
		return jsonObject.toJSONString();
	}
	
	/**
	 * 服务启动时间
	 */
	private static String firstStartTime = LocalDateTimeUtils.formatNow("yyyy-MM-dd HH:mm:ss");

	/**
	 * 服务已运行时长
	 */
	public static String runningTime() {
		// Parses firstStartTime back with the same pattern it was formatted with, so the two
		// pattern strings must stay identical.
		return JodaTimeUtils.duration(firstStartTime, "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 总数
	 */
	@RequestMapping("/total")
	@ResponseBody
	public JSONObject total() {
		int total = fileIndexService.count();
		JSONObject reo = new JSONObject();
		reo.put("total", total);
		reo.put("rt", runningTime());
		return reo;
	}
	
	/**
	 * 一个
	 * 
	 * @param identifier
	 */
	@RequestMapping("/one")
	@ResponseBody
	public String one(@RequestParam("identifier") String identifier) {
		FileIndex fileIndex = fileIndexService.one(identifier);
		// Returns every FileIndex property fastjson serialises, unlike list, which picks fields
		// and adds the preview prefix.
		return JSONObject.toJSONString(fileIndex);
	}
	
	/**
	 * 列表
	 * 
	 * @param param
	 */
	@RequestMapping("/list")
	@ResponseBody
	public String list(@RequestBody String param) {
		logger.info("访问文件列表请求参数：" + param);
		// The body must be JSON; a missing offset or limit is read as 0 by getIntValue.
		JSONObject json = JSON.parseObject(param);
		Pager<FileIndex> pager = new Pager<>(FileIndex.class);
		pager.setStart(json.getIntValue("offset"));
		pager.setLimit(json.getIntValue("limit"));
		pager.setOrder("{'uploadTime':-1}");
		
		// Only non-empty appCode and identifier values become filters; when both are absent, no
		// condition is set on the pager at all.
		JSONObject condiation = new JSONObject();
		String appCode = json.getString("appCode");
		if (StringUtils.isNotEmpty(appCode)) {
			condiation.put("appCode", appCode);
		}
		String identifier = json.getString("identifier");
		if (StringUtils.isNotEmpty(identifier)) {
			condiation.put("identifier", identifier);
		}
		
		if (condiation.size() != 0)
			pager.setCondiation(condiation.toJSONString());
		
		// total and data are read back from the same pager afterwards, so page must fill them in
		// place.
		fileIndexService.page(pager);
		
		JSONObject response = new JSONObject();
		response.put("total", pager.getTotal());
		JSONArray res = new JSONArray();
		List<FileIndex> fis = pager.getData();
		for (FileIndex fileIndex : fis) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("appCode", fileIndex.getAppCode());
			jsonObject.put("identifier", fileIndex.getIdentifier());
			jsonObject.put("visitIdentifier", preview + fileIndex.getIdentifier());
			// The thumbnail array is added only when the record has a thumbnail list; an empty
			// list still produces an empty array.
			if (fileIndex.getPreviewPicThumbnailPaths() != null) {
				JSONArray thumbArray = new JSONArray();
				List<String> picThumbnailPaths = fileIndex.getPreviewPicThumbnailPaths();
				for (String picThumbnailPath : picThumbnailPaths) {
					JSONObject picThumbnailPathJson = new JSONObject();
					picThumbnailPathJson.put("path", preview + picThumbnailPath);
					thumbArray.add(picThumbnailPathJson);
				}
				jsonObject.put("previewPicThumbnailPaths", thumbArray);
			}
			jsonObject.put("previewProcess", fileIndex.getPreviewProcess());
			jsonObject.put("uploadTime", fileIndex.getUploadTime());
			jsonObject.put("originalFileName", fileIndex.getOriginalFileName());
			jsonObject.put("fileLength", fileIndex.getFileLength());
			res.add(jsonObject);
		}
		response.put("rows", res);
		logger.info("请求列表返回值：" + response.toJSONString());
		return response.toJSONString();
	}
	
}
