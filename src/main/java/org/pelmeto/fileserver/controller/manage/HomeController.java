/*
 * Serves a GET status endpoint that collects JVM, Java, runtime, operating system, user and host
 * details from hutool's SystemUtil and returns them as one JSON string. Fastjson serializes each
 * hutool info object through its getters.
 */
package org.pelmeto.fileserver.controller.manage;

import cn.hutool.system.SystemUtil;

import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 用于获取系统状态信息
 */
@Controller
public class HomeController{

	@RequestMapping(value = "status",method = RequestMethod.GET)
	@ResponseBody
	public String status(Model model) {
		// Each key names the SystemUtil getter its value came from. The object is built fresh on
		// every request, and the Model parameter is never read.
		JSONObject status = new JSONObject();
		status.put("JvmSpecInfo", SystemUtil.getJvmSpecInfo());
		status.put("JvmInfo", SystemUtil.getJvmInfo());
		status.put("JavaSpecInfo", SystemUtil.getJavaSpecInfo());
		status.put("JavaInfo", SystemUtil.getJavaInfo());
		status.put("JavaRuntimeInfo", SystemUtil.getJavaRuntimeInfo());
		status.put("OsInfo", SystemUtil.getOsInfo());
		status.put("UserInfo", SystemUtil.getUserInfo());
		status.put("HostInfo", SystemUtil.getHostInfo());
		status.put("RuntimeInfo", SystemUtil.getRuntimeInfo());
		return status.toJSONString();
	}

}
