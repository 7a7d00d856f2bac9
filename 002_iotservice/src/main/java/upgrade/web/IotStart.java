package upgrade.web;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

/**
 * The upgrade tool's embedded web server: Jetty built from jetty.xml (port 8080), serving the
 * firmware files under webRoot/FWUpgrade that the modules download.
 */
public class IotStart implements Runnable {
	private static Logger logger = Logger.getLogger(IotStart.class);
	private static IotStart instance = new IotStart();

	private String jettyXml;
	private String webRoot;
	private String webXml;
	private String webDefaultXml;

	public static IotStart sharedInstance() {
		return instance;
	}

	public void setConfig(String jettyXml, String webRoot, String webXml, String webDefaultXml) {
		this.jettyXml = jettyXml;
		this.webRoot = webRoot;
		this.webXml = webXml;
		this.webDefaultXml = webDefaultXml;
	}

	@Override
	public void run() {
		try {
			XmlConfiguration cfg = new XmlConfiguration(Resource.newResource(jettyXml));
			Server server = (Server) cfg.configure();
			WebAppContext ctx = new WebAppContext();
			ctx.setContextPath("/");
			ctx.setResourceBase(webRoot);
			ctx.setDescriptor(webXml);
			ctx.setDefaultsDescriptor(webDefaultXml);
			ctx.setParentLoaderPriority(true);
			server.setHandler(ctx);
			server.start();
			logger.info("Web server started: " + jettyXml);
			server.join();
		} catch (Exception e) {
			logger.error("Web server failed: " + jettyXml, e);
		}
	}
}
