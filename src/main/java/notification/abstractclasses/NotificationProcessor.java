/*
 * Runs one push delivery for one device as a Runnable, with subclasses supplying the
 * platform-specific request body and send step. run builds the body with prepareRequestBody, calls
 * PlatwareNotification.handleProxyRequest with the definition, then sendNotification, and turns
 * the returned remarks into a history row. One Hibernate transaction saves that history row and,
 * when the center entry's login id is not "*", also deletes the center entry. The four constructor
 * fields are the inputs run and the subclasses read.
 */
package notification.abstractclasses;

import notification.api.PlatwareNotification;
import notification.model.PushNotificationCenter;
import notification.model.PushNotificationCenterHistory;
import notification.model.PushNotificationDefn;
import notification.util.CommonUtility;
import notification.util.HibernateUtil;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public abstract class NotificationProcessor implements Runnable {

	protected static Logger log = Logger.getLogger(PlatwareNotification.class.getSimpleName());
	protected PushNotificationCenter notificationCenter;
	protected String deviceKey;
	protected PushNotificationDefn notificationDefn;
	protected String platform;

	public NotificationProcessor (PushNotificationCenter notificationCenter, String deviceKey, PushNotificationDefn notificationDefn, String platform) {
		this.notificationCenter	=	notificationCenter;
		this.deviceKey			=	deviceKey;
		this.notificationDefn	=	notificationDefn;
		this.platform			=	platform;
	}

	@Override
	public void run() {

		Session session = null;
		try {

			// preparing request body.
			String requestBody		=	this.prepareRequestBody(this.notificationCenter, this.deviceKey);
			log.info("Request Body: " + requestBody);

			// pushing notification to device
			PlatwareNotification.handleProxyRequest(this.notificationDefn);
			String remarks			=	this.sendNotification(this.notificationDefn, requestBody);

			PushNotificationCenterHistory historyObject = PlatwareNotification.prepareHistoryTableContent(this.notificationCenter, remarks, this.deviceKey, requestBody);

			// saving remarks on the history table
			session 		=	HibernateUtil.getSessionFactory().getCurrentSession();
			session.beginTransaction();

			// notifications for a specific login are removed from the center once sent
			String loginId = this.notificationCenter.getLoginId();
			// A login id of exactly "*" leaves the center row in place, so only the history row is
			// written for it.
			if (!loginId.equals("*")) {
				PushNotificationCenter centerObject = (PushNotificationCenter) session.get(PushNotificationCenter.class, this.notificationCenter.getNotificationId());
				if (centerObject != null)
					session.delete(centerObject);
			}
			// The history save follows the delete in the same transaction, so both changes commit
			// or roll back together.
			session.saveOrUpdate(historyObject);
			session.getTransaction().commit();

		} catch (Exception e) {
			// session is still null if the failure came before it was obtained, so rollback runs
			// only when a transaction was begun and is still active.
			if (session != null && session.getTransaction().isActive())
				session.getTransaction().rollback();
			log.info("Some error occurred while processing notification for login_Id: " + this.notificationCenter.getLoginId() + " Org Id: " + this.notificationCenter.getOrgId() + " App id: " + this.notificationCenter.getAppId());
			log.error("Error was: " + CommonUtility.getStackTrace(e));
		}
	}

	public abstract String prepareRequestBody (PushNotificationCenter notificationCenter, String deviceKey);
	public abstract String sendNotification (PushNotificationDefn notificationDefn, String requestBody);
}
