/*
 * Standalone program that builds an APNs payload, sends it to two device tokens with a .p12
 * certificate, and prints a JSON summary of successes and failures. It builds the payload and
 * summarises the result the same way IphoneNotificationProcessor does, but it prints the summary
 * to standard output instead of returning it.
 */
package notification.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javapns.Push;
import javapns.communication.exceptions.CommunicationException;
import javapns.communication.exceptions.KeystoreException;
import javapns.notification.PushNotificationPayload;
import javapns.notification.PushedNotification;
import javapns.notification.PushedNotifications;

import notification.model.APSJson;
import notification.model.ApnsResponse;

import org.json.JSONException;

public class Example {

	public static void main(String[] args) throws JSONException {
		
		Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
		System.out.println(timeStamp);
		
		String filePath = "C:\\Users\\exampleuser\\Downloads\\Certificates.p12";
		String filepassword = "<certificate-password>";
		String deviceKey2 = "8494C71A11A68CC802BA85044820E8F659EB59E871744F429157239F279B1F92";
		String deviceKey1 = "8494C71A11A68CC802BA85044820E8F659EB59E871744F429157239F279B1F93";
		
		List<String> deviceKeys = new ArrayList<String>();
		deviceKeys.add(deviceKey1);
		deviceKeys.add(deviceKey2);

		APSJson aps=new APSJson();
		// APS and Alert are inner classes, so each one is created through an instance of its
		// enclosing object.
		APSJson.APS innerObject=aps.new APS();
		APSJson.APS.Alert alert=innerObject.new Alert("Test", "This is first notification to send");
		innerObject.setAlert(alert);
		innerObject.setBadge(0);
		innerObject.setSound("default");
		aps.setAps(innerObject);
		// Gson leaves null fields out by default, so the serialised payload carries no module
		// entry.
		aps.setModule(null);
		
		String json = new Gson().toJson(aps);
		PushNotificationPayload payload = PushNotificationPayload.fromJSON(json);
		
		try {
			// false selects the non-production APNs environment, and the list sends one payload to
			// both tokens in a single call.
			PushedNotifications notificationResult			=	Push.payload(payload, filePath, filepassword, false, deviceKeys);
			
			List<PushedNotification> failedNotifications	=	notificationResult.getFailedNotifications();
			List<PushedNotification> successNotifications	=	notificationResult.getSuccessfulNotifications();
			
			ApnsResponse response	=	new ApnsResponse();
			response.setNoOfSuccessNotification(successNotifications.size());
			response.setNoOfFailureNotification(failedNotifications.size());

			List<ApnsResponse.FailureNotification> failednotifList		=	new ArrayList<ApnsResponse.FailureNotification>();
			for (PushedNotification pushedNotification: failedNotifications) {
				String deviceKey			=	pushedNotification.getDevice().getToken();
				String exceptionCause		=	pushedNotification.getException().getMessage();
				// Each failure records the device token and the message of the exception javapns
				// attached to that notification.
				failednotifList.add( new ApnsResponse().new FailureNotification(deviceKey, exceptionCause) );
			}
			response.setFailureNotifications(failednotifList);
			System.out.println(new GsonBuilder().create().toJson(response));
			
		} catch (CommunicationException | KeystoreException e) {

			// Communication and keystore errors are only printed, and no summary is output in that
			// case.
			e.printStackTrace();
		}
	}
}
