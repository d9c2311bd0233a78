package beldetia.license;

/**
 * Stand-in for the licence server: it refuses every product, always.
 */
public class LicenseHandler {

	private static final LicenseHandler INSTANCE = new LicenseHandler();

	public static LicenseHandler getInstance() {
		return INSTANCE;
	}

	public boolean isLicensed(String product, String environment) {
		return false;
	}
}
