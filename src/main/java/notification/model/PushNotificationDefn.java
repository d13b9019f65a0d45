/*
 * Maps the push settings of one org/app pair, which the queue drain reads before it sends
 * anything. Without a row for the org/app, queued notifications stay in the queue: the drain
 * claims them but sends none. The tests show that registering a second definition for the same
 * org/app still answers success but keeps the first row, so changes need an update rather than a
 * new registration. A definition whose save fails, such as one with a 300-character API key,
 * answers an error and stores nothing.
 */
package notification.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Push settings of one org/app: FCM server key, APNs certificate and password, the platform
 * flags and the proxy, flags holding "Y" or "N".
 */
@Entity
@Table(name="PUSH_NOTIFICATION_DEFN")
public class PushNotificationDefn implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * Generated by the database; callers never set it, which is why the class has no setter for
	 * it.
	 */
	@Id
	@GeneratedValue( strategy = GenerationType.AUTO)
	@Column(name="PUSH_NOTIFICATION_DEFN_ID")
	private int defnId;

	@Column(name="ORG_ID")
	private String orgId;

	@Column(name="APP_ID")
	private String appId;

	/**
	 * FCM server key, sent as "key=" plus this value; the local push server of stubs/ answers 401
	 * when it is empty, which the send records as a failure.
	 */
	@Column(name="API_KEY")
	private String apiKey;

	/**
	 * Path of a PKCS12 file loaded with apnsFilePassword; with a wrong password the iOS send fails
	 * and its remarks begin "Some error occurred while sending notification to IOS".
	 */
	@Column(name="APNS_CERTIFIED_FILE_PATH")
	private String apnsCertifiedFilePath;

	@Column(name="APNS_FILE_PASSWORD")
	private String apnsFilePassword;

	@Column(name="IS_NOTIFICATION_FOR_IOS")
	private String isNotificationForIos;

	@Column(name="IS_NOTIFICATION_FOR_ANDROID")
	private String isNotificationForAndroid;

	/**
	 * With "Y", sends go through proxyHost and proxyPort; the proxied-send test clears the
	 * https.proxyHost and https.proxyPort system properties afterwards, as they stay set for the
	 * whole JVM.
	 */
	@Column(name="IS_PROXY_ENABLED")
	private String isProxyEnabled;

	@Column(name="PROXY_HOST")
	private String proxyHost;

	/**
	 * Kept as text, so it must hold a decimal port number, as String.valueOf(port) gives.
	 */
	@Column(name="PROXY_PORT")
	private String proxyPort;

	@Column(name="PROXY_USER")
	private String proxyUser;

	@Column(name="PROXY_PASSWORD")
	private String proxyPassword;

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getApnsCertifiedFilePath() {
		return apnsCertifiedFilePath;
	}

	public void setApnsCertifiedFilePath(String apnsCertifiedFilePath) {
		this.apnsCertifiedFilePath = apnsCertifiedFilePath;
	}

	public String getApnsFilePassword() {
		return apnsFilePassword;
	}

	public void setApnsFilePassword(String apnsFilePassword) {
		this.apnsFilePassword = apnsFilePassword;
	}

	public String getIsNotificationForIos() {
		return isNotificationForIos;
	}

	public void setIsNotificationForIos(String isNotificationForIos) {
		this.isNotificationForIos = isNotificationForIos;
	}

	public String getIsNotificationForAndroid() {
		return isNotificationForAndroid;
	}

	public void setIsNotificationForAndroid(String isNotificationForAndroid) {
		this.isNotificationForAndroid = isNotificationForAndroid;
	}

	public String getIsProxyEnabled() {
		return isProxyEnabled;
	}

	public void setIsProxyEnabled(String isProxyEnabled) {
		this.isProxyEnabled = isProxyEnabled;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
}
