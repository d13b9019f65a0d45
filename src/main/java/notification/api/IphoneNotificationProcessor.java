/*
 * Sends a push to one iOS device through APNs with javapns. prepareRequestBody ignores its device
 * key and serialises an APSJson built from the center entry's title, content, badge count and
 * module. sendNotification parses that JSON back into a javapns payload and pushes it to
 * this.deviceKey with the definition's certificate path and password. The result is a JSON string
 * with status and message fields, which the base run method stores as history remarks.
 */
package notification.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javapns.Push;
import javapns.notification.PushNotificationPayload;
import javapns.notification.PushedNotification;
import javapns.notification.PushedNotifications;

import notification.abstractclasses.NotificationProcessor;
import notification.model.APSJson;
import notification.model.ApnsResponse;
import notification.model.PushNotificationCenter;
import notification.model.PushNotificationDefn;
import notification.util.CommonUtility;

public class IphoneNotificationProcessor extends NotificationProcessor {

	public IphoneNotificationProcessor(PushNotificationCenter notificationCenter, String deviceKey, PushNotificationDefn notificationDefn, String platform) {
		super(notificationCenter, deviceKey, notificationDefn, platform);
	}

	public String prepareRequestBody(PushNotificationCenter notificationCenter, String deviceKey) {

		return createPayload(notificationCenter); 
	}

	public String sendNotification (PushNotificationDefn notificationDefn, String requestBody) {

		try {
			PushNotificationPayload payload	=	PushNotificationPayload.fromJSON(requestBody);
			// The target is the instance's device key, not a parameter, and false selects the
			// non-production APNs gateway.
			PushedNotifications notificationResult			=	Push.payload(payload, notificationDefn.getApnsCertifiedFilePath(), notificationDefn.getApnsFilePassword(), false, this.deviceKey);
			
			List<PushedNotification> failedNotifications	=	notificationResult.getFailedNotifications();
			List<PushedNotification> successNotifications	=	notificationResult.getSuccessfulNotifications();
			
			ApnsResponse response	=	new ApnsResponse();
			response.setNoOfSuccessNotification(successNotifications.size());
			response.setNoOfFailureNotification(failedNotifications.size());

			List<ApnsResponse.FailureNotification> failednotifList		=	new ArrayList<ApnsResponse.FailureNotification>();
			for (PushedNotification pushedNotification: failedNotifications) {
				String deviceKey			=	pushedNotification.getDevice().getToken();
				String exceptionCause		=	pushedNotification.getException().getMessage();
				failednotifList.add( new ApnsResponse().new FailureNotification(deviceKey, exceptionCause) );
			}
			response.setFailureNotifications(failednotifList);
			
			JsonObject json	=	new JsonObject();
			json.addProperty("status", "success");
			// The message is itself the ApnsResponse serialised as a JSON string, so it appears
			// escaped inside the outer object. For a single device that fails, it holds a success
			// count of 0, a failure count of 1 and one token-and-cause entry.
			json.addProperty("message", new Gson().toJson(response));
			
			return new Gson().toJson(json);
			
		} catch (Exception e) {
			log.error("Error while sending push notification");
			log.error(CommonUtility.getStackTrace(e));
			
			JsonObject json	=	new JsonObject();
			json.addProperty("status", "success");
			json.addProperty("message", "Some error occurred while sending notification to IOS for " + requestBody + "Message is " + e.getMessage());
			
			return new Gson().toJson(json);
		}
	}

	private String createPayload(PushNotificationCenter centerObject) {
		
		APSJson aps		=	new APSJson();
		APSJson.APS innerObject	=	aps.new APS();
		APSJson.APS.Alert alert		=	innerObject.new Alert(centerObject.getTitle(), centerObject.getNotificationContent());
		
		innerObject.setAlert(alert);
		innerObject.setBadge(centerObject.getBadgeCount());
		// The sound is "default" for every payload, while the badge count comes from the center
		// entry.
		innerObject.setSound("default");
		aps.setAps(innerObject);
		aps.setModule(centerObject.getModule());
		
		return new Gson().toJson(aps);
	}
}
