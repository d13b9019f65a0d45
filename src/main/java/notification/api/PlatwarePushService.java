/*
 * Entry point for one notification run: loading the class configures log4j from an XML file, then
 * main sets the database details and processes the queued notifications once.
 */
package notification.api;

import notification.util.HibernateUtil;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public class PlatwarePushService {
	
	public static final Logger log = Logger
			.getLogger(PlatwarePushService.class
					.getSimpleName());
	
	static {
		try {
			DOMConfigurator.configure("resources/log4j.xml");
			log.info("Logging has been implemented");
		} catch (Exception e) {
			// A failed configuration is only logged, so the process still continues to main.
			log.error(e);
		}
	}

	public static void main(String[] args) {
		HibernateUtil.setDBDetails();
		PlatwareNotification.processNotification();
	}
}
