/*
 * Maps one registered device of an org/app/login, the row that registration inserts or updates and
 * that the drain reads to find where a notification goes. The tests show that matching ignores
 * case: registering "org", "app1", "user1" after "ORG", "APP1", "USER1" updates the one row, and a
 * broadcast to "APP1" reaches a device registered as "app1" with platform "Android". Registration
 * checks the NotNull rules first and saves nothing when one fails. The mapping is on fields, so
 * Hibernate reads and writes the fields directly.
 */
package notification.model;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * One registered device of an org/app/login; platform is "ANDROID" or "IPHONE". A device
 * registers to receive pushes, so push is on for a new registration.
 */
@Entity
@Table(name="PUSH_NOTIFICATION_USER_DEFINITION")
public class PushNotificationUserDefinition implements Serializable{

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue( strategy = GenerationType.AUTO)
	@Column(name="USER_DEFINITION_ID")
	private int userDefinitionId;

	/**
	 * A failed rule is answered with its message in a JSON array under "error", e.g. a null
	 * loginId gives ["loginId is mandatory"].
	 */
	@NotNull(message = "orgId is mandatory")
	@Column(name="ORG_ID")
	private String orgId;

	@NotNull(message = "appId is mandatory")
	@Column(name="APP_ID")
	private String appId;

	@NotNull(message = "loginId is mandatory")
	@Column(name="LOGIN_ID")
	private String loginId;

	/**
	 * An FCM token for Android; for iPhone, the APNs token as hex digits, which the local push
	 * server compares in upper case.
	 */
	@Column(name="DEVICE_KEY")
	private String deviceKey;

	/**
	 * Compared without regard to case, as the broadcast to a device registered as "Android" shows.
	 */
	@Column(name="PLATFORM")
	private String platform;

	@Column(name="MODIFY_USER")
	private String modifyUser;

	@Column(name="IMEI_NO")
	private String imeiNo;

	@Column(name="OS_VERSION")
	private String osVersion;

	@Column(name="APPLICATION_VERSION")
	private String applicationVersion;

	@Column(name="DEVICE_MAKE")
	private String deviceMake;

	@Column(name="DEVICE_MODEL")
	private String deviceModel;

	@Column(name="MODIFY_TIMESTAMP")
	private Timestamp modifyTimeStamp;

	/**
	 * Starts true and has no setter, so only Hibernate loading a stored row can change it on an
	 * instance.
	 */
	@Column(name="PUSH_NOTIFICATION_ON")
	private boolean pushNotificationOn = true;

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

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getDeviceKey() {
		return deviceKey;
	}

	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getModifyUser() {
		return modifyUser;
	}

	public void setModifyUser(String modifyUser) {
		this.modifyUser = modifyUser;
	}

	public String getImeiNo() {
		return imeiNo;
	}

	public void setImeiNo(String imeiNo) {
		this.imeiNo = imeiNo;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	public String getDeviceMake() {
		return deviceMake;
	}

	public void setDeviceMake(String deviceMake) {
		this.deviceMake = deviceMake;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public void setModifyTimeStamp(Timestamp modifyTimeStamp) {
		this.modifyTimeStamp = modifyTimeStamp;
	}

	public boolean isPushNotificationOn() {
		return pushNotificationOn;
	}
}
