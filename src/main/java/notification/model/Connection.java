/*
 * JAXB fills these private fields straight from connection.xml, so the class needs no setters;
 * callers read them through the getters and hex-decode each value but dbType, as
 * CommonUtility.hexToString does.
 */
package notification.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of connection.xml; every value but the type is hex-encoded in the file.
 */
@XmlRootElement(name = "connection")
@XmlAccessorType(XmlAccessType.FIELD)
public class Connection {

	/**
	 * With field access, each element name in the file is the field name, such as dbType or
	 * userId.
	 */
	private String dbType;
	private String userId;
	private String password;
	private String dbName;
	private String ip;
	private String port;

	public String getDbType() {
		return dbType;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public String getDbName() {
		return dbName;
	}

	public String getIp() {
		return ip;
	}

	public String getPort() {
		return port;
	}
}
