/*
 * Each test seeds definitions, devices and queued rows under fresh org ids, runs one drain, then
 * reads the history table. Sends finish on other threads, so results are read through
 * PushTestSupport.history, which polls until enough rows appear. After each test cleanUp removes
 * the rows of both org ids.
 */
package notification.api;

import static notification.api.PushTestSupport.ANDROID_TOKEN;
import static notification.api.PushTestSupport.IPHONE_TOKEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.sql.Timestamp;
import java.util.List;

import notification.model.PushNotificationCenter;
import notification.model.PushNotificationDefn;

import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.MySQLDialect;
import org.junit.After;
import org.junit.Test;

/**
 * Drains of the queue through PlatwarePushService, sending to the push stand-in of stubs/.
 */
public class PlatwarePushServiceTest {

	/**
	 * A second org lets one drain handle a failing definition and a working one together.
	 */
	private final String orgId = PushTestSupport.newOrgId();
	private final String otherOrgId = PushTestSupport.newOrgId();

	@After
	public void cleanUp() {
		PushTestSupport.cleanUp(orgId);
		PushTestSupport.cleanUp(otherOrgId);
	}

	@Test
	public void aQueuedRowWithoutDefinitionStaysQueued() throws Exception {
		PushTestSupport.queue(PushTestSupport.center(orgId, "APP1", "*"));

		PushTestSupport.drain();

		List<?> queued = PushTestSupport.rows("PushNotificationCenter", orgId);
		assertEquals(1, queued.size());
		// The drain marks a row it picked up with a batch identifier even when no definition lets
		// it send.
		assertNotNull("claimed by the drain", ((PushNotificationCenter) queued.get(0)).getBatchIdentifier());
	}

	@Test
	public void theDrainSendsToEachDeviceAndRecordsTheAnswers() throws Exception {
		PlatwareNotification.registerNotificationDefn(PushTestSupport.defn(orgId));
		PushTestSupport.register(orgId, "APP1", "USER1", ANDROID_TOKEN, "ANDROID");
		PushTestSupport.register(orgId, "APP1", "USER2", IPHONE_TOKEN, "IPHONE");
		// One row for USER1 plus a broadcast ("*") give three sends: two to USER1's Android token
		// and one to USER2's iPhone token.
		PushTestSupport.queue(PushTestSupport.center(orgId, "APP1", "USER1"));
		PushTestSupport.queue(PushTestSupport.center(orgId, "APP1", "*"));

		PushTestSupport.drain();

		List<Object[]> history = PushTestSupport.history(orgId, 3);
		assertEquals(3, history.size());
		// Ordered by device key, the iPhone token, which starts with a digit, sorts before
		// "android-..." and so is row 0.
		assertEquals(IPHONE_TOKEN, history.get(0)[0]);
		assertEquals("success", history.get(0)[1]);
		assertTrue((String) history.get(0)[2], ((String) history.get(0)[2]).contains("\"noOfSuccessNotification\":1,\"noOfFailureNotification\":0"));
		for (Object[] android : history.subList(1, 3)) {
			assertEquals(ANDROID_TOKEN, android[0]);
			assertEquals("SUCCESS", android[1]);
			assertTrue((String) android[2], ((String) android[2]).contains("\"success\":1") && ((String) android[2]).contains("\"message_id\""));
		}
		// Sent rows leave the queue.
		assertTrue(PushTestSupport.rows("PushNotificationCenter", orgId).isEmpty());
	}

	@Test
	public void failedSendsAreRecordedAndDataThatIsNotJsonIsLeftOut() throws Exception {
		PushNotificationDefn refused = PushTestSupport.defn(orgId);
		// An empty key gets 401 from the push server, and a wrong password stops the certificate
		// from loading, so both platforms fail.
		refused.setApiKey("");
		refused.setApnsFilePassword("wrong-password");
		PlatwareNotification.registerNotificationDefn(refused);
		PushTestSupport.register(orgId, "APP1", "USER1", ANDROID_TOKEN, "ANDROID");
		PushTestSupport.register(orgId, "APP1", "USER2", IPHONE_TOKEN, "IPHONE");
		PushTestSupport.queue(PushTestSupport.center(orgId, "APP1", "*"));
		PlatwareNotification.registerNotificationDefn(PushTestSupport.defn(otherOrgId));
		PushTestSupport.register(otherOrgId, "APP1", "USER1", ANDROID_TOKEN, "ANDROID");
		PushNotificationCenter withBadData = PushTestSupport.center(otherOrgId, "APP1", "USER1");
		// Notification data that is not JSON does not stop the send; the request is sent without a
		// "data" entry, as sent[3] shows.
		withBadData.setNotificationJsonData("{not json");
		PushTestSupport.queue(withBadData);

		PushTestSupport.drain();

		List<Object[]> history = PushTestSupport.history(orgId, 2);
		assertEquals(IPHONE_TOKEN, history.get(0)[0]);
		assertTrue((String) history.get(0)[2], ((String) history.get(0)[2]).startsWith("Some error occurred while sending notification to IOS"));
		// A failed send is stored with status "1.0" and the exception text, here containing the
		// HTTP 401.
		assertEquals("1.0", history.get(1)[1]);
		assertTrue((String) history.get(1)[2], ((String) history.get(1)[2]).matches("Notification execution process failed due to .*401.*"));
		Object[] sent = PushTestSupport.history(otherOrgId, 1).get(0);
		assertEquals("SUCCESS", sent[1]);
		assertFalse((String) sent[3], ((String) sent[3]).contains("\"data\""));
	}

	@Test
	public void aSendThatFailsLeavesItsThreadFitForTheNextSend() throws Exception {
		PushNotificationDefn defn = PushTestSupport.defn(orgId);
		PushNotificationCenter queued = PushTestSupport.center(orgId, "APP1", "USER1");
		PushTestSupport.queue(queued);

		// Both processors run on the test thread, so state that the first, failing run (null
		// login, row never queued) leaves on the thread would break the second.
		new AndroidNotificationProcessor(PushTestSupport.center(orgId, "APP1", null), ANDROID_TOKEN, defn, "ANDROID").run();
		new AndroidNotificationProcessor(queued, ANDROID_TOKEN, defn, "ANDROID").run();

		assertEquals("SUCCESS", PushTestSupport.history(orgId, 1).get(0)[1]);
		// The successful send removes its queued row.
		assertTrue(PushTestSupport.rows("PushNotificationCenter", orgId).isEmpty());
	}

	@Test
	public void hibernateCanCreateTheQueueTableOnMysql() {
		// Builds the MySQL CREATE statement from the entity mapping, the first statement of the
		// generated script, under a renamed table, then creates and drops it, so MySQL must accept
		// every mapped column type.
		String create = new Configuration().addAnnotatedClass(PushNotificationCenter.class)
				.generateSchemaCreationScript(new MySQLDialect())[0].replace("PUSH_NOTIFICATION_CENTER", "PUSH_NOTIFICATION_CENTER_DDL");
		PushTestSupport.inTransaction(session -> session.createSQLQuery(create).executeUpdate());
		PushTestSupport.inTransaction(session -> session.createSQLQuery("drop table PUSH_NOTIFICATION_CENTER_DDL").executeUpdate());
	}

	private PushNotificationDefn androidOnly(String org) {
		PushNotificationDefn defn = PushTestSupport.defn(org);
		defn.setIsNotificationForIos("N");
		return defn;
	}

	@Test
	public void aRowDueLaterIsSentByTheDrainAfterItFallsDue() throws Exception {
		PlatwareNotification.registerNotificationDefn(androidOnly(orgId));
		PushTestSupport.register(orgId, "APP1", "USER1", ANDROID_TOKEN, "ANDROID");
		PushNotificationCenter later = PushTestSupport.center(orgId, "APP1", "USER1");
		// Due one hour (3,600,000 ms) from now.
		later.setTimeToSend(new Timestamp(System.currentTimeMillis() + 3600000));
		int id = PushTestSupport.queue(later);

		PushTestSupport.drain();
		List<?> queued = PushTestSupport.rows("PushNotificationCenter", orgId);
		// The first drain hands back a row not yet due by clearing its batch identifier, so a
		// later drain can take it.
		assertNull("not sent, handed back", ((PushNotificationCenter) queued.get(0)).getBatchIdentifier());
		// Moving the send time one second into the past makes the second drain send it.
		PushTestSupport.inTransaction(session -> session.createQuery("update PushNotificationCenter set timeToSend = :past where notificationId = :id")
				.setParameter("past", new Timestamp(System.currentTimeMillis() - 1000)).setParameter("id", id).executeUpdate());
		PushTestSupport.drain();

		List<Object[]> history = PushTestSupport.history(orgId, 1);
		assertEquals(1, history.size());
		assertEquals("SUCCESS", history.get(0)[1]);
	}

	@Test
	public void aBroadcastReachesADeviceRegisteredInLowerCase() throws Exception {
		PlatwareNotification.registerNotificationDefn(androidOnly(orgId));
		// Org, app, login and platform all in lower or mixed case, while the broadcast is queued
		// in upper case.
		PushTestSupport.register(orgId.toLowerCase(), "app1", "user1", ANDROID_TOKEN, "Android");
		PushTestSupport.queue(PushTestSupport.center(orgId, "APP1", "*"));

		PushTestSupport.drain();

		List<Object[]> history = PushTestSupport.history(orgId, 1);
		assertEquals(1, history.size());
		assertEquals("SUCCESS", history.get(0)[1]);
	}

	@Test
	public void theProxyOfADefinitionCarriesTheSend() throws Exception {
		int closedPort;
		// Binding port 0 yields a free port, closed at once, so nothing listens there and a send
		// through the proxy is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		PushNotificationDefn defn = androidOnly(orgId);
		defn.setIsProxyEnabled("Y");
		defn.setProxyHost("127.0.0.1");
		defn.setProxyPort(String.valueOf(closedPort));
		PlatwareNotification.registerNotificationDefn(defn);
		PushTestSupport.register(orgId, "APP1", "USER1", ANDROID_TOKEN, "ANDROID");
		PushTestSupport.queue(PushTestSupport.center(orgId, "APP1", "USER1"));

		try {
			PushTestSupport.drain();
			List<Object[]> history = PushTestSupport.history(orgId, 1);
			// "Connection refused" in the remarks shows that the send went to the proxy and not
			// straight to the push server.
			assertEquals("1.0", history.get(0)[1]);
			assertTrue((String) history.get(0)[2], ((String) history.get(0)[2]).contains("Connection refused"));
		} finally {
			// The proxy properties outlive the drain, so they are cleared here or later sends in
			// this JVM would also go to the dead proxy.
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}
}
