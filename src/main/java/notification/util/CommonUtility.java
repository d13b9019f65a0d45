package notification.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;

/**
 * Small helpers shared by the notification classes.
 */
public class CommonUtility {

	private static final String SALT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * One shared generator; SecureRandom is safe to use from several threads.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private CommonUtility() {
	}

	/**
	 * The printed stack trace of the exception, as text for the logs.
	 */
	public static String getStackTrace(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Turns a hex-encoded value of connection.xml, two hex digits a character, back to text.
	 */
	public static String hexToString(String hex) {
		StringBuilder text = new StringBuilder();
		// A trailing odd digit is dropped: "41424" gives "AB". A non-hex pair throws
		// NumberFormatException.
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			text.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return text.toString();
	}

	/**
	 * A random id of the given length made of upper-case letters and digits.
	 */
	public static String getSaltString(int length) {
		StringBuilder salt = new StringBuilder();
		// A length of 0 or less gives "". With 36 symbols, 6 characters give 36^6 = 2,176,782,336
		// ids.
		while (salt.length() < length) {
			salt.append(SALT_CHARS.charAt(RANDOM.nextInt(SALT_CHARS.length())));
		}
		return salt.toString();
	}
}
