/* Stand-in for the host's resource bundle reader: reads RB.properties in the class's package. */
package coldfusion.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class RB {
	/** classOrInstance names the package whose RB.properties holds key; args are formatted in. */
	public static String getString(Object classOrInstance, String key, Object... args) {
		Class<?> c = classOrInstance instanceof Class ? (Class<?>) classOrInstance : classOrInstance.getClass();
		String bundle = c.getPackage().getName() + ".RB";
		try {
			String pattern = ResourceBundle.getBundle(bundle, Locale.ROOT, c.getClassLoader()).getString(key);
			return args.length == 0 ? pattern : new MessageFormat(pattern, Locale.ROOT).format(args);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
