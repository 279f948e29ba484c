/*
 * Starts the webapp through PageHarness and runs one database query so a connection pool exists.
 * It then stops Tomcat and checks two things: the executor stored in the context under
 * COMPOSER_EXECUTOR is shut down, and the c3p0 registry holds no pooled data source.
 */
package com.seldetia.studio.backendlogic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mchange.v2.c3p0.C3P0Registry;

import java.util.concurrent.ExecutorService;

import org.junit.Test;

/* The listener that web.xml registers: one executor while the context runs, pools closed after */
public class ComposerServletContextListenerTest {

	@Test
	public void executorIsSharedWhileRunningAndPoolsAreClosedAfterStop() throws Exception {
		ExecutorService executor = (ExecutorService) PageHarness.start().getServletContext()
				.getAttribute(ComposerServletContextListener.COMPOSER_EXECUTOR);
		assertFalse(executor.isShutdown());
		String reply = PageHarness.postForm("dbRequest.jsp", "db_name", "composerDB", "db_query", "select 1");
		assertTrue(reply, reply.contains("db_result"));
		// The query must create at least one pooled data source, or the emptiness check after stop
		// would prove nothing.
		assertFalse(C3P0Registry.getPooledDataSources().isEmpty());

		PageHarness.stop();
		assertTrue(executor.isShutdown());
		assertTrue(C3P0Registry.getPooledDataSources().toString(), C3P0Registry.getPooledDataSources().isEmpty());
	}
}
