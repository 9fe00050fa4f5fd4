/*
 * Gives controllers a shared way to turn an HTTP request into a ScubeRequest.
 */
package com.melvavio.scube.client.web;

import com.melvavio.scube.client.model.ScubeRequest;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 控制器基类
 */
public abstract class BaseController {

	/**
	 * 由HTTP请求组装scube请求: 应用内路径(去掉开头的/)为服务标识，参数data为请求体
	 */
	protected ScubeRequest bulidScubeRequest(HttpServletRequest request) {
		ScubeRequest scubeRequest = new ScubeRequest();
		// Drops the context path: context "/app" with URI "/app/userService_add" gives
		// "/userService_add", and then "userService_add".
		String path = request.getRequestURI().substring(request.getContextPath().length());
		scubeRequest.setServiceIdentify(StringUtils.removeStart(path, "/"));
		scubeRequest.setInterfaceName(request.getParameter("interfaceName"));
		scubeRequest.setBody(request.getParameter("data"));
		String timeout = request.getParameter("timeout");
		// A blank or absent timeout leaves 0; a non-numeric one throws NumberFormatException.
		if (StringUtils.isNotBlank(timeout)) {
			scubeRequest.setTimeout(Long.parseLong(timeout.trim()));
		}
		return scubeRequest;
	}
}
