/*
 * Sends a push to Android devices through FCM. The body comes from
 * PlatwareNotification.prepareRequestJson and is sent with the definition's API key, and the
 * returned string becomes the remarks the base run method stores in history.
 */
package notification.api;

import notification.abstractclasses.NotificationProcessor;
import notification.model.PushNotificationCenter;
import notification.model.PushNotificationDefn;

public class AndroidNotificationProcessor extends NotificationProcessor {

	public AndroidNotificationProcessor(PushNotificationCenter notificationCenter, String deviceKey, PushNotificationDefn notificationDefn, String platform) {
		super(notificationCenter, deviceKey, notificationDefn, platform);
	}

	public String prepareRequestBody(PushNotificationCenter notificationCenter, String deviceKey) {

		return PlatwareNotification.prepareRequestJson(notificationCenter, deviceKey);
	}

	public String sendNotification (PushNotificationDefn notificationDefn, String requestBody) {


		return PlatwareNotification.pushFCMNotification(notificationDefn.getApiKey(), requestBody);
	}
}
