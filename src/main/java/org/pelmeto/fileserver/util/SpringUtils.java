/*
 * Spring hands the application context to this component when it starts. The context is kept in a
 * static field so that static code can read the Environment.
 */
package org.pelmeto.fileserver.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 供静态方法读取spring上下文
 */
@Component
public class SpringUtils implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) {
		applicationContext = context;
	}

	/**
	 * 当前运行上下文的配置
	 */
	public static Environment environment() {
		// Throws NullPointerException if it is called before Spring has set the context.
		return applicationContext.getEnvironment();
	}
}
