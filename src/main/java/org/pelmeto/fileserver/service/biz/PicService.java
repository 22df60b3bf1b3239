/*
 * Uploads a single picture and can also build previews for it. Path, preview flags, compress and
 * photo type are set on the handle first. The type is then checked, the temporary file written and
 * verified, and makePicProcess runs. FileService.uploadFile then gets a callback in which
 * FileHandleUtils.previewPic fills the thumbnail and picture path lists. The index records the raw
 * preview text and, when either flag is true, the picture type and both lists, which are also
 * returned to the caller.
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
 * 单图片服务
 */
@Service
public class PicService extends BaseService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private FileService fileService;

    @Autowired
    private FileRecordService fileRecordService;

    @Autowired
    private FileRecordErrorService fileRecordErrorService;


    /**
     * compress and photoType are set on the handle as given and copied into the index by
     * fileIndex.
     */
    public String upload(String controller, String appCode, String level, String preview, String compress, String photoType, MultipartFile jarFile, HttpServletRequest request, String fileId) {
        //构建临时对象
        FileHandle fh = FileHandleUtils.createFileHandle(fileId);
        //初始化返回信息
        ResultBean resultBean = null;
        //初始化插入
        boolean indexSuccess = false;
        try {
            //初始化参数
            handlePathAndName(fh, appCode, jarFile, level);
            //初始化预览属性
            analyzePreviewParam(preview, fh);
            //初始化压缩属性
            fh.setCompress(compress);
            //初始化图片类型
            fh.setPhotoType(photoType);
            //验证文件类型
            FileHandleUtils.isAllowOnlyPic(fh);
            //保存临时文件
            FileHandleUtils.makeTempFile(jarFile, fh);
            //验证图片存在性
            FileHandleUtils.verificationImage(fh);
            //生成预览图片
            List<String> picThumbnailPaths = new ArrayList<>();
            // The lists and the fixed "png" type are created outside the callback, so the index
            // and reply below can read what previewPic added.
            String picType = "png";
            List<String> picPaths = new ArrayList<String>();
            FileHandleUtils.makePicProcess(fh);
            fileService.uploadFile(fh, new PreFileHandler() {

                @Override
                public String handle() throws Exception {
                    FileHandleUtils.previewPic(fh, picType, picThumbnailPaths, picPaths);
                    return null;
                }
            });
            //设置文件索引的预览关联
            FileIndex fileIndex = fileIndex(fh);
            fileIndex.setController(controller);
            fileIndex.setPreview(preview);
            // Either flag starting with "true" is enough; with preview "false" this branch is
            // skipped and the reply carries no preview data.
            if (fh.getWatermark().startsWith("true") || fh.getThumbnail().startsWith("true")) {
                fileIndex.setPreviewProcess(1);
                fileIndex.setPreviewPicType(picType);
                fileIndex.setPreviewPicThumbnailPaths(picThumbnailPaths);
                fileIndex.setPreviewPicPaths(picPaths);
                resultBean = ResultBean.success("上传成功", fh.getIdentifier()).data(preview(picThumbnailPaths, picPaths));
            } else {
                resultBean = ResultBean.success("上传成功", fh.getIdentifier());
            }
            //保存文件索引
            indexSuccess = fileService.uploadIndex(fileIndex);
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
