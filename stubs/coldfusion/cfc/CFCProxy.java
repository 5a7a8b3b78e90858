/* Stand-in for the host's component invoker: calls a function of the component at the current request's template path. */
package coldfusion.cfc;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;

import java.io.File;

public class CFCProxy {
	private final String name;
	private boolean autoFlush = true;

	public CFCProxy(String name, boolean invokeOnRequestPath) {
		this.name = name;
	}

	public void setAutoFlush(boolean autoFlush) {
		this.autoFlush = autoFlush;
	}

	public Object invoke(String method, Object[] args) throws Throwable {
		FusionContext context = FusionContext.getCurrent();
		File template = new File(((DummyHttpServletRequest) context.getRequest()).getServletPath());
		TemplateProxy proxy = TemplateProxyFactory.resolveFile(context.pageContext, template);
		return proxy.invoke(method, args, context.pageContext);
	}
}
