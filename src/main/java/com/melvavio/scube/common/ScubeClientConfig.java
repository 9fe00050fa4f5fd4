/*
 * Holds client-wide settings: the default call timeout in milliseconds and the directory where
 * files and export templates are kept, both set through setters.
 */
package com.melvavio.scube.common;

/**
 * scube客户端配置
 */
public class ScubeClientConfig {

	// 默认调用超时时间(ms)
	private long requestTimeout;

	// 文件存放目录(导出的Excel模版须在其中)
	private String storeFilePath;

	public long getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(long requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public String getStoreFilePath() {
		return storeFilePath;
	}

	public void setStoreFilePath(String storeFilePath) {
		this.storeFilePath = storeFilePath;
	}
}
