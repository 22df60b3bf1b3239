/*
 * Serves two form-POST endpoints. /custom/upload passes the multipart field jarFile, appCode and
 * level to OrdinaryFileService under the controller name "custom", together with id() inherited
 * from BaseController. /file/delete passes a file identifier to DeleteService. Both return the
 * service's String unchanged as the response body.
 */
package org.pelmeto.fileserver.controller.biz;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.pelmeto.fileserver.controller.BaseController;
import org.pelmeto.fileserver.service.biz.DeleteService;
import org.pelmeto.fileserver.service.biz.OrdinaryFileService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * 普通文件业务对外操作
 *
 */
@Api(tags = "FILE - 普通文件对外提供服务")
@Controller
public class OrdinaryFileController extends BaseController {

	@Autowired
	private OrdinaryFileService ordinaryFileService;

	@Autowired
	private DeleteService deleteService;

	@ApiOperation(value = "上传文件", notes = "详见api说明")
	@ApiImplicitParams({
		// The tests pass level either as a number such as "2" or as "path:name". Under appCode
		// "rec", level "path:custom" stores recover1.txt as rec/custom/recover1.txt on the ftp
		// side.
		@ApiImplicitParam(name = "appCode", value = "应用名", required = true, dataType = "String", paramType = "form"),
		@ApiImplicitParam(name = "level", value = "文件夹数量级别", required = true, dataType = "String", paramType = "form")
	})
	@RequestMapping(value = "/custom/upload", method = RequestMethod.POST)
	@ResponseBody
	public String upload(@RequestParam("appCode") String appCode, 
		@RequestParam("level") String level, 
		@RequestParam("jarFile") MultipartFile jarFile,
		HttpServletRequest request) {
		// "custom" is the controller name that the recovery run reads back from the index.
		return ordinaryFileService.upload("custom", appCode, level, jarFile, request, id());
	}

	/**
	 * The recovery test deletes through this endpoint to leave a gap in the index before
	 * rebuilding.
	 */
	@ApiOperation(value = "删除文件", notes = "详见api说明")
	@ApiImplicitParam(name = "filePath", value = "文件标识", required = true, dataType = "String", paramType = "form")
	@RequestMapping(value = "/file/delete", method = RequestMethod.POST)
	@ResponseBody
	public String delete(@RequestParam("filePath") String filePath, HttpServletRequest request) {
		// The request goes to the service together with the identifier; the reply text is whatever
		// the service builds.
		return deleteService.delete(filePath, request);
	}
}
