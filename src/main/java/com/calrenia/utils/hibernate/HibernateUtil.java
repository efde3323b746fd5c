/*
 * Builds one Hibernate SessionFactory and gives each thread its own Session and Transaction, kept
 * in ThreadLocals. The factory can be built from the default configuration, or with placeholder
 * tokens in its properties replaced first, such as the web application's root path taken from a
 * portlet context. Most public methods forward to the calling thread's Session and open one on
 * first use. A usual cycle per thread is beginTransaction, work through the wrappers, commit or
 * rollback, then closeSession.
 */
package com.calrenia.utils.hibernate;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.portlet.PortletConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Filter;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.ReplicationMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.stat.SessionStatistics;

public class HibernateUtil {
	
	private static Log log = LogFactory.getLog(HibernateUtil.class);
    /**
     * A regular expression, not literal text: the backslashes escape $, { and }, so that matches
     * and replaceAll in init(Map) find the literal token ${webappRoot} in property values.
     */
    public static final String WEBAPP_ROOT = "\\$\\{webappRoot\\}";
    private static SessionFactory sessionFactory = null;

    /**
     * Loads the default hibernate.cfg.xml with no substitution. Any Throwable, Errors included, is
     * logged and rethrown as ExceptionInInitializerError, so callers see an Error rather than a
     * HibernateException.
     */
    public static void init() {
        try {
        	sessionFactory = new Configuration().configure().buildSessionFactory();
        } catch (Throwable ex) {
			log.error("Initial SessionFactory creation failed.", ex);
            throw new ExceptionInInitializerError(ex);
        }
    }
    public static void init(PortletConfig portletConfig){
        // If getRealPath returns null, the replaceAll below throws a NullPointerException before
        // any configuration is read.
        String webappRoot = portletConfig.getPortletContext().getRealPath("/");
		if(log.isDebugEnabled()){
			log.debug(new StringBuffer().append("init(PortletConfig) -  : webappRoot=").append(webappRoot).toString());
		}
        // escape backslashes
        webappRoot = webappRoot.replaceAll("\\\\","\\\\\\\\");
        //replace
        HashMap map = new HashMap();
        // The value is later used as a replaceAll replacement, where a backslash is an escape
        // character. Doubling each backslash above keeps a path such as C:\app\ as C:\app\ after
        // substitution instead of losing its backslashes.
        map.put(WEBAPP_ROOT, webappRoot);
        init(map);
    }
    /**
     * Each map key is a regular expression and each value is its replacement text. Every
     * configuration property is checked against every key, rewritten where a key occurs, and the
     * factory is then built from the edited configuration. Nothing here checks whether a factory
     * already exists, so each call replaces it.
     */
    public static void init(Map map) {
		Configuration config = new Configuration().configure();
		Enumeration keys = config.getProperties().keys();
		while(keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			String value = config.getProperty(key);
			if(log.isDebugEnabled()){
				log.debug(new StringBuffer().append("init(Map) -  : key=").append(key).append(", value=").append(value).toString());
			}		
	        Iterator keywords = map.keySet().iterator();
	        while(keywords.hasNext()){
				String keyword = (String)keywords.next();
	        	// matches() must cover the whole string, so wrapping the keyword in .* makes it a
	        	// contains test. For example, jdbc:hsqldb:${webappRoot}/db matches
	        	// .*\$\{webappRoot\}.*. Because . does not match line terminators, a value
	        	// spanning several lines never matches.
	        	if(value.matches(new StringBuffer().append(".*").append(keyword).append(".*").toString())){
					if(log.isDebugEnabled()){
						log.debug(new StringBuffer().append("init(Map) -  : key=").append(key).append(", value=").append(value).append(", keyword=").append(keyword).append(", val=").append(map.get(keyword)).toString());
					}		
					// value is reassigned, so a later keyword sees the text left by earlier
					// replacements for the same property.
					value = value.replaceAll(keyword, (String)map.get(keyword));
					config.setProperty(key, value);
					if(log.isDebugEnabled()){
						log.debug(new StringBuffer().append("init(Map) -  : REPLACED: key=").append(key).append(", value=").append(value).toString());
					}		
					
	        	}
	        }
	        // Runs for the URL property whether or not a keyword matched. An HSQLDB URL has its
	        // backslashes turned into forward slashes: jdbc:hsqldb:C:\app\db becomes
	        // jdbc:hsqldb:C:/app/db.
	        if(key.equals("hibernate.connection.url")&&value.startsWith("jdbc:hsqldb:")){
	        	value = value.replace('\\', '/');
	        	config.setProperty(key, value);
				if(log.isDebugEnabled()){
					log.debug(new StringBuffer().append("init(Map) -  : REPLACED: key=").append(key).append(", value=").append(value).toString());
				}		
	        }
		}
        // Failure is handled as in init(): logged and rethrown as ExceptionInInitializerError.
        try {
        	sessionFactory = config.buildSessionFactory();
        } catch (Throwable ex) {
 			log.error("Initial SessionFactory creation failed.", ex);
            throw new ExceptionInInitializerError(ex);
        }
    }
    
    /**
     * Synchronized, so concurrent first calls do not both run init(). When no explicit init ran
     * beforehand, this falls back to the unsubstituted default configuration, and any placeholders
     * stay in the property values.
     */
    private static synchronized SessionFactory getSessionFactoryInstance(){
    	if(sessionFactory==null){
    		init();
    	}
    	return sessionFactory;
    }
    /* session and transaction management */
    public static final ThreadLocal session = new ThreadLocal();
    /**
     * Holds the thread's current Transaction. beginTransaction sets it; commit and rollback clear
     * it.
     */
    public static final ThreadLocal transaction = new ThreadLocal();

    /**
     * Only makes sure this thread has a Session; the Session itself is discarded.
     */
    public static void openSession() {
		getCurrentSession();
    }
    /**
     * Every forwarding method below goes through here, so even read-only calls such as isDirty
     * open a Session on a thread that has none.
     */
    public static Session getCurrentSession() {
    	Session s = (Session) session.get();
        // Open a new Session, if this thread has none yet
        if (s == null) {
            s = getSessionFactoryInstance().openSession();
            session.set(s);
        }
        return s;
    }

    /**
     * Clearing the slot makes the next call on this thread open a fresh Session. The transaction
     * slot is left as it is, so a later beginTransaction returns that stored Transaction rather
     * than starting one on the new Session.
     */
    public static void closeSession() {
        Session s = (Session) session.get();
        if(s!=null){
        	s.close();
        }
        session.set(null);
    }

    /**
     * Reuses the thread's stored Transaction, so repeated calls before commit or rollback share
     * one transaction. The first call also opens a Session when needed.
     */
    public static Transaction beginTransaction() {
        Transaction tx = (Transaction) transaction.get();
        if (tx == null) {
            tx = getCurrentSession().beginTransaction();
            transaction.set(tx);
        }
        return tx;
    }

    /**
     * If no transaction was begun, this only clears the slot. If tx.commit() throws, the slot is
     * not cleared, so the same Transaction stays stored and rollback can still reach it.
     */
    public static void commit() {
        Transaction tx = (Transaction) transaction.get();
        if(tx!=null){
        	tx.commit();
        }
        transaction.set(null);
    }

    /**
     * Like commit: with an empty slot this does nothing, and a throwing rollback leaves the
     * Transaction stored.
     */
    public static void rollback() {
        Transaction tx = (Transaction) transaction.get();
        if(tx!=null){
        	tx.rollback();
        }
        transaction.set(null);
    }

    /**
     * Returns the identifier Hibernate assigns to the saved object.
     */
    public static Serializable save(Object o) {
    	return getCurrentSession().save(o);
    }
    
    public static Object load(Class theClass, Serializable id) {
    	return getCurrentSession().load(theClass, id);
    }
	public static void cancelQuery() throws HibernateException {
    	getCurrentSession().cancelQuery();
	}
	public static void clear() {
    	getCurrentSession().clear();
	}
	/**
	 * Unlike closeSession, this closes the Session but leaves it in the ThreadLocal. Later calls
	 * on this thread then receive the closed Session instead of a new one.
	 */
	public static Connection close() throws HibernateException {
		return getCurrentSession().close();
	}
	public static Connection connection() throws HibernateException {
		return getCurrentSession().connection();
	}
	public static boolean contains(Object object) {
		return getCurrentSession().contains(object);
	}
	public static Criteria createCriteria(Class persistentClass, String alias) {
		return getCurrentSession().createCriteria(persistentClass, alias);
	}
	public static Criteria createCriteria(Class persistentClass) {
		return getCurrentSession().createCriteria(persistentClass);
	}
	public static Criteria createCriteria(String entityName, String alias) {
		return getCurrentSession().createCriteria(entityName, alias);
	}
	public static Criteria createCriteria(String entityName) {
		return getCurrentSession().createCriteria(entityName);
	}
	public static Query createFilter(Object collection, String queryString) throws HibernateException {
		return getCurrentSession().createFilter(collection, queryString);
	}
	public static Query createQuery(String queryString) throws HibernateException {
		return getCurrentSession().createQuery(queryString);
	}
	public static SQLQuery createSQLQuery(String sql) throws HibernateException {
		return getCurrentSession().createSQLQuery(sql);
	}
	public static void delete(Object object) throws HibernateException {
		getCurrentSession().delete(object);
	}
	public static void disableFilter(String filterName) {
		getCurrentSession().disableFilter(filterName);
	}
	/**
	 * The Session stays stored after disconnecting, so reconnect below works on that same Session.
	 */
	public static Connection disconnect() throws HibernateException {
		return getCurrentSession().disconnect();
	}
	public static Filter enableFilter(String filterName) {
		return getCurrentSession().enableFilter(filterName);
	}
	public static void evict(Object object) throws HibernateException {
		getCurrentSession().evict(object);
	}
	public static void flush() throws HibernateException {
		getCurrentSession().flush();
	}
	public static Object get(Class clazz, Serializable id, LockMode lockMode) throws HibernateException {
		return getCurrentSession().get(clazz, id, lockMode);
	}
	public static Object get(Class clazz, Serializable id) throws HibernateException {
		return getCurrentSession().get(clazz, id);
	}
	public static Object get(String entityName, Serializable id, LockMode lockMode) throws HibernateException {
		return getCurrentSession().get(entityName, id, lockMode);
	}
	public static Object get(String entityName, Serializable id) throws HibernateException {
		return getCurrentSession().get(entityName, id);
	}
	public static CacheMode getCacheMode() {
		return getCurrentSession().getCacheMode();
	}
	public static LockMode getCurrentLockMode(Object object) throws HibernateException {
		return getCurrentSession().getCurrentLockMode(object);
	}
	public static Filter getEnabledFilter(String filterName) {
		return getCurrentSession().getEnabledFilter(filterName);
	}
	public static EntityMode getEntityMode() {
		return getCurrentSession().getEntityMode();
	}
	public static String getEntityName(Object object) throws HibernateException {
		return getCurrentSession().getEntityName(object);
	}
	public static FlushMode getFlushMode() {
		return getCurrentSession().getFlushMode();
	}
	public static Serializable getIdentifier(Object object) throws HibernateException {
		return getCurrentSession().getIdentifier(object);
	}
	public static Query getNamedQuery(String queryName) throws HibernateException {
		return getCurrentSession().getNamedQuery(queryName);
	}
	public static Session getSession(EntityMode entityMode) {
		return getCurrentSession().getSession(entityMode);
	}
	/**
	 * Reached through the thread's Session, so asking for the factory also opens a Session as a
	 * side effect.
	 */
	public static SessionFactory getSessionFactory() {
		return getCurrentSession().getSessionFactory();
	}
	public static SessionStatistics getStatistics() {
		return getCurrentSession().getStatistics();
	}
	public static boolean isConnected() {
		return getCurrentSession().isConnected();
	}
	public static boolean isDirty() throws HibernateException {
		return getCurrentSession().isDirty();
	}
	/**
	 * A missing Session is opened first, so this returns false only when a closed Session is still
	 * stored, for example after close() above.
	 */
	public static boolean isOpen() {
		return getCurrentSession().isOpen();
	}
	public static Object load(Class theClass, Serializable id, LockMode lockMode) throws HibernateException {
		return getCurrentSession().load(theClass, id, lockMode);
	}
	public static void load(Object object, Serializable id) throws HibernateException {
		getCurrentSession().load(object, id);
	}
	public static Object load(String entityName, Serializable id, LockMode lockMode) throws HibernateException {
		return getCurrentSession().load(entityName, id, lockMode);
	}
	public static Object load(String entityName, Serializable id) throws HibernateException {
		return getCurrentSession().load(entityName, id);
	}
	public static void lock(Object object, LockMode lockMode) throws HibernateException {
		getCurrentSession().lock(object, lockMode);
	}
	public static void lock(String entityName, Object object, LockMode lockMode) throws HibernateException {
		getCurrentSession().lock(entityName, object, lockMode);
	}
	public static Object merge(Object object) throws HibernateException {
		return getCurrentSession().merge(object);
	}
	public static Object merge(String entityName, Object object) throws HibernateException {
		return getCurrentSession().merge(entityName, object);
	}
	public static void persist(Object object) throws HibernateException {
		getCurrentSession().persist(object);
	}
	public static void persist(String entityName, Object object) throws HibernateException {
		getCurrentSession().persist(entityName, object);
	}
	public static void reconnect() throws HibernateException {
		getCurrentSession().reconnect();
	}
	public static void reconnect(Connection connection) throws HibernateException {
		getCurrentSession().reconnect(connection);
	}
	public static void refresh(Object object, LockMode lockMode) throws HibernateException {
		getCurrentSession().refresh(object, lockMode);
	}
	public static void refresh(Object object) throws HibernateException {
		getCurrentSession().refresh(object);
	}
	public static void replicate(Object object, ReplicationMode replicationMode) throws HibernateException {
		getCurrentSession().replicate(object, replicationMode);
	}
	public static void replicate(String entityName, Object object, ReplicationMode replicationMode) throws HibernateException {
		getCurrentSession().replicate(entityName, object, replicationMode);
	}
	public static void save(Object object, Serializable id) throws HibernateException {
		getCurrentSession().save(object, id);
	}
	public static void save(String entityName, Object object, Serializable id) throws HibernateException {
		getCurrentSession().save(entityName, object, id);
	}
	public static Serializable save(String entityName, Object object) throws HibernateException {
		return getCurrentSession().save(entityName, object);
	}
	public static void saveOrUpdate(Object object) throws HibernateException {
		getCurrentSession().saveOrUpdate(object);
	}
	public static void saveOrUpdate(String entityName, Object object) throws HibernateException {
		getCurrentSession().saveOrUpdate(entityName, object);
	}
	public static void setCacheMode(CacheMode cacheMode) {
		getCurrentSession().setCacheMode(cacheMode);
	}
	public static void setFlushMode(FlushMode flushMode) {
		getCurrentSession().setFlushMode(flushMode);
	}
	public static void update(Object object, Serializable id) throws HibernateException {
		getCurrentSession().update(object, id);
	}
	public static void update(Object object) throws HibernateException {
		getCurrentSession().update(object);
	}
	public static void update(String entityName, Object object, Serializable id) throws HibernateException {
		getCurrentSession().update(entityName, object, id);
	}
	public static void update(String entityName, Object object) throws HibernateException {
		getCurrentSession().update(entityName, object);
	}
}
