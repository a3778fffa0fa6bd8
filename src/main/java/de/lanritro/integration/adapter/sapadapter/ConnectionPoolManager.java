/*
 * Keeps shared JCo connection pools and metadata repositories in static tables, keyed by a name
 * chosen by the caller. getPool finds or creates the pool for a name and size. It registers that
 * pool with the JCo client pool manager under the name followed by the size, and it drops pools of
 * other sizes for the same name that have no client checked out. getClient sets up that pool and
 * then borrows a client from it. getRepository and getIDocRepository each build a repository once
 * per name from such a client and cache it, so later calls with that name return the cached
 * instance whatever properties or size they pass.
 */
package de.lanritro.integration.adapter.sapadapter;

import com.sap.mw.idoc.IDoc;
import com.sap.mw.idoc.jco.JCoIDoc;
import com.sap.mw.jco.JCO;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPoolManager {

    private static final Logger LOGGER = LoggerFactory
        .getLogger(ConnectionPoolManager.class);

    /**
     * Maps a pool name to its pools by size. The JCo alias of each inner pool is the name plus the
     * size, so name ERP and size 10 give ERP10.
     */
    public static Hashtable<String, Hashtable<Integer, JCO.Pool>> poolsTable = 
        new Hashtable<String, Hashtable<Integer, JCO.Pool>>();
    /**
     * Filled only by getRepository. Nothing in this class removes entries, even when getPool
     * replaces the pool a repository was built from.
     */
    public static Hashtable<String, JCO.Repository> repositories = 
        new Hashtable<String, JCO.Repository>();
    public static Hashtable<String, IDoc.Repository> iDocRepositories = 
        new Hashtable<String, IDoc.Repository>();

    public static JCO.Repository getRepository(String name, Properties prop, int size) {
        
        if (repositories.containsKey(name)) {
            return repositories.get(name);
        } else {
            JCO.Client client = getClient(name, prop, size);
            JCO.Repository myRepository = new JCO.Repository("X4SAP", client);
            repositories.put(name, myRepository);
            return myRepository;
        }
    }

    public static IDoc.Repository getIDocRepository(String name, Properties prop, int size) {
        
        if (iDocRepositories.containsKey(name)) {
            return iDocRepositories.get(name);
        } else {
            JCO.Client client = getClient(name, prop, size);
            IDoc.Repository myRepository = JCoIDoc.createRepository("X4SAP", client);
            iDocRepositories.put(name, myRepository);
            return myRepository;
        }

    }

    public static JCO.Pool getPool(String name, Properties prop, int size) {

        JCO.Pool pool = null;

        // A name seen before may hold pools of several sizes, because a pool of another size that
        // is still in use is kept.
        if (poolsTable.containsKey(name)) {

            Hashtable<Integer, JCO.Pool> pools = poolsTable.get(name);

            // unbenutzte Pools mit anderer Größe entfernen
            for (Iterator<Integer> keys = pools.keySet().iterator(); keys.hasNext();) {
                Integer key = keys.next();
                // The key is unboxed for the comparison. A pool of a different size is dropped
                // only while getNumUsed is zero, so a pool with clients checked out stays listed.
                if (size != key) {
                    pool = pools.get(key);
                    if (pool.getNumUsed() == 0) {
                        // Removing through the iterator keeps the loop valid. The pool is also
                        // unregistered from the JCo manager by its alias, so name plus size can be
                        // registered again later.
                        keys.remove();
                        JCO.getClientPoolManager().removePool(pool.getName());
                    }
                }
            }

            pool = pools.get(size);

            if (pool == null) {
                pool = addNewPool(name, size, prop);
                pools.put(size, pool);
            }

        } else {
            // Wenn es noch keinen Pool in
            // der Poolreihe gibt
            pool = addNewPool(name, size, prop);
            Hashtable<Integer, JCO.Pool> pools = new Hashtable<Integer, JCO.Pool>();
            pools.put(size, pool);
            poolsTable.put(name, pools);
        }
        return pool;

    }

    public static JCO.Client getClient(String name, Properties prop, int size) {
        // Pool initialisieren
        getPool(name, prop, size);
        // The alias name plus size matches the one used by addNewPool. JCO.getClient borrows a
        // client from that pool, and RequestExecutor gives it back with JCO.releaseClient.
        return JCO.getClient(name + size);
    }

    private static JCO.Pool addNewPool(String name, int size, Properties prop) {
        // A new pool is created only when the JCo manager has none under this alias. The client
        // built from the properties serves as the connection template, and the pool holds at most
        // size connections. Either way, the pool returned is the one the manager holds.
        if (JCO.getClientPoolManager().getPool(name + size) == null) {
            JCO.Client myConnection = JCO.createClient(prop);
            JCO.getClientPoolManager().addPool(name + size, myConnection, size);
            LOGGER.debug("Pool created: " + name + ". Size: " + size);
            
        }

        return JCO.getClientPoolManager().getPool(name + size);
    }
}
