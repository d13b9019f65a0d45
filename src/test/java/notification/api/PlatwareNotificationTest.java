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

	private PushNotificationDefn defn(String org, String apiKey) {
		PushNotificationDefn defn = new PushNotificationDefn();
		defn.setOrgId(org);
		defn.setAppId("APP1");
		defn.setApiKey(apiKey);
		defn.setIsNotificationForAndroid("Y");
		defn.setIsNotificationForIos("N");
		return defn;
	}

	@Test
	public void registerNotificationDefnKeepsTheStoredDefinitionOfAnOrgApp() {
		assertTrue(PlatwareNotification.registerNotificationDefn(defn(orgId, "first-key")).containsKey("success"));
		assertTrue(PlatwareNotification.registerNotificationDefn(defn(orgId, "second-key")).containsKey("success"));

		List<?> stored = PushTestSupport.rows("PushNotificationDefn", orgId);
		assertEquals(1, stored.size());
		assertEquals("first-key", ((PushNotificationDefn) stored.get(0)).getApiKey());
	}

	private Map<String, String> register(String org, String app, String login, String deviceKey) {
		PushNotificationUserDefinition device = new PushNotificationUserDefinition();
		device.setOrgId(org);
		device.setAppId(app);
		device.setLoginId(login);
		device.setDeviceKey(deviceKey);
		device.setPlatform("ANDROID");
		return PushTestSupport.inTransaction(session -> PlatwareNotification.registerDevice(device, session));
	}

	@Test
	public void registerDeviceAnswersAMissingLoginIdAndSavesNothing() {
		Map<String, String> response = register(orgId, "APP1", null, "device-key");

		assertEquals("[\"loginId is mandatory\"]", response.get("error"));
		assertTrue(PushTestSupport.rows("PushNotificationUserDefinition", orgId).isEmpty());
	}

	@Test
	public void registerDeviceInsertsThenUpdatesTheSameLoginInAnotherCase() {
		assertTrue(register(orgId, "APP1", "USER1", "first-device").containsKey("success"));
		assertEquals(1, PushTestSupport.rows("PushNotificationUserDefinition", orgId).size());

		assertTrue(register(orgId.toLowerCase(), "app1", "user1", "second-device").containsKey("success"));

		List<?> stored = PushTestSupport.rows("PushNotificationUserDefinition", orgId);
		assertEquals(1, stored.size());
		assertEquals("second-device", ((PushNotificationUserDefinition) stored.get(0)).getDeviceKey());
	}
}
