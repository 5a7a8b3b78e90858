/*
 * Stand-in for the host's application scope. The host's template language cannot run here, so an
 * application is a Java object: its public fields are its settings and its onWSAuthenticate method
 * is its authenticate handler. Its path is its package's directory under the web root.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class ApplicationScope {
	private final Object component;
	private final ServletContext servletContext;
	private final Struct settings = new Struct();

	public ApplicationScope(Object component, ServletContext servletContext) {
		this.component = component;
		this.servletContext = servletContext;
		try {
			for (Field f : component.getClass().getFields()) {
				if (!Modifier.isStatic(f.getModifiers())) settings.put(f.getName(), f.get(component));
			}
		} catch (IllegalAccessException e) {
			throw new ApplicationException(e);
		}
	}

	public String getName() {
		return (String) settings.get("name");
	}

	public Map getApplicationSettingsMap() {
		return settings;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public String getApplicationPath() {
		String pkg = component.getClass().getPackageName().replace('.', File.separatorChar);
		return new File(servletContext.getRealPath("/"), pkg).getPath();
	}

	public EventInvoker getEventInvoker() {
		return new EventInvoker();
	}

	public class EventInvoker {
		public boolean onWebsocketAuthenticate(Object[] args, FusionContext context) throws Throwable {
			return Cast._boolean(new TemplateProxy(component).invoke("onWSAuthenticate", args, context.pageContext), false);
		}
	}
}
