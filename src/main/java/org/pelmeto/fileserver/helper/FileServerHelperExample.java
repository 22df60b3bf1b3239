/*
 * Shows the helper in use through a GET text endpoint. It saves a short string as aaa.html with
 * level "path:testpath" and returns the resulting UploadInfo as JSON.
 */
package org.pelmeto.fileserver.helper;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class FileServerHelperExample {

	private Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private FileServerHelper fileServerHelper;
	
	@RequestMapping(value = "text",method = RequestMethod.GET)
	@ResponseBody
	public String text() {
		logger.info("执行text方法");
		try {
			String level = "path:testpath";
			// Upload failures are logged inside the helper and come back as null. That null is
			// serialized instead of reaching this catch.
			FileServerHelper.UploadInfo re = fileServerHelper.fileForOrdinary("aaa.html","测试文件内容",level);
			return JSONObject.toJSONString(re);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
