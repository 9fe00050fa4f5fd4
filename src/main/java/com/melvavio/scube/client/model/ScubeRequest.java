/*
 * Holds one service call as built from an HTTP request: which bean method to run, the interface to
 * find it on, its JSON arguments and a time limit.
 */
package com.melvavio.scube.client.model;

/**
 * scube请求
 */
public class ScubeRequest {

	// 服务标识: 服务名_方法名
	private String serviceIdentify;
	// 服务接口名
	private String interfaceName;
	// 参数的JSON文本
	private String body;
	// 超时时间(ms)，0表示未设置
	private long timeout;

	public String getServiceIdentify() {
		return serviceIdentify;
	}

	public void setServiceIdentify(String serviceIdentify) {
		this.serviceIdentify = serviceIdentify;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * ScubeClientCaller passes this to Future.get as milliseconds.
	 */
	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
