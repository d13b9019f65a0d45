package notification.api;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.List;
import java.util.function.Function;

import notification.model.PushNotificationCenter;
import notification.util.CommonUtility;
import notification.util.HibernateUtil;

import org.hibernate.Session;

/**
 * Database set-up shared by the tests: the settings of resources/connection.xml, the queue table,
 * queue rows and clean-up by org id.
 */
class PushTestSupport {

	static {
		HibernateUtil.setDBDetails();
		inTransaction(session -> {
			try {
				return session.createSQLQuery(new String(Files.readAllBytes(Paths.get("resources/push_notification_center.sql")))).executeUpdate();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	static String newOrgId() {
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

	static int queue(String orgId, String appId, String loginId, Timestamp timeToSend) {
		PushNotificationCenter center = new PushNotificationCenter();
		center.setOrgId(orgId);
		center.setAppId(appId);
		center.setLoginId(loginId);
		center.setTitle("Title");
		center.setNotificationContent("Content");
		center.setCreateTimestamp(new Timestamp(System.currentTimeMillis()));
		center.setTimeToSend(timeToSend);
		return (Integer) inTransaction(session -> session.save(center));
	}

	static List<?> rows(String entity, String orgId) {
		return inTransaction(session -> session.createQuery("from " + entity + " where orgId = :orgId")
				.setParameter("orgId", orgId).list());
	}

	/** Runs PlatwarePushService in a thread of its own, as each run leaves its thread's session. */
	static void drain() throws InterruptedException {
		Throwable[] failure = new Throwable[1];
		Thread run = new Thread(() -> PlatwarePushService.main(new String[0]));
		run.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
		run.start();
		run.join(60000);
		if (failure[0] != null)
			throw new AssertionError("the drain failed", failure[0]);
	}

	static void cleanUp(String orgId) {
		for (String table : new String[] { "PUSH_NOTIFICATION_CENTER", "PUSH_NOTIFICATION_CENTER_HISTORY", "PUSH_NOTIFICATION_DEFN", "PUSH_NOTIFICATION_USER_DEFINITION" }) {
			inTransaction(session -> session.createSQLQuery("delete from " + table + " where ORG_ID = :orgId")
					.setParameter("orgId", orgId).executeUpdate());
		}
	}
}
