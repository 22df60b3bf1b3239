/*
 * Uploads a document and renders its preview. The upload is validated, written to a temporary file
 * and indexed with previewProcess 0. FileService.uploadFile then runs a callback that converts the
 * document through DocumentPreviewService and rewrites the index at previewProcess 1 with the PDF
 * path, picture type and picture lists. The callback reports conversion problems inside its
 * JSONObject rather than throwing, and upload turns a false isSuccess back into an exception.
 * Every path ends with FileHandleUtils.clear and a JSON ResultBean string.
 */
package org.pelmeto.fileserver.service.biz;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.pelmeto.fileserver.bean.ResultBean;
import org.pelmeto.fileserver.entity.FileHandle;
import org.pelmeto.fileserver.entity.FileIndex;
import org.pelmeto.fileserver.inter.PreFileHandler;
import org.pelmeto.fileserver.service.BaseService;
import org.pelmeto.fileserver.service.file.DocumentPreviewService;
import org.pelmeto.fileserver.service.file.FileService;
import org.pelmeto.fileserver.service.index.FileRecordErrorService;
import org.pelmeto.fileserver.service.index.FileRecordService;
import org.pelmeto.fileserver.util.FileHandleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文档
 */
@Service
public class DocumentService extends BaseService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private FileService fileService;

    @Autowired
    private FileRecordService fileRecordService;

    @Autowired
    private FileRecordErrorService fileRecordErrorService;

    @Autowired
    private DocumentPreviewService documentPreviewService;


    public String upload(String appCode, String level,
                         String preview, MultipartFile jarFile,
                         HttpServletRequest request, String fileId) {
        // A null preview defaults to "true", so both watermark and thumbnail are requested unless
        // the caller says otherwise.
        if (null == preview) {
            preview = "true";
        }
        //构建临时对象
        FileHandle fh = FileHandleUtils.createFileHandle(fileId);
        //初始化返回信息
        ResultBean resultBean = null;
        //初始化插入
        boolean indexSuccess = false;
        // Steps run in a fixed order: path and names first, then preview flags, the document type
        // check, the temporary file and the index, since fileIndex reads the temporary file's
        // length.
        try {
            //初始化参数
            handlePathAndName(fh, appCode, jarFile, level);
            //初始化预览属性
            analyzePreviewParam(preview, fh);
            //验证文件类型
            FileHandleUtils.isAllowDocument(fh);
            //保存临时文件
            FileHandleUtils.makeTempFile(jarFile, fh);
            //构建文档索引
            FileIndex fileIndexInit = fileIndex(fh);
            // This first index entry marks the preview as pending (0), so the document is recorded
            // before conversion starts.
            fileIndexInit.setController("document");
            fileIndexInit.setPreview(fh.getPreview());
            fileIndexInit.setPreviewProcess(0);
            fileService.uploadIndex(fileIndexInit);
            //保存文件
            Object reo = fileService.uploadFile(fh, new PreFileHandler() {

                @Override
                public Object handle() throws Exception {
                    JSONObject res = new JSONObject();
                    //构建文档索引
                    FileIndex fileIndex = fileIndex(fh);
                    fileIndex.setController("document");
                    try {
                        //生成预览图片
                        StringBuilder pdfPath = new StringBuilder();
                        List<String> picThumbnailPaths = new ArrayList<>();
                        String picType = "png";
                        List<String> picPaths = new ArrayList<String>();
                        documentPreviewService.savePreviewDocument(fh, pdfPath, picType, picThumbnailPaths, picPaths);
                        //文件更新
                        fileIndex.setPreview(fh.getPreview());
                        fileIndex.setPreviewProcess(1);
                        fileIndex.setPreviewPdfPath(pdfPath.toString());
                        fileIndex.setPreviewPicType(picType);
                        fileIndex.setPreviewPicThumbnailPaths(picThumbnailPaths);
                        fileIndex.setPreviewPicPaths(picPaths);
                        //更新文件索引
                        fileService.uploadIndex(fileIndex);
                        res.put("isSuccess",true);
                        res.put("data",preview(picThumbnailPaths, picPaths));
                    } catch (Exception e) {
                        logger.error("转换失败！", e);
                        res.put("isSuccess",false);
                        res.put("msg",ExceptionUtil.stacktraceToOneLineString(e));
                    }
                    return res;
                }
            });
            // The result is read as the JSONObject built in handle; a false flag becomes an
            // exception so the outer catch logs and records it.
            JSONObject res = (JSONObject) reo;
            if (!res.getBooleanValue("isSuccess")) {
                throw new Exception(res.getString("msg"));
            }
            //构建返回参数
            resultBean = ResultBean.success("上传成功", fh.getIdentifier()).data(res.get("data"));
            //上传成功
            fileRecordService.save(recordIndex(fh.getIdentifier(), fh.getOriginalFilename(), request));
        } catch (Exception e) {
            logger.error("上传失败！", e);
            //记录错误信息
            fileRecordErrorService.save(recordErrorIndex(fh.getIdentifier(), fh.getOriginalFilename(), request, ExceptionUtil.stacktraceToOneLineString(e)));
            //返回上传文件
            resultBean = ResultBean.error("上传失败！" + e.getMessage());
            //回退操作
            if (indexSuccess) {
                fileService.deleteFile(fh.getIdentifier());
            }
        } finally {
            //消除临时文件
            FileHandleUtils.clear();
        }
        return JSONObject.toJSONString(resultBean);
    }

}
