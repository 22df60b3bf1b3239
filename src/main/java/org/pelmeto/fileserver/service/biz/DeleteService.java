/*
 * Deletes a stored file by the given path and reports the outcome as a JSON ResultBean string. On
 * success it writes an audit record; on failure it writes an error record with a one-line stack
 * trace.
 */
package org.pelmeto.fileserver.service.biz;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import org.pelmeto.fileserver.bean.ResultBean;
import org.pelmeto.fileserver.service.BaseService;
import org.pelmeto.fileserver.service.file.FileService;
import org.pelmeto.fileserver.service.index.FileRecordErrorService;
import org.pelmeto.fileserver.service.index.FileRecordService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeleteService extends BaseService {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private FileService fileService;

    @Autowired
    private FileRecordService fileRecordService;

    @Autowired
    private FileRecordErrorService fileRecordErrorService;

    /**
     * The path doubles as the identifier in both records, and no original file name is known, so
     * null is passed.
     */
    public String delete(String filePath, HttpServletRequest request) {
        ResultBean resultBean = null;
        try {
            //开始删除文件
            fileService.deleteFile(filePath);
            //记录文件日志
            fileRecordService.save(recordIndex(filePath, null, request));
            //返回信息
            resultBean = ResultBean.success("删除文件成功");
        } catch (Exception e) {
            // A failure of the audit save also lands here, so the reply can report failure even
            // after the file was removed; the exception message is appended to the reply text.
            logger.error("删除文件失败！", e);
            //记录错误信息
            fileRecordErrorService.save(recordErrorIndex(filePath, null, request, ExceptionUtil.stacktraceToOneLineString(e)));
            //返回错误信息
            resultBean = ResultBean.error("删除文件失败！" + e.getMessage());
        }
        return JSONObject.toJSONString(resultBean);
    }

}
