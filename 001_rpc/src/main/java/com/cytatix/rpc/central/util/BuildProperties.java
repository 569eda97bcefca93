/*
 * Spring bean exposing the timestamp property from build.properties as the build number; the file
 * may be absent from the classpath.
 */
package com.cytatix.rpc.central.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@PropertySource(value = "classpath:build.properties",ignoreResourceNotFound=true )
public class BuildProperties {

	@Value("${timestamp}")
	private String buildNumber;

	public String getBuildNumber() {
		return buildNumber;
	}
}
