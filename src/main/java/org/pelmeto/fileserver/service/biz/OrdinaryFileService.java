/*
 * Uploads a file without preview work. It checks path, name and allowed type, writes a temporary
 * file and checks it with verificationImage. It then stores the file through
 * FileService.uploadFile with no callback, indexes it under the caller's controller name and
 * writes an audit record. Both the success reply and the error reply carry the original file name
 * in their data, and the temporary state is cleared in every case.
 */
package org.pelmeto.fileserver.service.biz;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import org.pelmeto.fileserver.bean.ResultBean;
import org.pelmeto.fileserver.entity.FileHandle;
import org.pelmeto.fileserver.entity.FileIndex;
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
 * 普通文件上传
 */
@Service
public class OrdinaryFileService extends BaseService {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private FileService fileService;

    @Autowired
    private FileRecordService fileRecordService;

    @Autowired
    private FileRecordErrorService fileRecordErrorService;


    /**
     * controller is stored on the index as given; fileId is handed to
     * FileHandleUtils.createFileHandle.
     */
    public String upload(String controller, String appCode, String level, MultipartFile jarFile, HttpServletRequest request, String fileId) {
        //构建临时对象
        FileHandle fh = FileHandleUtils.createFileHandle(fileId);
        //初始化返回信息
        ResultBean resultBean = null;
        //初始化插入
        boolean indexSuccess = false;
        try {
            //初始化参数
            handlePathAndName(fh, appCode, jarFile, level);
            //验证文件类型
            FileHandleUtils.isAllow(fh);
            //保存临时文件
            FileHandleUtils.makeTempFile(jarFile, fh);
            //验证图片存在性
            FileHandleUtils.verificationImage(fh);
            //保存文件
            fileService.uploadFile(fh, null);
            //构建文件索引
            FileIndex fileIndex = fileIndex(fh);
            // The index is built only after uploadFile has run, and indexSuccess takes the value
            // that uploadIndex returns.
            fileIndex.setController(controller);
            //保存文件索引
            indexSuccess = fileService.uploadIndex(fileIndex);
            //上传成功
            fileRecordService.save(recordIndex(fh.getIdentifier(), fh.getOriginalFilename(), request));
            //构建返回参数
            JSONObject data = new JSONObject();
            // The original name is echoed back so the caller can match the reply to the file it
            // sent.
            data.put("originalFilename", fh.getOriginalFilename());
            resultBean = ResultBean.success("上传成功", fh.getIdentifier()).data(data);
        } catch (Exception e) {
            logger.error("上传失败！", e);
            //记录错误信息
            fileRecordErrorService.save(recordErrorIndex(fh.getIdentifier(), fh.getOriginalFilename(), request, ExceptionUtil.stacktraceToOneLineString(e)));
            //返回上传文件
            JSONObject data = new JSONObject();
            data.put("originalFilename", fh.getOriginalFilename());
            //返回上传文件
            resultBean = ResultBean.error("上传失败！" + e.getMessage()).data(data);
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
