/*
 * Holds an APNs payload that Gson turns into JSON: build an APS with its Alert, badge and sound,
 * then set it and the module on this outer object.
 */
package notification.model;

/**
 * Serialized by Gson into the APNs payload: {"aps":{"alert":{"title":..,"body":..},"badge":..,
 * "sound":..},"module":..}.
 */
public class APSJson {

	APS aps;
	String module;

	public void setAps(APS aps) {
		this.aps = aps;
	}

	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * APS and Alert are inner, not static, classes, so each needs an enclosing instance, as in
	 * json.new APS() and aps.new Alert(title, body).
	 */
	public class APS {

		Alert alert;
		int badge;
		String sound;

		public void setAlert(Alert alert) {
			this.alert = alert;
		}

		public void setBadge(int badge) {
			this.badge = badge;
		}

		public void setSound(String sound) {
			this.sound = sound;
		}

		public class Alert {

			String title;
			String body;

			public Alert(String title, String body) {
				this.title = title;
				this.body = body;
			}
		}
	}
}
