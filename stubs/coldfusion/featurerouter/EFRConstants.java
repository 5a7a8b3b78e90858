/* Stand-in for the host's feature names. */
package coldfusion.featurerouter;

public class EFRConstants {
	public static final String websocket_cluster = "websocket_cluster";
}
