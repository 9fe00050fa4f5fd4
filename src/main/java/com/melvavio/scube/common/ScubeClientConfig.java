package com.melvavio.scube.common;

/**
 * scube客户端配置
 */
public class ScubeClientConfig {

	// 默认调用超时时间(ms)
	private long requestTimeout;

	public long getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(long requestTimeout) {
		this.requestTimeout = requestTimeout;
	}
}
