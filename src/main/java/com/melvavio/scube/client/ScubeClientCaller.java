/*
 * Invokes a named method on a Spring bean under a time limit and maps the outcome to a response or
 * a scube exception. The bean comes from a static context that all instances share and that setCtx
 * sets, so setCtx must run before call. The reflective call runs on a pooled thread while the
 * caller waits on its Future.
 */
package com.melvavio.scube.client;

import com.melvavio.scube.client.enums.RegResponseCode;
import com.melvavio.scube.client.model.ScubeRequest;
import com.melvavio.scube.client.model.ScubeResponse;
import com.melvavio.scube.exception.ScubeAbstractException;
import com.melvavio.scube.exception.ScubeServiceException;
import com.melvavio.scube.exception.ScubeTransportException;
import com.melvavio.scube.util.ReflectUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.context.ApplicationContext;

/**
 * scube服务调用: serviceIdentify 为 服务名_方法名，在超时时间内调用该服务的方法
 */
public class ScubeClientCaller {

	private static ApplicationContext ctx;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static void setCtx(ApplicationContext ctx) {
		ScubeClientCaller.ctx = ctx;
	}

	public ScubeResponse call(ScubeRequest request) {
		String serviceIdentify = request.getServiceIdentify();
		// Splits at the first underscore only: "userService_add" gives bean "userService" and
		// method "add", while "noSuch" gives an empty method name.
		String[] names = serviceIdentify.split("_", 2);
		String methodName = names.length > 1 ? names[1] : "";
		Future<Object> future = null;
		try {
			Object bean = ctx.getBean(names[0]);
			future = executor.submit(() -> ReflectUtil.getInvokeMethodReturn(request.getInterfaceName(), methodName,
					bean, request.getBody()));
			ScubeResponse response = new ScubeResponse(RegResponseCode.SUCCESS, "调用成功");
			response.setValue(future.get(request.getTimeout(), TimeUnit.MILLISECONDS));
			return response;
		} catch (TimeoutException e) {
			// Interrupts the worker thread if it is still running; future is set here because only
			// future.get throws TimeoutException.
			future.cancel(true);
			throw new ScubeTransportException("服务: " + serviceIdentify + " 调用超时(" + request.getTimeout() + " ms)");
		} catch (Exception e) {
			Throwable cause = e;
			// Strips the Future and reflection wrappers, so a ScubeBizException thrown by the
			// service is rethrown as itself and keeps BIZ_EXCEPTION.
			while ((cause instanceof ExecutionException || cause instanceof InvocationTargetException)
					&& cause.getCause() != null) {
				cause = cause.getCause();
			}
			if (cause instanceof ScubeAbstractException) {
				throw (ScubeAbstractException) cause;
			}
			throw new ScubeServiceException("服务: " + serviceIdentify + " 调用失败: " + cause, cause);
		}
	}
}
