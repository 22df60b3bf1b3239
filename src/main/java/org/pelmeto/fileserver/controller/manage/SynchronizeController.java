/*
 * Rebuilds stored files from the file index. The recover endpoint counts all index records and
 * walks them in pages of ten. For each record, page fetches the file through SynchronizeService,
 * wraps it as a MultipartFile and uploads it again through the document, custom or picture
 * service, chosen by the record's controller value. The record's fileId, appCode and level are
 * passed to that upload call. Each fetched file and its folder are deleted once the record is
 * handled. An exception on any record ends the whole run and is reported in the ResultBean.
 */
package org.pelmeto.fileserver.controller.manage;

import cn.hutool.core.util.PageUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.pelmeto.fileserver.bean.ResultBean;
import org.pelmeto.fileserver.entity.FileIndex;
import org.pelmeto.fileserver.entity.Pager;
import org.pelmeto.fileserver.service.biz.DocumentService;
import org.pelmeto.fileserver.service.biz.OrdinaryFileService;
import org.pelmeto.fileserver.service.biz.PicService;
import org.pelmeto.fileserver.service.file.SynchronizeService;
import org.pelmeto.fileserver.service.index.FileIndexService;
import org.pelmeto.fileserver.util.MultipartFileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/sync")
public class SynchronizeController {
	
	private Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	private PicService picService;
	@Autowired
	private OrdinaryFileService ordinaryFileService;
	@Autowired
	private DocumentService documentService;
	@Autowired
	private SynchronizeService synchronizeService;
	@Autowired
	private FileIndexService fileIndexService;
	/**
	 * 按页读取文件索引，并重新上传对应文件
	 * @param request 传递给各上传服务
	 * @param start
	 * @param limit
	 * @throws Exception
	 */
	private void page(HttpServletRequest request,int start,int limit) throws Exception {
		Pager<FileIndex> pager = new Pager<>(FileIndex.class);
		pager.setStart(start);
		pager.setLimit(limit);
		//重新上传会重写索引，按不变的fileId排序，分页才不会漏掉或重复
		pager.setOrder("{'fileId':1}");
		fileIndexService.page(pager);
		List<FileIndex> datas = pager.getData();
		for (FileIndex fileIndex : datas) {
			String result = null;
			// Records without a controller value are skipped, and no file is fetched for them.
			if(fileIndex.getController()!=null){
				File jarFile = null;
				try {
					// The finally block below removes this file and its folder. It also does so
					// when the loop continues past a filtered document or when an upload throws.
					jarFile = synchronizeService.file(fileIndex.getOriginalFileName(),fileIndex.getIdentifier());
					//所有控制器都需要的数据
					String fileId = fileIndex.getFileId();
					String appCode = fileIndex.getAppCode();
					MultipartFile  multipartFile = MultipartFileUtils.change(jarFile);
					logger.info("fileId:"+fileIndex.getFileId());
					String level = fileIndex.getLevel();
					
					String preview = null;
					String compress = null;
					
					// A controller value other than the three cases uploads nothing and logs a
					// null result, even though the file was already fetched.
					switch(fileIndex.getController()){
					case "document":
						//文档控制器部分数据
						if("true".equals(fileIndex.getPreview())&&fileIndex.getPreviewProcess()!=1){
							// Documents marked for preview whose previewProcess is not 1 are not
							// uploaded again. The continue still runs the finally block, so the
							// fetched file is removed.
							logger.info("过滤掉非正常状态文档文件"+fileIndex.getOriginalFileName());
							continue;
						}
						preview = fileIndex.getPreview();
						result = documentService.upload(appCode, level,preview, multipartFile, request, fileId);
						break;
					case "custom":
						result = ordinaryFileService.upload("custom", appCode, level, multipartFile, request, fileId);
						break;
					case "appfile":
						//图片控制器部分数据
						preview = fileIndex.getPreview();
						compress = fileIndex.getCompress();
						String photoType = fileIndex.getPhotoType();//图片尺寸类别
						result = picService.upload("appfile", appCode, level, preview, compress,photoType, multipartFile, request, fileId);
						break;
						default:
					}
					logger.info("执行结果："+result);
				} finally{
					if(jarFile!=null){
						jarFile.delete();
						//连同其临时文件夹
						jarFile.getParentFile().delete();
					}
				}
			}
		}
	}
	
	@RequestMapping("/recover")
	@ResponseBody
	public String recover(HttpServletRequest request) {
		ResultBean resultBean = null;
		try {
			int total = fileIndexService.count();
			// Pages hold ten records and the count is rounded up, so 25 records give 3 pages. Each
			// page's start offset comes from PageUtil's own page numbering.
			int totalPage = PageUtil.totalPage(total, 10);
			for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
	            int[] se = PageUtil.transToStartEnd(pageNo, 10);
	             //获取数据并恢复
	            page(request,se[0], 10);
			}
			resultBean = ResultBean.success("恢复数据成功");
		} catch (Exception e) {
			// Pages already processed stay uploaded. No later page is tried after the first
			// exception.
			logger.error("恢复数据出错",e);
			resultBean = ResultBean.error("恢复数据出错"+e.getMessage());
		}
		return JSONObject.toJSONString(resultBean);
	}
}
