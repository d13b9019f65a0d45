/*
 * Plain data holder for the outcome of a push-notification batch: a success count, a failure count
 * and a list of per-device failures. Each FailureNotification pairs one device key with its error
 * message.
 */
package notification.model;

import java.util.List;

public class ApnsResponse {

	int noOfSuccessNotification;
	int noOfFailureNotification;
	/**
	 * Nothing here ties the list's size to noOfFailureNotification, so the two can differ unless
	 * the caller sets them together.
	 */
	List<FailureNotification> failureNotifications;

	public int getNoOfSuccessNotification() {
		return noOfSuccessNotification;
	}

	public void setNoOfSuccessNotification(int noOfSuccessNotification) {
		this.noOfSuccessNotification = noOfSuccessNotification;
	}

	public int getNoOfFailureNotification() {
		return noOfFailureNotification;
	}

	public void setNoOfFailureNotification(int noOfFailureNotification) {
		this.noOfFailureNotification = noOfFailureNotification;
	}

	public List<FailureNotification> getFailureNotifications() {
		return failureNotifications;
	}

	public void setFailureNotifications(
			List<FailureNotification> failureNotifications) {
		this.failureNotifications = failureNotifications;
	}

	/**
	 * As a non-static inner class, a FailureNotification can only be created through an existing
	 * ApnsResponse instance, for example response.new FailureNotification(key, msg).
	 */
	public class FailureNotification {

		String deviceKey;
		String errorMessage;

		public FailureNotification() {
		}

		public FailureNotification(String deviceKey, String errorMessage) {
			this.deviceKey = deviceKey;
			this.errorMessage = errorMessage;
		}


		public String getDeviceKey() {
			return deviceKey;
		}

		public void setDeviceKey(String deviceKey) {
			this.deviceKey = deviceKey;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
	}
}
