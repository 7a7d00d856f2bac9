package upgrade.web;

/**
 * The upgrade tool's embedded web server: the same Jetty starter as web.IotStart, here built from
 * jetty.xml (port 8080) and serving the firmware files under webRoot/FWUpgrade that the modules download.
 */
public class IotStart extends web.IotStart {
	private static IotStart instance = new IotStart();

	public static IotStart sharedInstance() {
		return instance;
	}
}
