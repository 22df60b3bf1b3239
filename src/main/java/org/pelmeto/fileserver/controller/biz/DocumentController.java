/*
 * Exposes HTTP endpoints under document for uploading and deleting document files. Both upload
 * endpoints pass the form fields and the multipart file to DocumentService.upload, together with a
 * new ObjectId from BaseController.id(). The plain upload differs only in passing null for
 * preview. Deletion hands the file path and the request to DeleteService. Each endpoint returns
 * the service's String result directly as the response body.
 */
package org.pelmeto.fileserver.controller.biz;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.pelmeto.fileserver.controller.BaseController;
import org.pelmeto.fileserver.service.biz.DeleteService;
import org.pelmeto.fileserver.service.biz.DocumentService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文档文件业务对外操作
 *
 */
@Api(tags = "DOCUMENT - 文档文件对外提供服务")
@Controller
@RequestMapping("document")
public class DocumentController extends BaseController {

	/**
	 * Both services are field-injected by Spring, so they are only set when the controller is
	 * created by the container.
	 */
	@Autowired
	private DocumentService documentService;
	
	@Autowired
	private DeleteService deleteService;

	@ApiOperation(value = "上传附件", notes = "详见api说明")
	@ApiImplicitParams({
		// The multipart part must be sent under the name jarFile; @RequestParam requires it even
		// though this Swagger list documents only the text fields.
		@ApiImplicitParam(name = "appCode", value = "应用名", required = true, dataType = "String", paramType = "form"),
		@ApiImplicitParam(name = "level", value = "文件夹数量级别", required = true, dataType = "String", paramType = "form"),
		@ApiImplicitParam(name = "preview", value = "是否预览", required = true, dataType = "String", paramType = "form")
	})
	@RequestMapping(value = "/uploadPreview", method = RequestMethod.POST)
	@ResponseBody
	public String uploadPreview(@RequestParam("appCode") String appCode, 
		@RequestParam("level") String level,
		@RequestParam("preview") String preview, 
		@RequestParam("jarFile") MultipartFile jarFile,
		HttpServletRequest request) {
		// Each call generates a new ObjectId, so two uploads of the same file are given different
		// ids.
		return documentService.upload(appCode, level, preview, jarFile, request, id());
	}

	@ApiOperation(value = "上传附件", notes = "详见api说明")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "appCode", value = "应用名", required = true, dataType = "String", paramType = "form"),
		@ApiImplicitParam(name = "level", value = "文件夹数量级别", required = true, dataType = "String", paramType = "form")
	})
	@RequestMapping(value = "/upload", method = RequestMethod.POST)
	@ResponseBody
	public String upload(@RequestParam("appCode") String appCode, 
		@RequestParam("level") String level, 
		@RequestParam("jarFile") MultipartFile jarFile,
		HttpServletRequest request) {
		// Passes null for preview; how a null preview flag is treated is decided inside
		// DocumentService.
		return documentService.upload(appCode, level, null, jarFile, request, id());
	}
	
	@ApiOperation(value = "删除附件", notes = "详见api说明")
	@ApiImplicitParam(name = "filePath", value = "文件标识", required = true, dataType = "String", paramType = "form")
	@RequestMapping(value = "delete", method = RequestMethod.POST)
	@ResponseBody
	public String delete(@RequestParam("filePath") String filePath, HttpServletRequest request) {
		// Delegates to the same DeleteService call that PictureController.delete uses.
		return deleteService.delete(filePath, request);
	}
	
}
