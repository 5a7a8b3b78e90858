/* Stand-in for the host's base service: keeps settings as an XML file (java.beans XMLEncoder). */
package coldfusion.server;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class ServiceBase {
	private boolean started;
	private boolean enableWatch;
	private File watchFile;

	public void start() throws ServiceException {
		started = true;
	}

	public boolean isStarted() {
		return started;
	}

	public void setEnableWatch(boolean enableWatch) {
		this.enableWatch = enableWatch;
	}

	public void setWatchFile(File watchFile) {
		this.watchFile = watchFile;
	}

	/** Called by a ConfigMap whose setting changed. */
	public abstract void store(Object key, Object value, Object oldValue) throws ServiceException;

	protected void serialize(Map settings, File file) throws ServiceException {
		try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
			encoder.writeObject(new HashMap<Object, Object>(settings));
		} catch (IOException e) {
			throw new ServiceException(e);
		}
	}

	/** The stand-in host has no other nodes to broadcast to, so it stores the whole map. */
	protected void serialize(Map settings, File file, boolean broadcast, Object key, Object value, Object oldValue)
			throws ServiceException {
		serialize(settings, file);
	}

	/** A missing file gives an empty map. */
	protected Object deserialize(File file) throws ServiceException {
		ConfigMap map = new ConfigMap();
		if (!file.exists()) {
			return map;
		}
		try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)))) {
			map.putAll((Map) decoder.readObject());
			return map;
		} catch (IOException | RuntimeException e) {
			throw new ServiceException(e);
		}
	}

	/** The second form reads the same file; the stand-in keeps every value as stored. */
	protected Object deserialize(File file, boolean raw) throws ServiceException {
		return deserialize(file);
	}
}
