/*
 * Stand-in for the host's password utility: holds the host's current seed, tells observers of
 * seed changes and encrypts with AES under a key derived from the seed.
 */
package coldfusion.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Observable;
import java.util.Observer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordUtils extends Observable {
	private static final PasswordUtils instance = new PasswordUtils();
	private static final SecureRandom random = new SecureRandom();
	private String seed = System.getProperty("coldfusion.seed", "0123456789ABCDEF");

	public static PasswordUtils getInstance() {
		return instance;
	}

	/** An observer is told the current seed as soon as it is added. */
	@Override
	public synchronized void addObserver(Observer o) {
		super.addObserver(o);
		o.update(this, seed);
	}

	/** The host changes its seed: every observer gets the new seed string. */
	public void setSeed(String newSeed) {
		seed = newSeed;
		setChanged();
		notifyObservers(newSeed);
	}

	public static String encryptPassword(String password, String seed) {
		try {
			byte[] iv = new byte[12];
			random.nextBytes(iv);
			Cipher c = cipher(Cipher.ENCRYPT_MODE, seed, iv);
			byte[] enc = c.doFinal(password.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(iv, iv.length + enc.length);
			System.arraycopy(enc, 0, out, iv.length, enc.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** An empty password has nothing to decrypt: it stays empty. */
	public static String decryptPassword(String encrypted, String seed) {
		if (encrypted.isEmpty())
			return "";
		try {
			byte[] in = Base64.getDecoder().decode(encrypted);
			Cipher c = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(in, 12));
			return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String reEncryptWithNewSeed(String encrypted, String oldSeed, String newSeed) throws Exception {
		return encryptPassword(decryptPassword(encrypted, oldSeed), newSeed);
	}

	/** The stand-in has one algorithm, so the old algorithm and version do not change the decryption. */
	public static String reEncryptWithNewSeed(String encrypted, String oldSeed, String newSeed, String oldAlgorithm,
			int majorVersion, int minorVersion) throws Exception {
		return reEncryptWithNewSeed(encrypted, oldSeed, newSeed);
	}

	private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
		String s = seed == null ? instance.seed : seed;
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
		c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return c;
	}
}
