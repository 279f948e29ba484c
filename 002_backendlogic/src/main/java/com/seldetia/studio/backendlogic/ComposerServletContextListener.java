/*
 * Ties an executor and the c3p0 pools to the web application's lifecycle. Startup creates a cached
 * thread pool and publishes it as a context attribute under COMPOSER_EXECUTOR. Shutdown stops that
 * pool, then closes every pooled data source registered with c3p0.
 */
package com.seldetia.studio.backendlogic;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.PooledDataSource;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.Logger;

public class ComposerServletContextListener implements ServletContextListener {
  /**
   * Attribute name under which other code can fetch the shared executor from the ServletContext.
   */
  public static final String COMPOSER_EXECUTOR = "COMPOSER_EXECUTOR";
	private static final Logger logger = BackendLogManager.getLogger("dbRequest");
  private ExecutorService executor;

	public void contextDestroyed(ServletContextEvent event) {
    logger.trace("Context destroyed "+ event.getServletContext().getContextPath());
    // shutdown lets tasks already submitted finish but accepts no new ones; it does not wait for
    // them to complete.
    executor.shutdown();
		logger.info("Closing Pooled Data Sources one by one:");
		Set pooledDataSources = C3P0Registry.getPooledDataSources();
		for (Object pooledDataSource : pooledDataSources) {
		    try {
		    	logger.info("Closing Pooled Data Source:"+ pooledDataSource.toString());
                // A registry entry that is not a PooledDataSource throws here and is caught, so
                // one failure does not stop the remaining sources from being closed.
                PooledDataSource pd = (PooledDataSource) pooledDataSource;
		        pd.close(); 
		    } catch(Exception e) {
		    	logger.info("No thread was open...");
		    }
		}
		logger.info("Close Success");
	}

	public void contextInitialized(ServletContextEvent event) {
    logger.trace("Context initialized "+ event.getServletContext().getContextPath());
    ServletContext context = event.getServletContext();
    // Threads are created on demand and reused; the instance is kept in the field so
    // contextDestroyed can shut down the same pool it published.
    executor = Executors.newCachedThreadPool();
    context.setAttribute(COMPOSER_EXECUTOR, executor );
	}

}
