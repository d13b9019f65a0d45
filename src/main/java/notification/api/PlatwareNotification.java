package notification.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javapns.Push;
import javapns.notification.PushedNotifications;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import notification.abstractclasses.NotificationProcessor;
import notification.model.PushNotificationCenter;
import notification.model.PushNotificationCenterHistory;
import notification.model.PushNotificationDefn;
import notification.model.PushNotificationUserDefinition;
import notification.util.CommonUtility;
import notification.util.HibernateUtil;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Static entry points for registering push definitions and devices and for draining the
 * notification queue to Android (FCM) and iOS (APNs) devices.
 */
public class PlatwareNotification {
	
	private PlatwareNotification(){
	}

	private static Logger log = Logger.getLogger(PlatwareNotification.class
			.getSimpleName());
	public static final String API_URL_FCM = "https://fcm.googleapis.com/fcm/send";

	/**
	 * This method must be called before registering any device for notification
	 * within a {@code orgId} and {@code appId}. This contains android api key
	 * to be used to send data to android devices and filepath and password for
	 * ios. If a definition already exists for the {@code orgId} and
	 * {@code appId}, the existing one is saved instead.
	 * 
	 * @param notifDefn
	 *            {@code PushNotificationDefn} object for an {@code orgId} &
	 *            {@code appId} to register for notifications
	 * @return A map containing a key representing status, either error/success.
	 *         Value will have message to be displayed
	 */
	public static Map<String, String> registerNotificationDefn(
			PushNotificationDefn notifDefn) {

		// Results are returned as a one-entry map keyed "success" or "error", never both.
		Map<String, String> response = new HashMap<>();
		Session session = HibernateUtil.getSessionFactory().getCurrentSession();
		session.beginTransaction();

		// When a definition with the same orgId and appId already exists, the stored entity
		// replaces the incoming one. The incoming values are then not written, and the existing
		// row is saved as it stands.
		PushNotificationDefn tempNotificationDefn = notifDefn;
		String orgId = tempNotificationDefn.getOrgId();
		String appId = tempNotificationDefn.getAppId();

		List<PushNotificationDefn> allNotificationDefinitions = getAllConfiguredApiKeys(session);
		// The orgId and appId match here is case sensitive, unlike the device lookups, which
		// compare upper-cased or case-insensitive values. A null orgId or appId on the input
		// throws a NullPointerException before the try block.
		for (PushNotificationDefn notificationDefn : allNotificationDefinitions) {
			if (orgId.equals(notificationDefn.getOrgId())
					&& appId.equals(notificationDefn.getAppId())) {
				tempNotificationDefn = notificationDefn;
				break;
			}
		}
		try {
			session.saveOrUpdate(tempNotificationDefn);
			session.getTransaction().commit();
			response.put("success", "Device has been registered successfully");
			return response;
		} catch (Exception e) {
			session.getTransaction().rollback();
			log.error("Error while registering user device with notification because of : "
					+ CommonUtility.getStackTrace(e));
			response.put("error",
					"Some error occurred while registering user defn: "
							+ e.getMessage());
			return response;
		}
	}

	/**
	 * This method is used for registering device. This method is to be called
	 * by all devices, iphone and android, to register for notification. It
	 * either adds a record to the table or updates the existing record if any
	 * registration has been done for this orgId/appId/loginId combination.
	 * 
	 * @param userDefn
	 *            {@code PushNotificationUserDefinition} object for an
	 *            {@code orgId} & {@code appId} to register for notifications
	 * @param session
	 *            the hibernate session to use
	 * @return A map containing a key representing status, either error/success.
	 *         Value will have message to be displayed
	 */
	public static Map<String, String> registerDevice(
			PushNotificationUserDefinition userDefn, Session session) {

		Map<String, String> response = new HashMap<>();

		// Perform validation
		List<String> validationResponse = performValidation(userDefn);
		// Bean-validation messages are returned as a JSON array string under "error", and nothing
		// is saved.
		if (!validationResponse.isEmpty()) {
			response.put("error", new Gson().toJson(validationResponse));
			return response;
		}

		// Check if record exists with this orgId/appId/loginId
		// If record exists Update the record
		// Else Create new record
		String appId = userDefn.getAppId();
		String orgId = userDefn.getOrgId();
		String loginId = userDefn.getLoginId();
		List<PushNotificationUserDefinition> allRegisteredDevices = getAllRegisteredDevice(session);
		boolean isUpdatedRecord = false;
		for (PushNotificationUserDefinition userDefnObject : allRegisteredDevices) {
			// The match ignores case, so "ORG1/app/user" updates a record stored as
			// "org1/App/USER". Only one device is kept per orgId/appId/loginId; a newer device
			// replaces the older device key.
			if (appId.equalsIgnoreCase(userDefnObject.getAppId())
					&& orgId.equalsIgnoreCase(userDefnObject.getOrgId())
					&& loginId.equalsIgnoreCase(userDefnObject.getLoginId())) {
				isUpdatedRecord = true;
				userDefnObject.setDeviceKey(userDefn.getDeviceKey());
				userDefnObject.setModifyUser(userDefn.getModifyUser());
				userDefnObject.setImeiNo(userDefn.getImeiNo());
				userDefnObject.setOsVersion(userDefn.getOsVersion());
				userDefnObject.setApplicationVersion(userDefn
						.getApplicationVersion());
				userDefnObject.setDeviceMake(userDefn.getDeviceMake());
				userDefnObject.setDeviceModel(userDefn.getDeviceModel());
				userDefnObject.setPlatform(userDefn.getPlatform());
				Timestamp timestamp = new Timestamp(
						System.currentTimeMillis());
				userDefnObject.setModifyTimeStamp(timestamp);
				session.saveOrUpdate(userDefnObject);
				break;
			}
		}

		try {
			// This is reached only when no stored row matched. An update has already been saved
			// inside the loop.
			if (!isUpdatedRecord) // save only if the record does not exist
				session.saveOrUpdate(userDefn);
			response.put("success", "Device has been registered successfully");
			return response;
		} catch (Exception e) {
			log.error("Error while registering user device with notification because of : "
					+ CommonUtility.getStackTrace(e));
			response.put("error",
					"Some error occurred while registering user defn: "
							+ e.getMessage());
			return response;
		}
	}

	/**
	 * This method performs the validation on the incoming
	 * pushnotificationuserdefn object. It uses the default bean validator for
	 * validating the JSR303 based annotations present in the entity class
	 * 
	 * @param userDefn
	 *            {@code PushNotificationUserDefinition} to validate
	 * @return List of validation errors
	 */
	private static List<String> performValidation(
			PushNotificationUserDefinition userDefn) {

		// A new factory is built on every call. Returns an empty list when the bean has no
		// violations.
		ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
		Validator validator = factory.getValidator();

		List<String> errorMessages = new ArrayList<>();

		Set<ConstraintViolation<PushNotificationUserDefinition>> validationErrors = validator
				.validate(userDefn);
		if (!validationErrors.isEmpty()) {
			for (ConstraintViolation<PushNotificationUserDefinition> error : validationErrors) {
				errorMessages.add(error.getMessage());
			}
		}
		return errorMessages;
	}

	/**
	 * This method must be used to process all the notification present in the
	 * job queue for iphone and android both. All the notification present in
	 * the table would be sent in push mode if present.
	 */
	public static void processNotification() {

		// This runs in two transactions. The first claims every unclaimed queue row with a random
		// 6-character batch id, so that rows inserted later are not picked up by this run. Rows
		// claimed but not yet due are handed back in the same transaction, so that a later run
		// claims them.
		Session updateSession = HibernateUtil.getSessionFactory()
				.getCurrentSession();
		// The send-time cutoff is taken before claiming. Rows whose timeToSend is null are sent
		// immediately.
		Timestamp time = new Timestamp(
				System.currentTimeMillis());
		String batchString = CommonUtility.getSaltString(6);
		updateSession.beginTransaction();
		Query updateQuery = updateSession
				.createQuery("update PushNotificationCenter set batchIdentifier = :batchIdentifier where batchIdentifier is null");
		updateQuery.setParameter("batchIdentifier", batchString);
		log.info("No of records that was updated with batch String: "
				+ batchString + " are: " + updateQuery.executeUpdate());
		Query releaseQuery = updateSession
				.createQuery("update PushNotificationCenter set batchIdentifier = null where batchIdentifier = :batchIdentifier and timeToSend > :timeToSend");
		releaseQuery.setParameter("batchIdentifier", batchString);
		releaseQuery.setParameter("timeToSend", time);
		releaseQuery.executeUpdate();
		updateSession.getTransaction().commit();
		// The second transaction reads only rows tagged with this run's batch id and due by the
		// cutoff.
		Session session = HibernateUtil.getSessionFactory().getCurrentSession();
		session.beginTransaction();
		Query notificationsQuery = session
				.createQuery("from PushNotificationCenter where (timeToSend is null or timeToSend <= :timeToSend) and batchIdentifier = :batchIdentifier");
		notificationsQuery.setParameter("timeToSend", time);
		notificationsQuery.setParameter("batchIdentifier", batchString);
		List<PushNotificationCenter> allNotifications = notificationsQuery
				.list();
		if (allNotifications == null || allNotifications.isEmpty()) {
			log.info("No record found to process notification");
			session.getTransaction().commit();
			return;
		}
		List<PushNotificationDefn> allConfiguredNotificationKeys = getAllConfiguredApiKeys(session);
		List<PushNotificationUserDefinition> allRegisteredDevices = getAllRegisteredDevice(session);
		log.info("No. of records found to process: " + allNotifications.size());
		Map<String, PushNotificationUserDefinition> deviceKeys = new HashMap<>();
		// The key is ORG~APP~LOGIN in upper case, for example "ORG1~APP~USER7". Devices with push
		// turned off are left out of the map, so they never receive messages.
		for (PushNotificationUserDefinition userDefn : allRegisteredDevices) {
			if (userDefn.isPushNotificationOn()) {
				deviceKeys.put(userDefn.getOrgId().toUpperCase() + "~"
						+ userDefn.getAppId().toUpperCase() + "~"
						+ userDefn.getLoginId().toUpperCase(), userDefn);
			}
		}
		Map<String, PushNotificationDefn> apiKeys = new HashMap<>();
		for (PushNotificationDefn notificationDefn : allConfiguredNotificationKeys) {
			apiKeys.put(notificationDefn.getOrgId().toUpperCase() + "~"
					+ notificationDefn.getAppId().toUpperCase(),
					notificationDefn);
		}
		// For All the notification present in the table
		for (PushNotificationCenter notificationCenter : allNotifications) {
			String orgId = notificationCenter.getOrgId().toUpperCase();
			String appId = notificationCenter.getAppId().toUpperCase();
			// Notifications whose org/app has no definition are skipped and stay in the queue.
			PushNotificationDefn notificationDefn = apiKeys.get(orgId + "~"
					+ appId);
			// Check if there is push notification defn entry for this
			// notification, if not skip this entry
			if (notificationDefn == null)
				continue;

			// Process android notifications
			processAndroidNotification(notificationCenter, notificationDefn,
					deviceKeys);

			// Process IOS notification
			processIosNotification(notificationCenter, notificationDefn,
					deviceKeys);

			// Only broadcast ("*") rows are deleted here. Rows addressed to a single login stay in
			// the queue table.
			String loginId = notificationCenter.getLoginId();
			if (loginId.equals("*")) {
				// For all login ids delete the notification from the queue
				// table
				session.delete(notificationCenter);
			}
		}
		// Sends run on executor threads that are shut down but never awaited, so this commit can
		// happen while sends are still in progress.
		session.getTransaction().commit();

	}

	/**
	 * Sends only when the iOS flag is "Y" and both the certificate path and password are set. A
	 * null flag throws a NullPointerException.
	 */
	private static void processIosNotification(
			PushNotificationCenter notificationCenter,
			PushNotificationDefn notificationDefn,
			Map<String, PushNotificationUserDefinition> deviceKeys) {

		if (notificationDefn.getIsNotificationForIos().equalsIgnoreCase("Y")) {
			log.info("Processing Ios notification");
			String apiFilePath = notificationDefn.getApnsCertifiedFilePath();
			String filePassword = notificationDefn.getApnsFilePassword();

			if (apiFilePath != null && filePassword != null) {
				// If apifilepath or file password is not present, do not
				// process IOS
				List<String> allDeviceKeys = PlatwareNotification
						.getAllDeviceKeys(notificationCenter.getOrgId()
								.toUpperCase(), notificationCenter.getAppId()
								.toUpperCase(), notificationCenter
								.getLoginId().toUpperCase(), deviceKeys,
								"IPHONE");
				if (!allDeviceKeys.isEmpty()) {
					// A new pool of 20 threads is created per notification. shutdown() lets the
					// queued tasks finish without blocking this loop.
					ExecutorService executor = Executors
							.newFixedThreadPool(20);
					for (String deviceKey : allDeviceKeys) {
						NotificationProcessor notificationProcessor = new IphoneNotificationProcessor(
								notificationCenter, deviceKey,
								notificationDefn, "IPHONE");
						executor.execute(notificationProcessor);
					}
					executor.shutdown();
				}
			}
		}
	}

	/**
	 * Sends only when the Android flag is "Y" and an API key is present. A null flag throws a
	 * NullPointerException.
	 */
	private static void processAndroidNotification(
			PushNotificationCenter notificationCenter,
			PushNotificationDefn notificationDefn,
			Map<String, PushNotificationUserDefinition> deviceKeys) {

		if (notificationDefn.getIsNotificationForAndroid().equalsIgnoreCase("Y")) {
			log.info("Processing android notifications");
			String androidServerKey = notificationDefn.getApiKey();
			if (androidServerKey != null) {
				// Android notifications are sent only when a server key is
				// configured
				List<String> allDeviceKeys = PlatwareNotification
						.getAllDeviceKeys(notificationCenter.getOrgId()
								.toUpperCase(), notificationCenter.getAppId()
								.toUpperCase(), notificationCenter
								.getLoginId().toUpperCase(), deviceKeys,
								"ANDROID");
				if (!allDeviceKeys.isEmpty()) {
					ExecutorService executor = Executors
							.newFixedThreadPool(20);
					for (String deviceKey : allDeviceKeys) {
						NotificationProcessor notificationProcessor = new AndroidNotificationProcessor(
								notificationCenter, deviceKey,
								notificationDefn, "ANDROID");
						executor.execute(notificationProcessor);
					}
					executor.shutdown();
				}
			}
		}
	}

	/**
	 * Callers pass orgId, appId and loginId upper-cased to match the map keys.
	 */
	private static List<String> getAllDeviceKeys(String orgId, String appId,
			String loginId,
			Map<String, PushNotificationUserDefinition> userDefnMap,
			String platform) {
		List<String> allDeviceKeys = new ArrayList<>();
		// Both branches ignore case: the broadcast case compares the stored orgId, appId and
		// platform with the arguments, the single-login case looks up the upper-cased map key.
		if (loginId.equals("*")) {
			// If login id is * get all the device keys for this org / app id
			// combination
			for (PushNotificationUserDefinition userDefn : userDefnMap.values()) {
				String deviceKey = userDefn.getDeviceKey();
				if (orgId.equalsIgnoreCase(userDefn.getOrgId())
						&& appId.equalsIgnoreCase(userDefn.getAppId())
						&& platform.equalsIgnoreCase(userDefn.getPlatform())
						&& deviceKey != null) {
					allDeviceKeys.add(userDefn.getDeviceKey());

				}
			}
		} else {
			// For only for loginId get the device key
			PushNotificationUserDefinition userDefn = userDefnMap.get(orgId
					+ "~" + appId + "~" + loginId);
			if (userDefn != null
					&& platform.equalsIgnoreCase(userDefn.getPlatform())) {
				String deviceKey = userDefn.getDeviceKey();
				if (deviceKey != null)
					allDeviceKeys.add(deviceKey);
			}
		}
		return allDeviceKeys;
	}

	/**
	 * Proxy server details, if configured, will be used to send push
	 * notification.
	 * 
	 * @param notificationDefn
	 */
	public static void handleProxyRequest(final PushNotificationDefn notificationDefn) {

		// This sets JVM-wide system properties and the default Authenticator, so it affects every
		// later HTTP call in the process, not just this definition. Both sends are HTTPS, so the
		// https.* properties are set, which HttpsURLConnection and javapns read.
		String proxyEnabled = notificationDefn.getIsProxyEnabled();
		if ("Y".equalsIgnoreCase(proxyEnabled)) {
			String proxyHost = notificationDefn.getProxyHost();
			String proxyPort = notificationDefn.getProxyPort();
			String proxyUser = notificationDefn.getProxyUser();
			String proxyPassword = notificationDefn.getProxyPassword();

			if (proxyHost != null && proxyPort != null) {
				System.getProperties().put("https.proxyHost", proxyHost);
				System.getProperties().put("https.proxyPort", proxyPort);

				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						// proxyUser and proxyPassword are read lazily at authentication time. A
						// null password throws a NullPointerException then, not at setup.
						return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
					}
				});
			}
		}
	}

	/**
	 * remarks must be a JSON object with "status" and "message" members, as produced by
	 * pushFCMNotification. Otherwise parsing throws.
	 */
	public static PushNotificationCenterHistory prepareHistoryTableContent(
			PushNotificationCenter notificationCenter, String remarks,
			String deviceKey, String requestBody) {
		PushNotificationCenterHistory historyObject = new PushNotificationCenterHistory();
		// History ids are random 6-character strings, so uniqueness is not checked here.
		historyObject.setHistoryId(CommonUtility.getSaltString(6));
		historyObject.setNotificationId(notificationCenter.getNotificationId());
		historyObject.setAppId(notificationCenter.getAppId());
		historyObject.setCreateTimestamp(notificationCenter.getCreateTimestamp());
		historyObject.setCreateUser(notificationCenter.getCreateUser());
		historyObject.setLoginId(notificationCenter.getLoginId());
		historyObject.setNotificationContent(notificationCenter.getNotificationContent());
		historyObject.setNotificationJsonData(notificationCenter.getNotificationJsonData());
		historyObject.setOrgId(notificationCenter.getOrgId());
		historyObject.setDeviceKey(deviceKey);
		historyObject.setServerRequestData(requestBody);
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		historyObject.setModifyTimeStamp(timestamp);

		JsonObject remarksJson = new JsonParser().parse(remarks).getAsJsonObject();
		historyObject.setStatus(remarksJson.get("status").getAsString());
		historyObject.setRemarks(remarksJson.get("message").getAsString());

		return historyObject;
	}

	/**
	 * Builds the FCM legacy payload: "to" holds the device token and "notification" holds the
	 * display fields.
	 */
	public static String prepareRequestJson(
			PushNotificationCenter centerData, String deviceKey) {
		JsonObject jsonData = new JsonObject();
		jsonData.addProperty("to", deviceKey);

		JsonObject innerNotificationJson = new JsonObject();
		innerNotificationJson.addProperty("title", centerData.getTitle());
		innerNotificationJson.addProperty("body",
				centerData.getNotificationContent());
		innerNotificationJson
				.addProperty("badgeCount", centerData.getBadgeCount());
		innerNotificationJson.addProperty("module", centerData.getModule());

		jsonData.add("notification", innerNotificationJson);

		String data = centerData.getNotificationJsonData();
		// Custom data that is not valid JSON is logged and left out, and the message is still
		// built. Valid JSON that is not an object throws IllegalStateException instead, which is
		// not caught.
		if (data != null) {
			try {
				JsonObject innerJsonData = new JsonParser().parse(data).getAsJsonObject();
				jsonData.add("data", innerJsonData);
			} catch (JsonSyntaxException e) {
				log.error("Invalid json found: " + data
						+ ". Exception while parsing data " + e.getMessage());
				log.error(CommonUtility.getStackTrace(e));
			}
		}

		return jsonData.toString();
	}

	public static List<PushNotificationUserDefinition> getAllRegisteredDevice(
			Session session) {
		return session.createQuery("from PushNotificationUserDefinition")
				.list();
	}

	public static List<PushNotificationDefn> getAllConfiguredApiKeys(
			Session session) {
		return session.createQuery("from PushNotificationDefn").list();
	}

	/**
	 * Success carries the string "SUCCESS". Failure carries the number 1 as its status, which
	 * getAsString() in prepareHistoryTableContent renders as "1.0".
	 */
	public static String pushFCMNotification(String serverKey,
			String requestData) {
		try {
			// Create URL instance.
			URL url = new URL(API_URL_FCM);

			// create connection.
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// set method as POST
			conn.setRequestMethod("POST");
			// pass FCM server key
			conn.setRequestProperty("Authorization", "key=" + serverKey);

			// Specify Message Format
			conn.setRequestProperty("Content-Type", "application/json");

			// Write the request body
			OutputStreamWriter wr = new OutputStreamWriter(
					conn.getOutputStream());

			// OutputStreamWriter uses the platform default charset here, so non-ASCII content
			// depends on the JVM encoding.
			wr.write(requestData);
			wr.flush();
			wr.close();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String inputLine;
			StringBuilder response = new StringBuilder();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			JsonObject json = new JsonObject();
			json.addProperty("status", "SUCCESS");
			json.addProperty("message", response.toString());
			return json.toString();
		} catch (IOException e) {
			log.error("Error while sending push notification");
			log.error(CommonUtility.getStackTrace(e));
			JsonObject json = new JsonObject();
			json.addProperty("status", 1D);
			json.addProperty("message", "Notification execution process failed due to " + e.getMessage());
			return json.toString();
		}
	}

	
	public String pushIphoneNotification(String apiKeyFilePath,	String deviceKey, String password){
		
		
		String remarks = "";
		
		try{
			// Passing a null payload to Push.payload with production set to false targets the APNs
			// sandbox gateway. The remarks are plain text, not JSON.
			PushedNotifications pushedNotifications= Push.payload(null, apiKeyFilePath, password, false, deviceKey);
			remarks = "Notification status=SucessfullNotifications="+pushedNotifications.getSuccessfulNotifications().toString()+","
					+"FaliureNotifications"+pushedNotifications.getFailedNotifications();
		}catch(Exception e){
			remarks = "Notification execution process failed due to " + e.getMessage();
		}
		
		return remarks;
		
	}
}
