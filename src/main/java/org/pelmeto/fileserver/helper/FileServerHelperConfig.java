/*
 * Registers the FileServerHelper bean from fixed appCode and defaultLevel values plus the
 * fileserver.path and fileserver.preview properties. Local defaults apply when those properties
 * are unset. A RestTemplate bean must exist for the autowired field.
 */
package org.pelmeto.fileserver.helper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class FileServerHelperConfig {

	private String appCode = "xxx";//这里指定自己appCode
	private String defaultLevel = "2";//这里指定一个级别
	
	@Value("${fileserver.path:http://localhost:8081/fileserver}")
	private String fileServer;
	@Value("${fileserver.preview:http://localhost}")
	private String previewPath;

	@Autowired
	private RestTemplate restTemplate;
	@Bean
	public FileServerHelper fileServerHelper(){
		return new FileServerHelper(appCode, defaultLevel,fileServer,previewPath,restTemplate);
	}
}
