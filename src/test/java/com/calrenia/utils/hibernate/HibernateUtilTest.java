/*
 * Tests HibernateUtil's static, per-thread Session and Transaction handling against an HSQLDB file
 * database placed in a fresh temporary folder for each test. Each test calls one of the init
 * variants, which substitute the web application root into the configuration, before any Session
 * is used. Helpers save rows inside the thread's transaction and then commit and re-read them
 * through a new Session, so assertions reflect the database rather than the Session cache. After
 * each test, rollback and closeSession clear whatever the test left bound to the thread.
 */
package com.calrenia.utils.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs HibernateUtil on the test classpath's hibernate.cfg.xml, an HSQLDB file database under
 * ${webappRoot}/db, each test in a new folder.
 */
public class HibernateUtilTest {
    /**
     * JUnit creates a new folder before each test and deletes it afterwards, so no database file
     * is shared between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Rollback runs before closeSession so an uncommitted transaction is discarded before its
     * Session closes; the commit-then-rollback test shows that rolling back with nothing open is
     * tolerated.
     */
    @After
    public void unbind() {
        HibernateUtil.rollback();
        HibernateUtil.closeSession();
    }

    private void init() {
        Map map = new HashMap();
        // The value is used as a regex replacement, so quoteReplacement keeps any backslashes or
        // dollar signs in the path literal.
        map.put(HibernateUtil.WEBAPP_ROOT, Matcher.quoteReplacement(folder.getRoot().getPath()));
        HibernateUtil.init(map);
    }

    private static String url() throws Exception {
        // The JDBC URL shows the database location that the substituted configuration actually
        // produced.
        return HibernateUtil.connection().getMetaData().getURL();
    }

    /** Commits, then reads the Item's name through a new Session; null when there is none. */
    private static String stored(Long id) {
        // Committing first makes the read below see the saved row, and closing the Session makes
        // get load it from the database instead of the first-level cache.
        HibernateUtil.commit();
        HibernateUtil.closeSession();
        Item item = (Item) HibernateUtil.get(Item.class, id);
        HibernateUtil.closeSession();
        return item == null ? null : item.getName();
    }

    private static Long save(String name) {
        HibernateUtil.beginTransaction();
        // beginTransaction reuses the thread's open transaction, so several saves share one
        // commit; the returned value is the generated id.
        return (Long) HibernateUtil.save(new Item(name));
    }

    @Test
    public void initBuildsFromTheClasspathAndOnceByItselfOnFirstUse() throws Exception {
        // With no map, the ${webappRoot} placeholder stays unsubstituted in the URL.
        HibernateUtil.init();
        assertTrue(url(), url().endsWith("${webappRoot}/db/items"));
        HibernateUtil.closeSession();

        Field factory = HibernateUtil.class.getDeclaredField("sessionFactory");
        factory.setAccessible(true);
        // Clearing the static factory by reflection forces the two threads below to race on its
        // lazy build; both must get the same instance, and that instance must be the one stored.
        factory.set(null, null);
        final Object[] built = new Object[2];
        Thread[] threads = new Thread[2];
        for (int i = 0; i < threads.length; i++) {
            final int n = i;
            threads[i] = new Thread() {
                public void run() {
                    built[n] = HibernateUtil.getSessionFactory();
                    HibernateUtil.closeSession();
                }
            };
            threads[i].start();
        }
        threads[0].join();
        threads[1].join();
        assertNotNull(built[0]);
        assertSame(built[0], built[1]);
        assertSame(built[0], factory.get(null));
    }

    @Test
    public void initMapSubstitutesAndTurnsHsqldbBackslashesIntoSlashes() throws Exception {
        String root = folder.getRoot().getPath();
        Map map = new HashMap();
        // The replacement string holds four backslashes, so each slash becomes two backslashes;
        // for example /tmp/x becomes \\tmp\\x. As a replacement again inside init this collapses
        // to \tmp\x, and the asserted URL shows the backslashes turned back into slashes.
        map.put(HibernateUtil.WEBAPP_ROOT, root.replaceAll("/", "\\\\\\\\"));
        HibernateUtil.init(map);
        assertEquals("jdbc:hsqldb:file:" + root + "/db/items", url());
        HibernateUtil.closeSession();

        // Keys are regular expressions, so the escaped dots match the driver class name, and an
        // unknown driver makes init fail with ExceptionInInitializerError.
        map.put("org\\.hsqldb\\.jdbcDriver", "no.such.Driver");
        try {
            HibernateUtil.init(map);
            fail();
        } catch (ExceptionInInitializerError expected) {
        }
    }

    @Test
    public void initPortletConfigPointsAtTheRealPathKeepingBackslashes() throws Exception {
        String root = folder.getRoot().getPath();
        PortletConfig config = mock(PortletConfig.class);
        PortletContext context = mock(PortletContext.class);
        when(config.getPortletContext()).thenReturn(context);
        // The trailing separator from getRealPath, followed by the configuration's own /db, is why
        // the expected URL contains a doubled slash.
        when(context.getRealPath("/")).thenReturn(root.replace('/', '\\') + "\\");
        HibernateUtil.init(config);
        assertEquals("jdbc:hsqldb:file:" + root + "//db/items", url());
    }

    @Test
    public void oneSessionPerThread() throws Exception {
        init();
        Session s = HibernateUtil.getCurrentSession();
        assertSame(s, HibernateUtil.getCurrentSession());
        final Session[] other = new Session[1];
        Thread thread = new Thread() {
            public void run() {
                other[0] = HibernateUtil.getCurrentSession();
                HibernateUtil.closeSession();
            }
        };
        thread.start();
        thread.join();
        assertNotNull(other[0]);
        assertNotSame(s, other[0]);

        HibernateUtil.closeSession();
        assertFalse(s.isOpen());
        // closeSession both closes the Session and unbinds it; calling it again with nothing bound
        // must not fail.
        assertNull(HibernateUtil.session.get());
        HibernateUtil.closeSession();
    }

    @Test
    public void oneTransactionPerThreadUntilCommitOrRollback() throws Exception {
        init();
        Transaction tx = HibernateUtil.beginTransaction();
        assertSame(tx, HibernateUtil.beginTransaction());
        Long kept = save("kept");
        assertEquals("kept", stored(kept));
        // Commit unbinds the transaction, so the next save starts a new one.
        assertNull(HibernateUtil.transaction.get());

        Long dropped = save("dropped");
        HibernateUtil.rollback();
        assertNull(stored(dropped));

        HibernateUtil.commit();
        HibernateUtil.rollback();
        assertNull(HibernateUtil.transaction.get());
    }

    @Test
    public void objectsAreSavedLoadedUpdatedMergedAndDeleted() throws Exception {
        init();
        Long id = save("saved");
        assertEquals("saved", stored(id));
        assertEquals("saved", ((Item) HibernateUtil.load(Item.class, id)).getName());
        Item item = (Item) HibernateUtil.get(Item.class, id);
        // Closing the Session leaves item detached, so each of update, saveOrUpdate and merge
        // below must reattach or copy it in a new transaction.
        HibernateUtil.closeSession();

        item.setName("updated");
        HibernateUtil.beginTransaction();
        HibernateUtil.update(item);
        assertEquals("updated", stored(id));

        item.setName("saveOrUpdate");
        HibernateUtil.beginTransaction();
        HibernateUtil.saveOrUpdate(item);
        assertEquals("saveOrUpdate", stored(id));

        item.setName("merged");
        HibernateUtil.beginTransaction();
        HibernateUtil.merge(item);
        assertEquals("merged", stored(id));

        HibernateUtil.beginTransaction();
        HibernateUtil.delete(HibernateUtil.get(Item.class, id));
        assertNull(stored(id));
    }

    @Test
    public void queriesReturnRowsAndFiltersNarrowThem() throws Exception {
        init();
        save("alpha");
        Long beta = save("beta");
        // stored commits both inserts, so every query below sees two rows.
        stored(beta);
        assertEquals(2, HibernateUtil.createQuery("from Item").list().size());
        assertEquals(2, HibernateUtil.createCriteria(Item.class).list().size());
        assertEquals(2, HibernateUtil.createSQLQuery("select {i.*} from ITEM i").addEntity("i", Item.class).list().size());
        assertEquals(beta, ((Item) HibernateUtil.getNamedQuery("itemsNamed").setString(0, "beta").uniqueResult()).getId());

        // With the filter enabled for alpha, the same HQL query returns only one of the two rows.
        HibernateUtil.enableFilter("byName").setParameter("name", "alpha");
        assertEquals(1, HibernateUtil.createQuery("from Item").list().size());
        HibernateUtil.disableFilter("byName");
        assertEquals(2, HibernateUtil.createQuery("from Item").list().size());
    }

    @Test
    public void sessionStateConnectionAndClose() throws Exception {
        init();
        Long id = save("clean");
        stored(id);
        Item item = (Item) HibernateUtil.get(Item.class, id);
        assertFalse(HibernateUtil.isDirty());
        item.setName("dirty");
        // A change to a loaded, persistent object counts as dirty before any flush; flushing
        // writes it and clears the state.
        assertTrue(HibernateUtil.isDirty());
        HibernateUtil.flush();
        assertFalse(HibernateUtil.isDirty());

        HibernateUtil.disconnect();
        assertFalse(HibernateUtil.isConnected());
        HibernateUtil.reconnect();
        assertTrue(HibernateUtil.isConnected());

        Session s = HibernateUtil.getCurrentSession();
        // close shuts the Session but, unlike closeSession, leaves it bound to the thread until
        // closeSession is called.
        HibernateUtil.close();
        assertFalse(s.isOpen());
        assertSame(s, HibernateUtil.session.get());
        HibernateUtil.closeSession();
        assertNull(HibernateUtil.session.get());
    }
}
