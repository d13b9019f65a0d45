/*
 * Builds one shared Hibernate SessionFactory from database details held in static fields. A caller
 * first fills those fields with one of the setDBDetails overloads, either from a properties file
 * plus an XML file or from explicit values. The factory is then built once, on the first
 * getSessionFactory call, by passing the fields through getProperties. Fields changed after that
 * first call have no effect on the factory already built.
 */
package notification.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import notification.model.Connection;
import notification.model.PushNotificationCenter;
import notification.model.PushNotificationCenterHistory;
import notification.model.PushNotificationDefn;
import notification.model.PushNotificationUserDefinition;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.service.ServiceRegistryBuilder;

public class HibernateUtil {

	private static Logger log = Logger.getLogger(HibernateUtil.class.getSimpleName());

	private static String dbType, dbName, dbUserName, dbPassword, dbIpAddress,dbPort;
	static String xmlFilePathOfConnection;

	private HibernateUtil() {

	}

	/**
	 * Holder idiom: the JVM initializes this nested class once, on its first use, so the factory
	 * is built lazily and only once even when several threads call getSessionFactory at the same
	 * time.
	 */
	private static class SessionFactoryHolder {
		private static SessionFactory sessionFactory = buildSessionFactory();

		private static SessionFactory buildSessionFactory() {
			try {

				Properties props = getProperties(dbIpAddress,dbType,dbPort,dbUserName,dbName,dbPassword);
				Configuration config = new Configuration();
				config.addPackage("notification.model");
				config.addProperties(props);
				config.addAnnotatedClass(PushNotificationCenter.class);
				config.addAnnotatedClass(PushNotificationDefn.class);
				config.addAnnotatedClass(PushNotificationCenterHistory.class);
				config.addAnnotatedClass(PushNotificationUserDefinition.class);
				ServiceRegistry serviceRegistry = new ServiceRegistryBuilder().applySettings(config.getProperties()).buildServiceRegistry();

				return config.buildSessionFactory(serviceRegistry);
			}
			catch (Exception ex) {
				log.error("Error in initializing session factory becasue of " + ex.getMessage());
				log.error("Complete stackTrace: "+CommonUtility.getStackTrace(ex));

				// Once class initialization fails, the JVM treats the holder as unusable, so every
				// later getSessionFactory call throws NoClassDefFoundError and the build is not
				// attempted again.
				throw new ExceptionInInitializerError(ex);
			}
		}
	}

	public static SessionFactory getSessionFactory() {
		return SessionFactoryHolder.sessionFactory;
	}

	/**
	 * If the factory has never been built, this call builds it first and then closes it.
	 */
	public static void shutdown() {
		getSessionFactory().close();
	}

	/**
	 * Method for fetching configuration of hibernate
	 * 
	 * @param ipAddress
	 * @param dbType
	 * @param port
	 * @param userName
	 * @param dBName
	 * @param password
	 * @return hibernate properties for the given database
	 */
	public static Properties getProperties(String ipAddress,String dbType,String port,String userName,String dBName, String password) {

		Properties props = new Properties();

		// With "update", Hibernate changes the schema to match the four annotated entities each
		// time a factory is built.
		props.setProperty("hibernate.hbm2ddl.auto","update");
		props.setProperty("hibernate.show_sql","true");
		// Properties.setProperty throws NullPointerException on a null value, so if no
		// setDBDetails overload has run, the factory build fails here.
		props.setProperty("hibernate.connection.username", userName);
		props.setProperty("hibernate.connection.password", password);
		props.setProperty("hibernate.current_session_context_class", "thread");

		if("ORACLE".equalsIgnoreCase(dbType)){

			// Oracle properties
			props.setProperty("hibernate.dialect", "org.hibernate.dialect.Oracle10gDialect");
			props.setProperty("hibernate.connection.driver_class", "oracle.jdbc.driver.OracleDriver");
			props.setProperty("hibernate.connection.url", "jdbc:oracle:thin:@" + ipAddress + ":" + port + ":" + dBName);

		}else if ("MYSQL".equalsIgnoreCase(dbType)){

			//MySql properties
			props.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQLDialect");
			props.setProperty("hibernate.connection.driver_class", "com.mysql.jdbc.Driver");
			props.setProperty("hibernate.connection.url", "jdbc:mysql://" + ipAddress + ":" + port + "/" + dBName);
		}

		// common properties
		props.setProperty("hibernate.c3p0.min_size", "5");
		props.setProperty("hibernate.c3p0.max_size", "100");
		props.setProperty("hibernate.c3p0.timeout", "600");
		props.setProperty("hibernate.c3p0.max_statements", "50");
		props.setProperty("hibernate.c3p0.idle_test_period", "3000");

		log.info("Properties has been set in hibernate environment");

		return props;
	}

	/**
	 * Method for setting up DB details fetching from connection.xml file
	 */
	public static void setDBDetails() {

		log.info("Initialized property of hibernate");
		Properties property = new Properties();
		// The relative path is resolved against the working directory (user.dir), which is why
		// that directory is logged.
		try (FileInputStream propertyFile = new FileInputStream(new File("resources/connection.properties").getAbsolutePath())) {
			log.info("Getting file path of platware db from connection.properties file");
			log.info("Root folder for the same is: "+System.getProperty("user.dir"));
			property.load(propertyFile);

			xmlFilePathOfConnection = property.get("platware_db_xml_path_name").toString();
			log.info("Path is: " + xmlFilePathOfConnection);

		} catch (IOException e1) {

			log.error("Error while fetching platware db file name path");
			log.error(CommonUtility.getStackTrace(e1));
		}

		// If the first block failed, the XML path may still be null; the resulting exception is
		// caught below and the database fields keep their earlier values.
		try (FileInputStream file = new FileInputStream(xmlFilePathOfConnection);){

			log.info("Parsing connection.xml");
			JAXBContext context = JAXBContext.newInstance(Connection.class);
			Unmarshaller unmarshaller = context.createUnmarshaller();
			Connection con = (Connection) unmarshaller.unmarshal(file);
			// The database type is used as read, while the other five values go through
			// CommonUtility.hexToString before use.
			dbType = con.getDbType();
			dbUserName = CommonUtility.hexToString(con.getUserId());
			dbPassword = CommonUtility.hexToString(con.getPassword());
			dbName = CommonUtility.hexToString(con.getDbName());
			dbIpAddress = CommonUtility.hexToString(con.getIp());
			dbPort = CommonUtility.hexToString(con.getPort());
			log.info("DB detail has been initialized");

		}catch(Exception e){

			log.error("Error will parsing connection.xml file of platware to get the detail of Platware DB");
			log.error(CommonUtility.getStackTrace(e));
		}
	}

	/**
	 * Sets the DB details directly from the given values
	 * @param ip
	 * @param dbtype
	 * @param port
	 * @param username
	 * @param password
	 * @param dbname
	 */
	public static void setDBDetails(String ip,String dbtype,String port,String username, String password,String dbname) {
		// Values are stored as given, with no hexToString conversion. They only take effect if
		// this runs before the first getSessionFactory call.
		dbType = dbtype;
		dbUserName = username;
		dbPassword = password;
		dbName = dbname;
		dbIpAddress = ip;
		dbPort = port;
	}
}
