/*
 * Checks ObgaektifyDAO against a fresh local datastore with Author registered. Its transaction
 * helpers are shown to commit on return, roll back on a throw and retry a failing closure, and the
 * factory calls it passes on are shown to give working keys, kinds and sessions.
 */
package groovyx.gaelyk.obgaektify

import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig
import com.google.appengine.tools.development.testing.LocalServiceTestHelper
import com.googlecode.objectify.Key
import com.googlecode.objectify.ObjectifyService
import org.junit.After
import org.junit.Before
import org.junit.Test

class ObgaektifyDAOTest {
    LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig())
    ObgaektifyDAO dao

    @Before
    void setUp() {
        helper.setUp()
        ObjectifyService.register(Author)
        dao = new ObgaektifyDAO()
    }

    @After
    void tearDown() {
        helper.tearDown()
    }

    @Test
    void withTransactionCommitsOnReturnAndRollsBackOnThrow() {
        def ann = new Author(name: 'Ann')
        // put sets the allocated id on ann inside the transaction, and the find after commit shows
        // the write landed.
        dao.withTransaction { ofy -> ofy.put(ann) }
        assert dao.find(Author, ann.id).name == 'Ann'

        def bob = new Author(name: 'Bob')
        try {
            // bob gets an id from put before the throw; after the rollback, find with that id
            // returns null.
            dao.withTransaction { ofy -> ofy.put(bob); throw new IllegalStateException('boom') }
            assert false
        } catch (IllegalStateException expected) {
        }
        assert dao.find(Author, bob.id) == null
    }

    @Test
    void withTransactionRetrySucceedsAfterAFailureAndRethrowsTheLastOne() {
        int attempts = 0
        def ann = new Author(name: 'Ann')
        // Two retries allow up to three attempts; the first throws and the second commits, so
        // attempts ends at 2.
        dao.withTransactionRetry(2) { ofy ->
            ofy.put(ann)
            if (++attempts == 1) throw new IllegalStateException('first')
        }
        assert attempts == 2
        assert dao.find(Author, ann.id).name == 'Ann'

        attempts = 0
        try {
            // A closure that always throws runs three times, and the exception rethrown is the one
            // from the last attempt.
            dao.withTransactionRetry(2) { ofy -> throw new IllegalStateException("attempt ${++attempts}") }
            assert false
        } catch (IllegalStateException expected) {
            assert expected.message == 'attempt 3'
        }
    }

    @Test
    void passesFactoryCallsOn() {
        def keys = dao.allocateIds(Author, 2).toList()
        // Two allocated keys of kind Author with different ids.
        assert keys.size() == 2 && keys*.kindClass == [Author, Author] && keys[0].id != keys[1].id
        assert dao.getKind(Author) == 'Author' && dao.getKind(Author.name) == 'Author'
        def ann = new Author(name: 'Ann')
        // begin() opens a session without a transaction, so the put is written at once and get can
        // read it below.
        dao.begin().put(ann)
        def key = new Key(Author, ann.id)
        def raw = dao.typedKeyToRawKey(key)
        assert raw.kind == 'Author' && raw.id == ann.id
        assert dao.rawKeyToTypedKey(raw) == key
        assert dao.get(key).name == 'Ann'
    }
}
