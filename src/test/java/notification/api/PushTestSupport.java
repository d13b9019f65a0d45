/*
 * Every helper does its database work through inTransaction on the session factory's current
 * session, which the static block configures once from connection.xml through
 * HibernateUtil.setDBDetails. A test builds rows with defn, register and center, stores queue rows
 * with queue, runs one drain, reads results with rows or history and deletes them by org id with
 * cleanUp. Rows are only ever found by org id, so random org ids keep tests and runs apart.
 */
package notification.api;

import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import notification.model.PushNotificationCenter;
import notification.model.PushNotificationDefn;
import notification.model.PushNotificationUserDefinition;
import notification.util.CommonUtility;
import notification.util.HibernateUtil;

import org.hibernate.Session;

/**
 * Database set-up shared by the tests: the settings of resources/connection.xml, queue rows and
 * clean-up by org id.
 */
class PushTestSupport {

	/** Device tokens that stubs/tokens lists. */
	static final String ANDROID_TOKEN = "android-device-token-1";
	/**
	 * 64 hex digits, the 32-byte token that an APNs binary frame carries; the push server matches
	 * it in upper-case hex.
	 */
	static final String IPHONE_TOKEN = "1F2E3D4C5B6A79881F2E3D4C5B6A79881F2E3D4C5B6A79881F2E3D4C5B6A7988";

	static {
		// Class initialisation runs this before any helper, so the session factory has its
		// settings before first use.
		HibernateUtil.setDBDetails();
	}

	static String newOrgId() {
		// "TEST" plus 6 characters from A–Z and 0–9, about 2.18 billion (36^6) possible ids, so
		// separate runs rarely share one.
		return "TEST" + CommonUtility.getSaltString(6);
	}

	static <T> T inTransaction(Function<Session, T> work) {
		Session session = HibernateUtil.getSessionFactory().getCurrentSession();
		session.beginTransaction();
		try {
			T result = work.apply(session);
			session.getTransaction().commit();
			return result;
		} catch (RuntimeException e) {
			session.getTransaction().rollback();
			throw e;
		}
	}

	/** A definition of org/app APP1 with both platforms on, as the push stand-in accepts it. */
	static PushNotificationDefn defn(String orgId) {
		PushNotificationDefn defn = new PushNotificationDefn();
		defn.setOrgId(orgId);
		defn.setAppId("APP1");
		defn.setApiKey("server-key");
		defn.setApnsCertifiedFilePath(Paths.get("stubs/generated/device.p12").toAbsolutePath().toString());
		defn.setApnsFilePassword("<certificate-password>");
		defn.setIsNotificationForAndroid("Y");
		defn.setIsNotificationForIos("Y");
		return defn;
	}

	static Map<String, String> register(String orgId, String appId, String loginId, String deviceKey, String platform) {
		PushNotificationUserDefinition device = new PushNotificationUserDefinition();
		device.setOrgId(orgId);
		device.setAppId(appId);
		device.setLoginId(loginId);
		device.setDeviceKey(deviceKey);
		device.setPlatform(platform);
		// registerDevice works in the caller's session, so its save commits when inTransaction
		// commits, after it returns its answer.
		return inTransaction(session -> PlatwareNotification.registerDevice(device, session));
	}

	static PushNotificationCenter center(String orgId, String appId, String loginId) {
		PushNotificationCenter center = new PushNotificationCenter();
		center.setOrgId(orgId);
		center.setAppId(appId);
		// "*" addresses every registered login of the org/app, and null gives a row that cannot be
		// sent.
		center.setLoginId(loginId);
		center.setTitle("Title");
		center.setNotificationContent("Content");
		center.setCreateTimestamp(new Timestamp(System.currentTimeMillis()));
		return center;
	}

	static int queue(PushNotificationCenter center) {
		// save returns the generated id as a Serializable, here an Integer, which later queries
		// use to find the row.
		return (Integer) inTransaction(session -> session.save(center));
	}

	/**
	 * The history rows of an org as [deviceKey, status, remarks, serverRequestData], once there are
	 * as many as expected: the drain does not wait for its send threads.
	 */
	@SuppressWarnings("unchecked")
	static List<Object[]> history(String orgId, int expected) throws InterruptedException {
		List<Object[]> rows = null;
		// At most 100 reads 200 ms apart, about 20 seconds; with too few rows it returns the last
		// read, so the caller's assertions show the shortfall.
		for (int i = 0; i < 100 && (rows == null || rows.size() < expected); i++) {
			Thread.sleep(200);
			rows = inTransaction(session -> session.createQuery("select deviceKey, status, remarks, serverRequestData from PushNotificationCenterHistory where orgId = :orgId order by deviceKey")
					.setParameter("orgId", orgId).list());
		}
		return rows;
	}

	static List<?> rows(String entity, String orgId) {
		// The entity name goes into the HQL text, so pass an entity class name such as
		// "PushNotificationCenter", not a table name.
		return inTransaction(session -> session.createQuery("from " + entity + " where orgId = :orgId")
				.setParameter("orgId", orgId).list());
	}

	static void drain() {
		// One drain of the queue on this thread, using the service's own entry point.
		PlatwarePushService.main(new String[0]);
	}

	static void cleanUp(String orgId) {
		// Native SQL, so these are table names; each delete commits on its own.
		for (String table : new String[] { "PUSH_NOTIFICATION_CENTER", "PUSH_NOTIFICATION_CENTER_HISTORY", "PUSH_NOTIFICATION_DEFN", "PUSH_NOTIFICATION_USER_DEFINITION" }) {
			inTransaction(session -> session.createSQLQuery("delete from " + table + " where ORG_ID = :orgId")
					.setParameter("orgId", orgId).executeUpdate());
		}
	}
}
