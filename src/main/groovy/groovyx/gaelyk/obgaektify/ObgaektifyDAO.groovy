/*
 * Gives callers one Objectify session, opened from the shared ObjectifyService factory when the
 * object is built, and implements the Objectify interface by passing each entity call (get, put,
 * find, delete, query, getTxn) straight to it. Factory-level calls such as key conversion, kind
 * and metadata lookup, id allocation and begin go to the stored factory. Two closure helpers run
 * work in a fresh transactional session. Each one commits when the closure returns and rolls back
 * in a finally block if the transaction is still active.
 */
package groovyx.gaelyk.obgaektify

import com.googlecode.objectify.Key
import com.googlecode.objectify.Objectify
import com.googlecode.objectify.ObjectifyFactory
import com.googlecode.objectify.ObjectifyService
import com.googlecode.objectify.Query

/**
 * A basic DAO encapsulating some simple operations. 
 *
 */
class ObgaektifyDAO extends com.googlecode.objectify.helper.DAOBase implements Objectify {

    /**
     * Created once in the constructor by factory.begin(). All entity reads and writes below use
     * it, so they stay apart from the sessions the transaction helpers open.
     */
    Objectify objectify
    ObjectifyFactory factory

    public ObgaektifyDAO() {
        super()
        factory = ObjectifyService.factory()
        objectify = factory.begin()
    }
    
    /**
     * The closure gets the transactional Objectify as its only argument. Commit runs only if the
     * closure returns normally, and any exception from the closure or the commit propagates after
     * the rollback.
     */
    void withTransaction(Closure transactionClosure) { 
        Objectify objectifyTransaction = ObjectifyService.factory().beginTransaction()
        try {
            transactionClosure.call(objectifyTransaction)
            objectifyTransaction.getTxn().commit()
        }
        finally {
            // A successful commit leaves the transaction inactive, so rollback happens only when
            // the closure or the commit threw.
            if( objectifyTransaction.getTxn().isActive() ) {
                objectifyTransaction.getTxn().rollback()
            }
        }
    }

    // Runs the closure in a new transaction, retrying up to 'retries' more times on failure,
    // then rethrows the last exception if no attempt succeeded.
    void withTransactionRetry(int retries, Closure transactionClosure) { 
        Boolean success = false
        int count = 0
        // Clamping to zero means the closure still runs once, with no retries.
        if( retries < 0) {
            retries = 0
        }
        def lastException = null
        // The post-increment compares the old count. With retries = 2, count values 0, 1 and 2
        // pass, so at most three attempts run.
        while (! success && (count++)<=retries) {
            // Each attempt starts as a success and clears the previous error. The catch or the
            // still-active check below may mark it failed.
            success = true
            lastException = null
            Objectify objectifyTransaction = ObjectifyService.factory().beginTransaction()
            try {
                try {
                    transactionClosure.call(objectifyTransaction)
                    objectifyTransaction.getTxn().commit()
                }
                catch(Exception e) {
                    // The exception is kept rather than thrown so the loop can try again. Only the
                    // latest one survives.
                    success = false
                    lastException = e
                }
            }
            finally {
                if( objectifyTransaction.getTxn().isActive() ) {
                    objectifyTransaction.getTxn().rollback()
                    // A transaction still active here means the commit did not finish, so this
                    // attempt counts as failed and the loop may run again.
                    success = false
                }
            }
        }
        // This is non-null only if the final attempt threw, because each attempt resets it. For
        // example, a failure on the first try and success on the second returns normally.
        if( lastException ) {
            throw lastException
        }
    }

    /**
     * Each method from here through get(Class, Object...) forwards unchanged to the session made
     * in the constructor.
     */
    public Map get(Iterable keys) {
        return objectify.get(keys)
    }

    public Map put(Iterable entities) {
        return objectify.put(entities)
    }

    public Query query(Class type) {
        return objectify.query(type)
    }

    public Object find(Key key) {
        return objectify.find(key)
    }

    public com.google.appengine.api.datastore.DatastoreService getDatastore() {
        return objectify.getDatastore()
    }

    public void delete(Iterable entities) {
        objectify.delete(entities)
    }

    public void delete(Object entity) {
        objectify.delete(entity)
    }

    /**
     * This is the varargs form. The Iterable overload above takes collections.
     */
    public Map put(Object... entities) {
        return objectify.put(entities)
    }

    /**
     * The get variants declare NotFoundException, while the find variants with matching arguments
     * are the separate lookups that do not declare it.
     */
    public Object get(Class type, long id) throws com.googlecode.objectify.NotFoundException {
        return objectify.get(type, id)
    }

    public com.google.appengine.api.datastore.Transaction getTxn() {
        return objectify.getTxn()
    }

    public Object get(Class type, String name) throws com.googlecode.objectify.NotFoundException {
        return objectify.get(type, name)
    }

    public Map get(Class type, Iterable keys) {
        return objectify.get(type, keys)
    }

    public Object get(Key key) throws com.googlecode.objectify.NotFoundException {
        return objectify.get(key)
    }

    public void delete(Class type, String name) {
        objectify.delete(type, name)
    }

    public Object find(Class type, long id) {
        return objectify.find(type, id)
    }

    public Query query() {
        return objectify.query()
    }

    public Key put(Object entity) {
        return objectify.put(entity)
    }

    public ObjectifyFactory getFactory() {
        return objectify.getFactory()
    }

    public void delete(Class type, long id) {
        objectify.delete(type, id)
    }

    public Object find(Class type, String name) {
        return objectify.find(type, name)
    }

    public Map get(Class type, Object... ids) {
        return objectify.get(type, ids)
    }

    /**
     * From here on, calls go to the stored factory, not the session.
     */
    public String keyToString(Key key) {
        return factory.keyToString(key)
    }

    /**
     * This returns a new session each call, not the objectify field.
     */
    public Objectify begin() {
        return factory.begin()
    }

    public Objectify begin(com.googlecode.objectify.ObjectifyOpts opts) {
        return factory.begin(opts)
    }

    public void register(Class type) {
        factory.register(type)
    }

    public com.googlecode.objectify.KeyRange allocateIds(Key parent, Class type, long num) {
        return factory.allocateIds(parent, type, num)
    }

    public String getKind(String className) {
        return factory.getKind(className)
    }

    public Key rawKeyToTypedKey(com.google.appengine.api.datastore.Key rawKey) {
        return factory.rawKeyToTypedKey(rawKey)
    }

    public Object makeFilterable(Object keyOrEntityOrId) {
        return factory.makeFilterable(keyOrEntityOrId)
    }

    public String getKind(Class type) {
        return factory.getKind(type)
    }

    /**
     * Unlike withTransaction, the caller must commit or roll back the returned session itself.
     */
    public Objectify beginTransaction() {
        return factory.beginTransaction()
    }

    public com.google.appengine.api.datastore.Key typedKeyToRawKey(Key key) {
        return factory.typedKeyToRawKey(key)
    }

    public com.googlecode.objectify.impl.EntityMetadata getMetadata(Class type) {
        return factory.getMetadata(type)
    }

    public com.googlecode.objectify.impl.EntityMetadata getMetadataForEntity(Object entity) {
        return factory.getMetadataForEntity(entity)
    }

    public com.googlecode.objectify.impl.EntityMetadata getMetadata(com.google.appengine.api.datastore.Key rawKey) {
        return factory.getMetadata(rawKey)
    }

    public com.googlecode.objectify.KeyRange allocateIds(Class type, long num) {
        return factory.allocateIds(type, num)
    }

    public com.googlecode.objectify.impl.EntityMetadata getMetadata(Key key) {
        return factory.getMetadata(key)
    }

    /**
     * Turns a string from keyToString back into a typed Key.
     */
    public Key stringToKey(String str) {
        return factory.stringToKey(str)
    }

    public com.google.appengine.api.datastore.Key getRawKey(Object keyOrEntity) {
        return factory.getRawKey(keyOrEntity)
    }

    /**
     * Takes either a Key or an entity instance, as getRawKey above does.
     */
    public Key getKey(Object keyOrEntity) {
        return factory.getKey(keyOrEntity)
    }
}
