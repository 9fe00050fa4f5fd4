/*
 * Hands out one shared ScubeClientCaller, created when the class loads, to every caller.
 */
package com.melvavio.scube.client;

/**
 * 取得scube服务调用者
 */
public class ScubeClientCallerFactory {

	private static final ScubeClientCaller CALLER = new ScubeClientCaller();

	public static ScubeClientCaller get() {
		return CALLER;
	}
}
