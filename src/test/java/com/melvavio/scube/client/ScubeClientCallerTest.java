/*
 * Checks that ScubeClientCaller reports a timeout as a transport error and passes a service's own
 * scube exception through unchanged, using a bean registered in a static Spring context.
 */
package com.melvavio.scube.client;

import static org.junit.Assert.assertThrows;

import com.melvavio.scube.client.model.ScubeRequest;
import com.melvavio.scube.exception.ScubeBizException;
import com.melvavio.scube.exception.ScubeTransportException;

import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

public class ScubeClientCallerTest {

	public static class Slow {
		public void sleep(long ms) throws InterruptedException {
			Thread.sleep(ms);
		}

		public void refuse() {
			throw new ScubeBizException("拒绝");
		}
	}

	private void call(String serviceIdentify, String body, long timeout) {
		ScubeRequest request = new ScubeRequest();
		request.setServiceIdentify(serviceIdentify);
		request.setInterfaceName(Slow.class.getName());
		request.setBody(body);
		request.setTimeout(timeout);
		// Uses the shared caller, whose context the test sets through setCtx.
		ScubeClientCallerFactory.get().call(request);
	}

	@Test
	public void timeoutAndServiceExceptionsPassOnWithTheirOwnKind() {
		StaticApplicationContext ctx = new StaticApplicationContext();
		ctx.registerSingleton("slow", Slow.class);
		ScubeClientCaller.setCtx(ctx);
		// The body "2000" becomes the long argument, so the 2000 ms sleep outlasts the 50 ms
		// limit.
		assertThrows(ScubeTransportException.class, () -> call("slow_sleep", "2000", 50));
		assertThrows(ScubeBizException.class, () -> call("slow_refuse", null, 2000));
	}
}
