/*
 * Exposes two GET endpoints that act as clients of a file service on localhost port 8081 through
 * the injected RestTemplate. "del" forwards a file id as the form field "filePath" to the delete
 * endpoint and answers "true" or "false". "test" copies test.png into a temporary file and posts
 * it as multipart form data with fixed upload options. It then answers with the upload response as
 * JSON text, or null if nothing was sent or an error occurred.
 */
package org.pelmeto.fileserver.test.controller;

import cn.hutool.core.io.FileUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.pelmeto.fileserver.util.MultipartFileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Controller;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class TestController {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private RestTemplate restTemplate;

    private boolean delete(String fileId) {
        // A blank or null id returns false without making any request.
        if (StringUtils.isNotBlank(fileId)) {
            MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
            params.add("filePath", fileId);
            JSONObject resJson = restTemplate.postForObject("http://localhost:8081/fileserver/file/delete", params,
                    JSONObject.class);
            // The code is compared as a string. "200" means success, "500" logs the service's
            // message, and any other code returns false silently.
            if ("200".equals(resJson.getString("code"))) {
                return true;
            } else if ("500".equals(resJson.getString("code"))) {
                logger.error(resJson.getString("message"));
            }
        }
        return false;
    }

    @RequestMapping(value = "del", method = RequestMethod.GET)
    @ResponseBody
    public String del(@RequestParam String fileId) {
        // String.valueOf turns the boolean into the text "true" or "false".
        return String.valueOf(delete(fileId));
    }

    @RequestMapping(value = "test", method = RequestMethod.GET)
    @ResponseBody
    public String test() {

        JSONObject resJSON = null;
        try {
            String requestPath = "http://localhost:8081/fileserver/appfile/upload";

            String fileName = "test.png";
            File sourceFile = FileUtil.file(fileName);
            MultipartFile multipartFile = MultipartFileUtils.change(sourceFile);

            // The loop handles each file; with this one-element array it runs once.
            MultipartFile[] files = { multipartFile };
            if (files != null && files.length > 0) {
                for (MultipartFile file : files) {
                    // 获取原文件名
                    String originalFilename = file.getOriginalFilename();
                    // 获取文件大小(字节)
                    String fileSize = String.valueOf(file.getSize());

                    // A zero-byte file sends nothing, so resJSON stays null and the endpoint
                    // returns null.
                    if (Integer.valueOf(fileSize) != 0) {
                        // The extension keeps its dot, so "test.png" gives ".png" as the temporary
                        // file's suffix.
                        String fileExt = originalFilename.substring(originalFilename.lastIndexOf('.'));
                        // createTempFile adds a unique part between prefix and suffix, for example
                        // rg_user_temp_123.png.
                        File temFile = File.createTempFile("rg_user_temp_", fileExt);
                        // 上传出错时也删除临时文件
                        try {
                            // The upload is written to disk so a FileSystemResource can stream it
                            // as a multipart part.
                            file.transferTo(temFile);
                            FileSystemResource resource = new FileSystemResource(temFile);

                            MultiValueMap<String, Object> param = new LinkedMultiValueMap<>();
                            // Putting a Resource in the map makes RestTemplate send
                            // multipart/form-data, with the file under the part name "jarFile".
                            param.add("jarFile", resource);
                            param.add("appCode", "rg_app_user");
                            param.add("level", "2");
                            param.add("preview", "false");
                            param.add("compress", "false");
                            param.add("photoType", "column");
                            // Each response overwrites resJSON, so only the last file's response
                            // is returned.
                            resJSON = restTemplate.postForObject(requestPath, param, JSONObject.class);
                            System.out.println("返回值 - " + resJSON.toJSONString());
                            String filePath = resJSON.getString("filePath");
                            System.out.println("filePath - " + filePath);
                        } finally {
                            // This runs in finally, so the temporary file is deleted whether the
                            // upload succeeds or throws.
                            temFile.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are printed rather than rethrown, so the endpoint still answers with
            // whatever resJSON holds.
            e.printStackTrace();
        }
        return resJSON == null ? null : resJSON.toJSONString();
    }
}
