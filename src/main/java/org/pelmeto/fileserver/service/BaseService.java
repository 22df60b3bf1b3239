/*
 * Shared steps that the upload and delete services inherit. handlePathAndName checks the multipart
 * file and the app code. It then reads the level-or-path argument either as a level, whose path
 * FileHandleUtils derives, or as a "path:" value that places the file under the app code, and it
 * fills the FileHandle with path, name, type and content type. analyzePreviewParam turns the
 * preview argument into watermark and thumbnail flags. fileIndex copies the handle into a
 * FileIndex and needs the handle's file to be set already. recordIndex and recordErrorIndex
 * capture the servlet request for audit records.
 */
package org.pelmeto.fileserver.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.pelmeto.fileserver.entity.FileHandle;
import org.pelmeto.fileserver.entity.FileIndex;
import org.pelmeto.fileserver.entity.RecordErrorIndex;
import org.pelmeto.fileserver.entity.RecordIndex;
import org.pelmeto.fileserver.util.FileHandleUtils;
import org.pelmeto.fileserver.util.NetUtils;
import org.springframework.web.multipart.MultipartFile;

public class BaseService {

    /**
     * 处理路径参数
     *
     * @param fh
     * @param appCode
     * @param jarFile
     * @param levelOrAppPath
     */
    protected void handlePathAndName(FileHandle fh, String appCode, MultipartFile jarFile, String levelOrAppPath) throws Exception {
        //判断文件
        if (null == jarFile) {
            // A missing upload stops processing before the app code or any path value is written
            // to fh.
            throw new Exception("上传文件为空");
        }
        // appCode becomes the first directory of a static path, so any ".." segment in it is
        // rejected here.
        checkPathSegments(appCode);
        fh.setAppCode(appCode);
        //判断路径或等级
        if (StringUtils.isBlank(levelOrAppPath)) {
            throw new Exception("文件路径或者路径等级为空");
        }
        // Set only in the "path:" branch; it decides below whether the upload's own name becomes
        // the stored file name.
        boolean isStaticPath = false;
        List<String> levels = Arrays.asList("1", "2");
        // Only the exact strings "1" and "2" count as levels; "01" or " 1" fall through to the
        // checks below.
        if (levels.contains(levelOrAppPath)) {
            fh.setLevel(levelOrAppPath);
            FileHandleUtils.setFilePath(fh);
        } else if (levelOrAppPath.startsWith("path:")) {
            //记下原值，恢复数据时按它重新上传
            fh.setLevel(levelOrAppPath);
            // replace removes every "path:", not only the prefix; with app code "shop",
            // "path:img/logo" gives filePath "shop/img/logo", and a bare "path:" leaves just
            // "shop".
            levelOrAppPath = levelOrAppPath.replace("path:", "");
            isStaticPath = true;
            String filePath = appCode;
            if (StringUtils.isNotBlank(levelOrAppPath)) {
                filePath = filePath + "/" + levelOrAppPath;
            }
            // Checked again as a whole because the appended part comes straight from the caller.
            checkPathSegments(filePath);
            fh.setFilePath(filePath);
        } else {
            // Any other value, such as "3" or "img/logo" without the prefix, is refused.
            throw new Exception("文件路径或者路径等级错误 错误值：" + levelOrAppPath);
        }
        //处理名称类型
        String originalFilename = jarFile.getOriginalFilename();
        fh.setOriginalFilename(originalFilename);
        fh.setContentType(jarFile.getContentType());
        // No dot means no extension: the type becomes "unknown" and, for a static path, the whole
        // upload name is kept as the file name.
        if (originalFilename.lastIndexOf(".") == -1) {
            fh.setFileType("unknown");
            if (isStaticPath) {
                checkPathSegments(originalFilename);
                fh.setFileName(originalFilename);
            }
        } else {
            // Splitting at the last dot, "report.v2.pdf" yields type "pdf" and file name
            // "report.v2"; level uploads keep whatever file name fh already had.
            fh.setFileType(fileType(originalFilename));
            if (isStaticPath) {
                String fileName = originalFilename.substring(0, originalFilename.lastIndexOf("."));
                checkPathSegments(fileName);
                fh.setFileName(fileName);
            }
        }
    }

    /**
     * 校验路径中不含上级目录
     *
     * @param path
     */
    private static void checkPathSegments(String path) throws Exception {
        // A null path has nothing to check and passes.
        if (path == null) {
            return;
        }
        // Splits on both slash and backslash and trims each segment, so "a\..\b" and "a/ .. /b"
        // fail while "a..b" or "..." pass.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                throw new Exception("文件路径错误 错误值：" + path);
            }
        }
    }

    /**
     * 根据文件名称获取文件类型
     *
     * @param originalFilename
     * @return
     * @throws Exception
     */
    protected String fileType(String originalFilename) throws Exception {
        // Takes everything after the last dot; a name ending in a dot such as "photo." leaves an
        // empty suffix and fails below.
        String fileType = originalFilename.substring(originalFilename.lastIndexOf(".") + 1, originalFilename.length());
        if (Strings.isNullOrEmpty(fileType)) {
            throw new Exception("未获取到文件后缀，文件名不符合规范");
        }
        return fileType;
    }

    /**
     * 处理预览参数
     *
     * @param preview
     * @param fh
     */
    protected void analyzePreviewParam(String preview, FileHandle fh) {
        String watermark = null;
        String thumbnail = null;
        // The literal "true" or "false" sets both flags alike; any other value must be a JSON
        // object whose "watermark" and "thumbnail" keys are read separately, so
        // {"watermark":"true"} leaves thumbnail null.
        if ("true".equals(preview)) {
            watermark = "true";
            thumbnail = "true";
        } else if ("false".equals(preview)) {
            watermark = "false";
            thumbnail = "false";
        } else {
            JSONObject previewJson = JSONObject.parseObject(preview);
            watermark = previewJson.getString("watermark");
            thumbnail = previewJson.getString("thumbnail");
        }
        fh.setWatermark(watermark);
        fh.setThumbnail(thumbnail);
        // The raw preview text is kept as well, so the index can store exactly what the caller
        // sent.
        fh.setPreview(preview);
    }

    /**
     * 预览返回参数
     *
     * @param picThumbnailPaths
     * @param picPaths
     * @return
     */
    protected JSONObject preview(Object picThumbnailPaths, Object picPaths) {
        // Builds the preview part of an upload reply, pairing thumbnail and full-size picture
        // paths under fixed keys.
        JSONObject data = new JSONObject();
        data.put("previewPicThumbnailPaths", picThumbnailPaths);
        data.put("previewPicPaths", picPaths);
        return data;
    }

    /**
     * 构建FileIndex
     *
     * @param fh
     * @return
     */
    protected FileIndex fileIndex(FileHandle fh) {
        FileIndex fileIndex = new FileIndex();
        fileIndex.setIdentifier(fh.getIdentifier());
        fileIndex.setAppCode(fh.getAppCode());
        fileIndex.setLevel(fh.getLevel());
        fileIndex.setFileId(fh.getFileId());
        fileIndex.setFileName(fh.getFileName());
        fileIndex.setOriginalFileName(fh.getOriginalFilename());
        fileIndex.setFileType(fh.getFileType());
        fileIndex.setFilePath(fh.getFilePath());
        fileIndex.setContentType(fh.getContentType());
        // The length is read from the file on fh and stored as text, so fh.getFile() must already
        // be set when this runs.
        fileIndex.setFileLength(String.valueOf(fh.getFile().length()));
        fileIndex.setCompress(fh.getCompress());
        fileIndex.setPhotoType(fh.getPhotoType());
        return fileIndex;
    }

    /**
     * 构建RecordIndex
     *
     * @param identifier
     * @param originalFileName
     * @param request
     * @return
     */
    protected RecordIndex recordIndex(String identifier, String originalFileName, HttpServletRequest request) {
        RecordIndex recordIndex = new RecordIndex();
        recordIndex.setIdentifier(identifier);
        recordIndex.setOriginalFileName(originalFileName);
        recordIndex.setRequestAddr(NetUtils.getRemoteAddr(request));
        recordIndex.setRequestAgent(request.getHeader("user-agent"));
        recordIndex.setRequestMethod(request.getMethod());
        // The whole parameter map is stored as one JSON string, keeping every value sent for each
        // parameter.
        recordIndex.setRequestParams(JSONObject.toJSONString(request.getParameterMap()));
        recordIndex.setRequestUri(request.getServletPath());
        return recordIndex;
    }


    /**
     * 构建RecordErrorIndex
     *
     * @param identifier
     * @param originalFileName
     * @param request
     * @param exception
     * @return
     */
    protected RecordErrorIndex recordErrorIndex(String identifier, String originalFileName, HttpServletRequest request, String exception) {
        RecordErrorIndex recordErrorIndex = new RecordErrorIndex();
        recordErrorIndex.setIdentifier(identifier);
        recordErrorIndex.setOriginalFileName(originalFileName);
        recordErrorIndex.setRequestAddr(NetUtils.getRemoteAddr(request));
        recordErrorIndex.setRequestAgent(request.getHeader("user-agent"));
        recordErrorIndex.setRequestMethod(request.getMethod());
        recordErrorIndex.setRequestParams(JSONObject.toJSONString(request.getParameterMap()));
        recordErrorIndex.setRequestUri(request.getServletPath());
        // Same request fields as recordIndex, plus the caller's exception text.
        recordErrorIndex.setException(exception);
        return recordErrorIndex;
    }
}
