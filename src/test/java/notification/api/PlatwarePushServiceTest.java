package notification.api;

import static org.junit.Assert.assertEquals;

import java.util.List;

import notification.model.PushNotificationCenter;
import notification.model.PushNotificationDefn;

import org.junit.After;
import org.junit.Test;

public class PlatwarePushServiceTest {

	private final String orgId = PushTestSupport.newOrgId();

	@After
	public void cleanUp() {
		PushTestSupport.cleanUp(orgId);
	}

	@Test
	public void theDrainRemovesADefinedBroadcastAndKeepsARowWithoutDefinition() throws Exception {
		PushNotificationDefn defn = new PushNotificationDefn();
		defn.setOrgId(orgId);
		defn.setAppId("APP1");
		defn.setApiKey("server-key");
		defn.setIsNotificationForAndroid("Y");
		defn.setIsNotificationForIos("N");
		PlatwareNotification.registerNotificationDefn(defn);
		PushTestSupport.queue(orgId, "APP1", "*", null);
		int undefined = PushTestSupport.queue(orgId, "NODEFN", "*", null);

		PushTestSupport.drain();

		List<?> queued = PushTestSupport.rows("PushNotificationCenter", orgId);
		assertEquals(1, queued.size());
		assertEquals(undefined, ((PushNotificationCenter) queued.get(0)).getNotificationId());
	}
}
