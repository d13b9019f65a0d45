/*
 * Calls registerNotificationDefn and registerDevice against the database configured by
 * PushTestSupport, then reads the stored rows back by org id. JUnit makes a fresh instance for
 * each test, so each test gets its own random org id, and cleanUp deletes that org's rows in all
 * four tables afterwards.
 */
package notification.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import notification.model.PushNotificationDefn;
import notification.model.PushNotificationUserDefinition;

import org.junit.After;
import org.junit.Test;

public class PlatwareNotificationTest {

	private final String orgId = PushTestSupport.newOrgId();

	@After
	public void cleanUp() {
		PushTestSupport.cleanUp(orgId);
	}

	private PushNotificationDefn defn(String apiKey) {
		PushNotificationDefn defn = PushTestSupport.defn(orgId);
		defn.setApiKey(apiKey);
		return defn;
	}

	@Test
	public void registerNotificationDefnKeepsTheStoredDefinitionOfAnOrgApp() {
		// Both calls answer success, yet only the first key is stored: a second definition for the
		// same org/app leaves the first row untouched.
		assertTrue(PlatwareNotification.registerNotificationDefn(defn("first-key")).containsKey("success"));
		assertTrue(PlatwareNotification.registerNotificationDefn(defn("second-key")).containsKey("success"));

		List<?> stored = PushTestSupport.rows("PushNotificationDefn", orgId);
		assertEquals(1, stored.size());
		assertEquals("first-key", ((PushNotificationDefn) stored.get(0)).getApiKey());
	}

	@Test
	public void registerNotificationDefnAnswersASaveThatFails() {
		// A 300-character key makes the save fail; the error text is returned instead of thrown,
		// and no row is left behind.
		Map<String, String> response = PlatwareNotification.registerNotificationDefn(defn("k".repeat(300)));

		assertTrue(response.toString(), response.get("error").startsWith("Some error occurred while registering user defn"));
		assertTrue(PushTestSupport.rows("PushNotificationDefn", orgId).isEmpty());
	}

	@Test
	public void registerDeviceAnswersAMissingLoginIdAndSavesNothing() {
		Map<String, String> response = PushTestSupport.register(orgId, "APP1", null, "device-key", "ANDROID");

		// The validation message comes back as a JSON array, and nothing reaches the table.
		assertEquals("[\"loginId is mandatory\"]", response.get("error"));
		assertTrue(PushTestSupport.rows("PushNotificationUserDefinition", orgId).isEmpty());
	}

	@Test
	public void registerDeviceInsertsThenUpdatesTheSameLoginInAnotherCase() {
		assertTrue(PushTestSupport.register(orgId, "APP1", "USER1", "first-device", "ANDROID").containsKey("success"));
		assertEquals(1, PushTestSupport.rows("PushNotificationUserDefinition", orgId).size());

		// The same org, app and login in lower case must update the existing row, not add one, so
		// the count stays 1 with the new device key.
		assertTrue(PushTestSupport.register(orgId.toLowerCase(), "app1", "user1", "second-device", "ANDROID").containsKey("success"));

		List<?> stored = PushTestSupport.rows("PushNotificationUserDefinition", orgId);
		assertEquals(1, stored.size());
		assertEquals("second-device", ((PushNotificationUserDefinition) stored.get(0)).getDeviceKey());
	}
}
