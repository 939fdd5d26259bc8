/*
 * Checks ObgaektifyCategory against a fresh local datastore: entities, lists of them, typed keys,
 * websafe key strings, entity classes and an Objectify session gain methods to store, fetch,
 * destroy, search or convert. Each test registers Author (Long ids) and Book (String ids) with the
 * shared factory and opens a session. It then stores data through the category or the session and
 * reads it back by another route, so a pass shows the routes agree. Unfound keys and ids are
 * checked for their outcome: a null, an entry left out of a map, or NotFoundException.
 */
package groovyx.gaelyk.obgaektify

import com.google.appengine.api.datastore.DatastoreServiceFactory
import com.google.appengine.api.datastore.FetchOptions
import com.google.appengine.api.datastore.Query
import com.google.appengine.tools.development.testing.LocalDatastoreServiceTestConfig
import com.google.appengine.tools.development.testing.LocalServiceTestHelper
import com.googlecode.objectify.Key
import com.googlecode.objectify.NotFoundException
import com.googlecode.objectify.ObjectifyService
import org.junit.After
import org.junit.Before
import org.junit.Test

class ObgaektifyCategoryTest {
    /**
     * JUnit builds one instance per test method, so each test gets its own helper.
     */
    LocalServiceTestHelper helper = new LocalServiceTestHelper(new LocalDatastoreServiceTestConfig())
    /**
     * Session opened in setUp without a transaction; the tests call the category's methods on it
     * as well.
     */
    def ofy

    @Before
    void setUp() {
        helper.setUp()
        // Registration must come before the session is used, because the factory throws
        // IllegalArgumentException for a class it has not registered; registering again in a later
        // test replaces the earlier entry.
        ObjectifyService.register(Author)
        ObjectifyService.register(Book)
        ofy = ObjectifyService.factory().begin()
    }

    @After
    void tearDown() {
        // Tearing down discards the local datastore, so one test's entities are not seen by the
        // next.
        helper.tearDown()
    }

    /**
     * Stores one Author per map entry and returns them in the map's order, which for a Groovy map
     * literal is the order written; callers destructure by that order. The use block returns the
     * closure's value, the collected list.
     */
    private List<Author> storeAuthors(Map<String, Integer> ages) {
        use(ObgaektifyCategory) {
            ages.collect { name, age -> def author = new Author(name: name, age: age); author.store(); author }
        }
    }

    @Test
    void storesEntitiesAndListsAndAllocatesLongIds() {
        use(ObgaektifyCategory) {
            def ann = new Author(name: 'Ann', age: 34)
            // store on a single entity returns its typed Key and sets the datastore-allocated Long
            // id on the entity, which the next assert relies on.
            Key key = ann.store()
            assert ann.id && key == new Key(Author, ann.id)
            def pair = [new Author(name: 'Bob'), new Author(name: 'Cy')]
            // store on a list returns a map from each typed key to its entity and sets the id on
            // each element.
            Map stored = pair.store()
            assert pair*.id.every() && stored.keySet() == pair.collect { new Key(Author, it.id) } as Set
            def dee = new Author(name: 'Dee')
            // The session's store and the category's fetch work on one datastore, so entities
            // stored either way are found by the asserts below.
            ofy.store(dee)
            def books = [new Book(id: 'b1', title: 'One'), new Book(id: 'b2', title: 'Two')]
            ofy.store(books)
            assert ann.key.fetch().name == 'Ann' && ann.key.fetch().age == 34
            assert Author.fetch(dee.id).name == 'Dee'
            // A list of ids gives a map keyed by typed key; titles are compared as a set, so map
            // order plays no part.
            assert Book.fetch(['b1', 'b2'])*.value*.title as Set == ['One', 'Two'] as Set
        }
    }

    @Test
    void fetchesOneEntityByKeyKeyStringAndId() {
        def (ann, bob) = storeAuthors(Ann: 34, Bob: 27)
        use(ObgaektifyCategory) {
            new Book(id: 'b1', title: 'One').store()
            assert new Key(Author, ann.id).fetch().name == 'Ann'
            // A websafe key string fetches like the key it encodes.
            assert bob.keyString.fetch().name == 'Bob'
            // A String id is turned into a Long by Author's idType before the lookup.
            assert Author.fetch(ann.id.toString()).name == 'Ann'
            assert Author.fetch(bob.id).age == 27
            assert Book.fetch('b1').title == 'One'
            assert ofy.fetch(Author, ann.id).name == 'Ann'
            assert ofy.fetch(Book, 'b1').title == 'One'
            // Lookups of a missing entity differ by route: fetching a Key gives null, while
            // fetching by class and id throws NotFoundException.
            assert new Key(Author, 999L).fetch() == null
            try {
                Author.fetch(999L)
                assert false
            } catch (NotFoundException expected) {
            }
        }
    }

    @Test
    void fetchesManyAndLeavesOutUnfound() {
        def (ann, bob) = storeAuthors(Ann: 34, Bob: 27)
        // The middle key names an id no stored author has, to show what happens to unfound keys.
        def keys = [new Key(Author, ann.id), new Key(Author, 999L), new Key(Author, bob.id)]
        use(ObgaektifyCategory) {
            // The map leaves the unfound key out, and fetchList keeps the remaining entities in
            // key order.
            Map found = keys.fetch()
            assert found.keySet() == [keys[0], keys[2]] as Set && found[keys[2]].name == 'Bob'
            assert keys.fetchList()*.name == ['Ann', 'Bob']
            // The ids mix a String, a Long and an Integer; each is resolved by idType, and 999
            // finds nothing and is dropped.
            def mixedIds = [ann.id.toString(), bob.id, 999]
            assert Author.fetch(mixedIds).values()*.name as Set == ['Ann', 'Bob'] as Set
            assert Author.fetchList(mixedIds)*.name == ['Ann', 'Bob']
            assert ofy.fetchList(keys)*.name == ['Ann', 'Bob']
        }
    }

    @Test
    void destroysByEntityKeyListAndId() {
        // Nine authors, one for each destroy below: entity, key, a list holding an entity and a
        // key, String id, Long id, two ids in a list, and the session.
        def authors = storeAuthors(A: 1, B: 2, C: 3, D: 4, E: 5, F: 6, G: 7, H: 8, I: 9)
        use(ObgaektifyCategory) {
            new Book(id: 'b1').store()
            new Book(id: 'b2').store()
            authors[0].destroy()
            authors[1].key.destroy()
            [authors[2], authors[3].key].destroy()
            Author.destroy(authors[4].id.toString())
            Author.destroy(authors[5].id)
            Author.destroy([authors[6].id, authors[7].id.toString()])
            ofy.destroy(Author, authors[8].id)
            ofy.destroy(Book, 'b1')
            Book.destroy('b2')
            // A search with no options lists every entity of the kind, so two empty lists show
            // each destroy took effect.
            assert Author.search() == [] && Book.search() == []
        }
    }

    @Test
    void convertsKeysAndStrings() {
        def (ann) = storeAuthors(Ann: 34)
        use(ObgaektifyCategory) {
            def book = new Book(id: 'b1')
            book.store()
            Key key = ann.key
            assert key == new Key(Author, ann.id)
            // as String gives the same websafe string as keyToString and the entity's keyString.
            String keyString = key as String
            assert keyString == key.keyToString() && keyString == ann.keyString
            assert keyString.stringToKey() == key
            // nameOrId gives the Long id for an Author key or entity, and the String name for
            // Book's key below.
            assert key.nameOrId == ann.id && ann.nameOrId == ann.id
            assert book.key.nameOrId == 'b1'
        }
    }

    @Test
    void resolvesIdsByIdType() {
        use(ObgaektifyCategory) {
            // resolveId converts by the class's idType: '7' becomes 7L for Author but stays '7'
            // for Book; lists convert element by element, so 8 becomes '8'.
            assert Author.resolveId('7') == 7L
            assert Book.resolveId('7') == '7'
            assert Author.resolveIdList(['7', 8]) == [7L, 8L]
            assert Book.resolveIdList(['7', 8]) == ['7', '8']
        }
    }

    @Test
    void searchesWithFiltersOrdersAndLimits() {
        // Two authors share age 27 and two names start with A, so ties and prefixes show in the
        // results.
        storeAuthors(Ann: 34, Bob: 27, Abe: 51, Cy: 27)
        use(ObgaektifyCategory) {
            // Operators are written both with and without a space before them in these searches;
            // 'age>=' 30 keeps Ann 34 and Abe 51.
            assert Author.search(filter: ['age>=': 30], order: ['age'])*.name == ['Ann', 'Abe']
            // select and sort give the results filter and order would: authors aged 27, names
            // descending.
            assert Author.search(select: ['age': 27], sort: ['-name'])*.name == ['Cy', 'Bob']
            // A list value under a plain property name matches any of its values.
            assert Author.search(filter: [name: ['Bob', 'Cy']], order: ['name'])*.name == ['Bob', 'Cy']
            // '^=' keeps the names that start with A.
            assert Author.search(filter: ['name ^=': 'A'], order: ['name'])*.name == ['Abe', 'Ann']
            // Sorted by age descending, then name, the limit keeps the first two: Abe 51, Ann 34.
            assert Author.search(order: ['-age', 'name'], limit: 2)*.name == ['Abe', 'Ann']
            assert Author.search(sort: 'name')*.name == ['Abe', 'Ann', 'Bob', 'Cy']
            // Sorted names are Abe, Ann, Bob, Cy; offset 1 and limit 2 leave Ann and Bob.
            assert Author.search(order: ['name'], offset: 1, limit: 2)*.name == ['Ann', 'Bob']
            // The cursor comes from a raw datastore query on kind Author, taken after the first
            // three names, so a search resuming from it returns only Cy.
            def cursor = DatastoreServiceFactory.datastoreService.prepare(new Query('Author').addSort('name'))
                    .asQueryResultList(FetchOptions.Builder.withLimit(3)).cursor
            assert Author.search(order: ['name'], cursor: cursor)*.name == ['Cy']
            // The session's search takes the class and the option map as separate arguments.
            assert ofy.search(Author, [filter: ['age <': 30], order: ['age', 'name']])*.name == ['Bob', 'Cy']
        }
    }

    @Test
    void searchesByAncestorAndForKeysOnly() {
        def (ann, bob) = storeAuthors(Ann: 34, Bob: 27)
        use(ObgaektifyCategory) {
            // Two books under Ann's key and one under Bob's, so an ancestor search must tell them
            // apart.
            [new Book(id: 'b1', parent: ann.key, title: 'One'), new Book(id: 'b2', parent: ann.key, title: 'Two'),
             new Book(id: 'b3', parent: bob.key, title: 'Three')].store()
            assert Book.search(ancestor: ann.key, order: ['title'])*.title == ['One', 'Two']
            // ancestor accepts an entity as well as a key, and keysOnly returns typed keys that
            // carry the parent.
            assert Book.search(ancestor: bob, keysOnly: true) == [new Key(bob.key, Book, 'b3')]
            def options = [filter: ['title': 'Two'], sort: ['title']]
            // A copy, compared at the end to check that searchKeys leaves the caller's option map
            // unchanged.
            def copy = options.clone()
            assert Book.searchKeys(options) == [new Key(ann.key, Book, 'b2')]
            assert ofy.searchKeys(Book, options) == [new Key(ann.key, Book, 'b2')]
            assert options == copy
        }
    }
}
