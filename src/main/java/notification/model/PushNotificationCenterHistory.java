/*
 * Maps one row of the send history: a row per device a queued notification went to, holding what
 * was sent, the status and the remarks. The class has setters only; code that reads the rows, such
 * as the tests' history query, uses HQL projections on these fields.
 */
package notification.model;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * One row per device a queued notification was sent to, with the status and remarks of the send.
 */
@Entity
@Table(name="PUSH_NOTIFICATION_CENTER_HISTORY")
public class PushNotificationCenterHistory implements Serializable{

	private static final long serialVersionUID = 1L;

	/**
	 * No generated value, so every row needs its id set before it is saved, and two rows with the
	 * same id clash on the key.
	 */
	@Id
	@Column(name="HISTORY_ID")
	private String historyId;

	/**
	 * Links the row back to the queued notification it came from.
	 */
	@Column(name="PUSH_NOTIFICATION_ID")
	private int notificationId;

	@Column(name="ORG_ID")
	private String orgId;

	@Column(name="APP_ID")
	private String appId;

	@Column(name="LOGIN_ID")
	private String loginId;

	@Column(name="NOTIFICATION_CONTENT",length=500)
	private String notificationContent;

	@Lob
	@Column(name="NOTIFICATION_JSON_DATA")
	private String notificationJsonData;

	@Column(name="CREATE_TIMESTAMP")
	private Timestamp createTimestamp;

	@Column(name="CREATE_USER")
	private String createUser;

	/**
	 * Tests sort history rows on this key, so with several rows per org the index of a row depends
	 * on its device key.
	 */
	@Column(name="DEVICE_KEY")
	private String deviceKey;

	/**
	 * Lob columns hold the request sent to the push server and the full remarks, either of which
	 * can outgrow a plain string column.
	 */
	@Lob
	@Column(name="SERVER_REQUEST_DATA")
	private String serverRequestData;

	@Column(name="MODIFY_TIMESTAMP")
	private Timestamp modifyTimeStamp;

	/**
	 * Tests expect "SUCCESS" for a delivered Android send, "success" for iOS and "1.0" for a
	 * failed send, so compare case-sensitively with the platform in mind.
	 */
	@Column(name="STATUS")
	private String status;

	/**
	 * Carries the server's answer on success and the error text on failure, for example a message
	 * containing 401 or "Connection refused".
	 */
	@Lob
	@Column(name="REMARKS")
	private String remarks;

	public void setHistoryId(String historyId) {
		this.historyId = historyId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public void setNotificationContent(String notificationContent) {
		this.notificationContent = notificationContent;
	}

	public void setNotificationJsonData(String notificationJsonData) {
		this.notificationJsonData = notificationJsonData;
	}

	public void setCreateTimestamp(Timestamp createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}

	public void setServerRequestData(String serverRequestData) {
		this.serverRequestData = serverRequestData;
	}

	public void setModifyTimeStamp(Timestamp modifyTimeStamp) {
		this.modifyTimeStamp = modifyTimeStamp;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
}
