/* Stand-in for the host's edition (licence) check: this edition has no clustering, so it always refuses. */
package coldfusion.featurerouter;

public class FeatureRouter {
	private static final FeatureRouter instance = new FeatureRouter();

	public static FeatureRouter getInstance() {
		return instance;
	}

	public void allowFeature(String feature, Object context) {
		throw new UnsupportedOperationException("The feature " + feature + " is not available in this edition.");
	}
}
