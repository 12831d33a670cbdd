package com.dorvavia.jms.impl;

import com.dorvavia.pear.config.ConfigRead;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class provides a few basic methods to connect and to publish or subscribe
 * from a topic JMS broker. It does not allow any receivers.
 */
public class JMSTopicConnection {
	private static final String CLASS = JMSTopicConnection.class.getName(); //NOPMD
	private static final Logger logger = Logger.getLogger(CLASS); //NOPMD

	private String _connectionFactoryName;
	private String _username;
	private String _password;
	protected Context _context;
	protected TopicConnectionFactory _factory;
	protected TopicConnection _connection;
	protected TopicSession _session;

	public JMSTopicConnection(ConfigRead config) 
	throws NamingException 
	{

		// connectionFactoryName is read with the plain getString call, while the user name and
		// password use the form with a false flag.
		String connectionFactoryName =
			config.getString("connectionFactoryName");

		String user = config.getString("connectionUserName", false);
		String passwd = config.getString("connectionUserPassword", false);

		String ENV_PREFIX = "environment.";

		Hashtable environment = new Hashtable();
		Iterator configParams = config.getNames().iterator();
		while (configParams.hasNext()) 
		{
			String configParam = (String)configParams.next();
			if (!configParam.startsWith(ENV_PREFIX))
			{
				continue;
			}
			// The "environment." prefix is cut off before the entry is stored. For example,
			// "environment.java.naming.provider.url" becomes the JNDI key
			// "java.naming.provider.url". Names without the prefix are skipped.
			String variable = configParam.substring(ENV_PREFIX.length());
			String value = config.getString(configParam);
			environment.put(variable, value);
			logger.logp(Level.FINEST,CLASS,"JMSTopicConnection","adding: "+variable+ "=" +value+" to env.");
		}

		Map additional = config.getNameValuePairs("environment");

		// These pairs are added after the prefixed entries, so Hashtable.putAll overwrites any
		// prefixed entry that has the same key.
		environment.putAll(additional);
		init (connectionFactoryName,environment,user,passwd);
	}
	
	/**
	 * Create a new DorvaviaJMS connection for a given set of environment variables
	 */
	public JMSTopicConnection(String connectionFactoryName, Hashtable env) throws NamingException {
		init(connectionFactoryName, env,null,null);
	}
	
	/**
	 * Create a new DorvaviaJMS connection for a given set of environment variables
	 * with a set of username + password
	 */
	public JMSTopicConnection(String connectionFactoryName, Hashtable env,String user,String passwd) throws NamingException {
		init(connectionFactoryName, env,user,passwd);
	}
	
	/**
	 * Get the connection factory for this type of topic connection
	 */
	public TopicConnectionFactory getConnectionFactory() {
		return _factory;
	}
	
	/**
	 * Get the connection that was created after last connect() 
	 */
	public TopicConnection getConnection() {
		return _connection;
	}
	/**
	 * Get the session that was created after last connect()
	 */
	public TopicSession getSession() {
		return _session;
	}
	
	/**
	 * Creates a connection to the JMS Broker, must be called before the
	 * factory, connection and session are initialised
	 */
	public void connect() throws JMSException, NamingException {

		// Each call replaces the factory, connection and session fields. Call disconnect() first
		// if an earlier connection should be released.
		_factory = (TopicConnectionFactory)_context.lookup(_connectionFactoryName);
		logger.logp(Level.FINEST,CLASS,"createConnection","Got topic factory",_factory);
		// A null, empty or blank user name opens the connection without credentials, and the
		// password is then not used at all.
		_connection = _username==null||_username.trim().length()==0?_factory.createTopicConnection():_factory.createTopicConnection(_username,_password);
		// The session is non-transacted, and messages are acknowledged automatically.
		_session = _connection.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
		logger.logp(Level.FINEST,CLASS,"createConnection","Got session",_session);
	}
	
	/**
	 * Disconnects from the broker and closes the session and connection
	 */
	public void disconnect() {
		// Delivery is stopped first, then the session and the connection are closed. Each failure
		// is swallowed so that the later steps still run.
		if(_connection != null)
		{
			try
			{
				_connection.stop();
			}catch(JMSException ignored){}
		}
		if(_session != null)
		{
			try
			{
				_session.close();
			}catch(JMSException ignored){}
		}
		if(_connection != null)
		{
			try
			{
				_connection.close();
			}catch(JMSException ignored){}
		}
		// The fields are cleared even if closing failed, so getters return null until the next
		// connect().
		_factory = null;
		_connection=null;
		_session=null;
	}

	/**
	 * Start the local JMS connection
	 */
	public void start() throws JMSException {
		// start(), stop() and the create methods need connect() first, or the null fields throw
		// NullPointerException.
		_connection.start();
	}

	/**
	 * Stops the local JMS connection
	 */
	public void stop() throws JMSException {

		_connection.stop();
	}

	/**
	 * Gets a specific Topic from the topic server
	 */
	public Topic getTopic(String name) throws NamingException {
		// Topics are looked up in the same JNDI context as the factory, so this works before
		// connect().
		return (Topic)_context.lookup(name);
	}

	/**
	 * Creates a subscriber connection
	 */
	public TopicSubscriber createSubscriber(Topic topic) 
	throws JMSException 
	{
		return _session.createSubscriber(topic);
	}

	/**
	 * Creates a durable subscriber connection
	 */
	public TopicSubscriber createSubscriber(Topic topic,String sessionId) 
	throws JMSException 
	{
		// sessionId is used as the name of the durable subscription.
		return _session.createDurableSubscriber(topic,sessionId);
	}
	
	/**
	 * Creates a publisher connection
	 */
	public TopicPublisher createPublisher(Topic topic) throws JMSException {
		return _session.createPublisher(topic);
	}

	/**
	 * Get a message in persistent or non-persistent mode
	 * 
	 * @param persistent
	 *            if it should be stored to local disk
	 * @return a {@link TextMessage} with the content
	 */
	public TextMessage createTextMessage(String text, boolean persistent)
	throws JMSException {
        // message delivery mode is one or the other, PERSISTENT or NON_PERSISTENT.
		int deliveryMode = persistent ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT;

        TextMessage message = _session.createTextMessage(text);

        // The provider overwrites this header on send, so the publisher passes it on to publish.
        message.setJMSDeliveryMode(deliveryMode);
		return message;
	}

	private void init (String connectionFactoryName, Hashtable env,String user,String passwd) throws NamingException {
		_connectionFactoryName = connectionFactoryName;
		_username = user;
		_password = passwd;
		// The JNDI context is created here in every constructor, so a bad environment fails
		// construction with NamingException before connect() is ever called.
		_context = new InitialContext(env);
		logger.logp(Level.FINEST,CLASS,"createConnection","Got context",_context);
	}
}
