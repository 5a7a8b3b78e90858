/*
 * Stand-in for the host application server: the example start. Given the configuration directory,
 * the web root and application class names, it starts an OSGi framework (Felix), starts the
 * bundle's Activator with its BundleContext, starts each application, and runs until stopped.
 */
package coldfusion.server;

import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.EventListeners;
import coldfusion.server.felix.FelixUtil;
import coldfusion.websocket.activator.Activator;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Constants;

public class StandaloneHost {
	private final Felix felix;
	private final Activator activator = new Activator();

	public StandaloneHost(File configDir, File webRoot, String... applications) throws Exception {
		configDir.mkdirs();
		File config = new File(configDir, "neo-websocket.xml");
		if (!config.exists()) {
			try (InputStream in = StandaloneHost.class.getResourceAsStream("/neo-websocket.xml")) {
				Files.copy(in, config.toPath());
			}
		}
		System.setProperty("coldfusion.config.dir", configDir.getAbsolutePath());
		ServletContext context = servletContext(webRoot.getCanonicalFile());
		FelixUtil.setServletContext(context);
		felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, new File(configDir, "felix-cache").getPath(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		felix.start();
		activator.start(felix.getBundleContext());
		for (String application : applications) {
			Object component = Class.forName(application).getDeclaredConstructor().newInstance();
			EventListeners.fireBeforeApplicationStart(new ApplicationScope(component, context));
		}
	}

	public void stop() throws Exception {
		activator.stop(felix.getBundleContext());
		felix.stop();
		felix.waitForStop(5000);
	}

	/** The host's servlet context: only the real path under the web root is served. */
	static ServletContext servletContext(File webRoot) {
		return (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getRealPath":
						return new File(webRoot, (String) args[0]).getPath();
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					case "toString":
						return "ServletContext on " + webRoot;
					default:
						return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
					}
				});
	}

	/** Arguments: configuration directory, web root, application class names. Runs until stopped. */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: StandaloneHost <config dir> <web root> [application class ...]");
			System.exit(2);
		}
		org.apache.log4j.BasicConfigurator.configure();
		org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO);
		new File(args[1]).mkdirs();
		String[] applications = java.util.Arrays.copyOfRange(args, 2, args.length);
		StandaloneHost host = new StandaloneHost(new File(args[0]), new File(args[1]), applications);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				host.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		Thread.currentThread().join();
	}
}
