/* Stand-in for the host application server's logger: hands each message on to log4j. */
package coldfusion.log;

public class Logger {
	private final org.apache.log4j.Logger log;
	private volatile boolean loggingEnabled = true;

	public Logger(String name) {
		log = org.apache.log4j.Logger.getLogger(name);
	}

	/** When false, the logger drops its messages. */
	public void setLoggingEnabled(boolean enabled) {
		loggingEnabled = enabled;
	}

	public void info(Object message) {
		if (loggingEnabled) log.info(message);
	}

	public void info(String message, Throwable t) {
		if (loggingEnabled) log.info(message, t);
	}

	public void error(Object message) {
		if (!loggingEnabled) return;
		if (message instanceof Throwable) log.error(((Throwable) message).getMessage(), (Throwable) message);
		else log.error(message);
	}

	public void error(String message, Throwable t) {
		if (loggingEnabled) log.error(message, t);
	}
}
