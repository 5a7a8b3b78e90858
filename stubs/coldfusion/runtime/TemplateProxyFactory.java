/*
 * Stand-in for the host's component loader. A component is a Java class named by its dotted path
 * relative to the web root (the current servlet context's real path of "/"); its file is that
 * path with a .cfc ending, which need not exist.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

public class TemplateProxyFactory {
	/** Resolves name against the current page's directory first, then the web root. */
	public static File getTemplateFile(String name, Object pageContext) {
		File webRoot = webRoot();
		String relative = name.replace('.', '/') + ".cfc";
		String pagePath = FusionContext.getCurrent().getPagePath();
		if (pagePath != null) {
			File page = new File(pagePath);
			File candidate = new File(page.isFile() ? page.getParentFile() : page, relative);
			if (componentClass(webRoot, candidate) != null) return candidate;
		}
		File candidate = new File(webRoot, relative);
		if (componentClass(webRoot, candidate) != null) return candidate;
		throw new CfJspPage.NoSuchTemplateException(name);
	}

	public static TemplateProxy resolveFile(Object pageContext, File file) throws Exception {
		Class<?> c = componentClass(webRoot(), file);
		if (c == null) throw new CfJspPage.NoSuchTemplateException(file.getPath());
		return new TemplateProxy(c.getDeclaredConstructor().newInstance());
	}

	static File webRoot() {
		return new File(FusionContext.getCurrent().getServletContext().getRealPath("/"));
	}

	/** The class standing for the component file, or null when there is none. */
	static Class<?> componentClass(File webRoot, File file) {
		try {
			Path root = webRoot.getCanonicalFile().toPath();
			Path path = file.getCanonicalFile().toPath();
			String name = root.relativize(path).toString();
			if (!path.startsWith(root) || !name.endsWith(".cfc")) return null;
			name = name.substring(0, name.length() - 4).replace(File.separatorChar, '.');
			return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
		} catch (IOException | ClassNotFoundException | LinkageError e) {
			return null;
		}
	}
}
