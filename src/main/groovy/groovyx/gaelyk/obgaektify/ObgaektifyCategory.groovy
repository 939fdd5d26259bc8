/*
 * Adds persistence methods, once activated with use(ObgaektifyCategory), to Objectify Keys,
 * entities, websafe key strings, entity classes, Objectify instances and iterables, so datastore
 * calls read as methods on those objects. Datastore calls with no Objectify receiver build a new
 * ObgaektifyDAO for that call and forward to it, while the Objectify-receiver overloads call the
 * supplied instance directly. String or mixed ids pass through resolveId or resolveIdList, which
 * read the class's idType to choose Long or String before the datastore is reached. search turns
 * an options map into a chained Objectify query, and searchKeys reuses it on a copied map with
 * keysOnly set.
 */
package groovyx.gaelyk.obgaektify

import com.googlecode.objectify.Key
import com.googlecode.objectify.Objectify
import com.googlecode.objectify.ObjectifyFactory
import com.googlecode.objectify.ObjectifyService

/**
 * Intended to help you improve the readability of your groovy code by taking advantage if Groovy's optional parentheses and dynamic typing.
 * <p>Create your Objectify objects as you would in any POGO.  Register your <a href="http://code.google.com/p/objectify-appengine/">Objectify-Appengine</a> Entities. 
 * <p>Activate the Category in your code, call the methods directly from your objects, no need reference the entity manager, the entity classes, etc.
 * <br>The methods for retrieving entities are chosen by the parameters' type.  
 * <p>The methods take their names from the most familiar verbiage from SQL, JPA, C.R.U.D. and Objectify itself, they 
 * are abstractions of Objectify's methods, not the other way around. 
 *
 * ObgaektifyCategory provides extended functionality through categories for Objectify Entities, Keys, Lists of Entities and Lists of Keys.
 *
 * Just activate the ObgaektifyCategory before use.
 *  <pre>
 *      use(ObgaektifyCategory) { ... }
 *  </pre>
 *
 *  <p>
 *      Then, using your registered Obgaektifiable domain objects, you can do the following:
 * <ul>
 * <li>for single entity Object Types:
 * <ul>
 *  <li>entity.nameOrId</li>
 *  <li>entityKey.nameOrId</li>
 *  <li>entityKey as String</li>
 *  <li>entityKey.keyToString()</li>
 *  <li>entity.store()</li>
 *  <li>ObjectifyInstance.store(entity)</li>
 *  <li>entity.destroy()</li>
 *  <li>entityKey.destroy()</li>
 *  <li>entityKey.fetch()</li>
 *  <li>entity.key</li>
 *  <li>entity.keyString</li>
 *  <li>entityString.stringToKey()
 *  <li>entityString.fetch()
 *  <li>entityClass.destroy(id)
 *  <li>entityClass.fetch(id)
 *  <li>ObjectifyInstance.destroy(entityClass, id)
 *  <li>ObjectifyInstance.fetch(entityClass, id)
 *  <li>entityClass.resolveId(idString)
 *  <li>entityClass.resolveIdList(List&lt;idString|idLong&gt;)
 *  <li>entityClass.search(optionsMap)
 *  <li>ObjectifyInstance.search(entityClass, optionsMap)
 *  <li>entityClass.searchKeys(optionsMap)
 *  <li>ObjectifyInstance.searchKeys(entityClass, optionsMap)
 * </ul>
 * </li>
 * <li>List&lt;Entity&gt;
 * <ul>
 *  <li>entityList.store()
 *  <li>ObjectifyInstance.store(entityList)
 *  <li>entityList.destroy()
 * </ul>
 * </li>
 * <li>List&lt;Key&lt;Entity&gt;&gt;
 * <ul>
 *  <li>entityKeyList.fetch() or entityKeyList.fetchList()
 *  <li>ObjectifyInstance.fetchList(entityKeyList)
 *  <li>entityKeyList.destroy()
 * </ul>
 * </li>
 * </ul>
 *  </p>
 */
class ObgaektifyCategory {
    // Key
     /**
     * Find an entity based on Key.
     *
     * @param key a Key that points to the specified entity
     * @return the entity the Key points to
     */
    static Obgaektifiable fetch (Key key) {
        // The DAO is created per call, so nothing is shared between fetches; a Key receiver
        // selects this overload over the Iterable and String ones.
        new ObgaektifyDAO().find key
    }

    /**
     * Find a list of entities based on a List of Keys.  Items not found are not returned.
     *
     * @param keys a List of Keys that point to particular entities
     * @return a List of entities
     */
    static List<Obgaektifiable> fetchList (Iterable keys) {
        def list = []
        // The DAO returns a map keyed by Key; only its values are copied into the new list, in the
        // map's iteration order, so the Keys are dropped and unfound entries never appear.
        new ObgaektifyDAO().get(keys).each{k,v->list << v}
        list
    }

    
    /**
     * Find a map of entities based on a Collection of Keys.  Items not found are not returned.
     *
     * @param keys a List of Keys that point to particular entities
     * @return a Map of entities
     */
    static Map<Key, Obgaektifiable> fetch (Iterable keys) {
        // Same lookup as fetchList but hands back the map itself, so callers can still see which
        // Key produced each entity; for a List of Keys, fetch() resolves here rather than to
        // fetchList.
        new ObgaektifyDAO().get keys
    }


    /**
     * Deletes the entity pointed to by the Key
     *
     * @param key the Key that points to a stored entity that needs to be deleted
     */
    static void destroy (Key key) {
        // Deletes by Key alone, so the entity never has to be loaded first.
        new ObgaektifyDAO().delete key
    }

    /**
     * Returns the Key.getName() string if value, otherwise returns the Key.getId() Long
     *
     * @return either the name or the id of the entity
     */
    static getNameOrId(Key key) {
        // The name is tried first; Groovy truth treats a null or empty name as absent, so a key
        // named "abc" gives "abc" while an id-only key with id 42 gives 42.
        def id = key.getName()
        if (!id) {
            id = key.getId()
        }
        // The return is untyped, so callers receive either a String or a Long depending on how the
        // Key was built.
        id
    }

    /**
     * Returns a websafe string representation of the Key.
     *
     * @return a websafe encoded String representation of the Key, or null if clazz is not String.
     */
    static String asType(Key key, Class clazz) {
        // As a category asType this handles "key as String"; any other target class gets null
        // rather than Groovy's normal coercion.
        if (clazz == String) {
            return ObjectifyService.factory().keyToString(key)
        }
        return null
    }

    /**
     * Returns a websafe string representation of the Key.
     *
     * @return a websafe encoded String representation of the Key.
     */
    static String keyToString(Key key) {
        // Produces the same websafe string as "key as String", and stringToKey reverses it.
        ObjectifyService.factory().keyToString(key)
    }

    // Entity
     /**
     * Store the entity in the datastore, overwriting any entity that might have been there,
     *
     * @param obj the entity to be stored
     * @return the Key which can be used to retrieve the entity
     * @throws IllegalArgumentException if obj is not a registered entity class
     */
    static Key store (Obgaektifiable obj) {
        // Single-entity save through a fresh DAO; the returned Key is whatever the DAO's put
        // returns.
        new ObgaektifyDAO().put obj
    }

    /**
     * Store the entities in the datastore, overwriting any existing entities and returning a map of newly allocated keys.
     *
     * @param list the entities to be stored
     *
     * @return a map of the supplied objects to the keys allocated; the map will have a key for every entity which was successfully put.
     * @throws IllegalArgumentException if objs contains non registered entity classes
     */
    static Map<Key, Obgaektifiable> store (Iterable<Obgaektifiable> list) {
        // Batch save in one DAO call; the result map comes straight from the DAO.
        new ObgaektifyDAO().put list
    }

    /**
     * Deletes this specific entity.
     * @param obj
     * @see Objectify#delete(Object)
     */
    static void destroy(Obgaektifiable obj) {
        // Deletes using the entity object itself, so no key needs to be built by the caller.
        new ObgaektifyDAO().delete obj
    }

    /**
     * Deletes a collected iterable of object or keys
     *
     * @see Objectify#delete(Iterable)
     */
    static void destroy(Iterable listOfKeysOrObgaektifiables) {
        // The iterable is passed through unchanged, so it may hold Keys, entities or a mix as far
        // as the DAO's delete accepts them.
        new ObgaektifyDAO().delete listOfKeysOrObgaektifiables
    }

    /**
     * Returns the id property of the entity
     *
     * @return the name or the id of the entity
     */
    static getNameOrId(Obgaektifiable obj) {
        // Reads the entity's id property directly without building a Key, so the result is
        // whatever type that property holds.
        obj.id
    }

    /**
     * Turn this object into a Key.
     * @return the key to this point
     */
    static Key getKey(Obgaektifiable obj) {
        // entity.key as a property resolves to this method.
        ObjectifyService.factory().getKey obj
    }

    /**
     * Returns a websafe representation of the Key for this entity. 
     * @return a websafe encoded String representation of the Key for this entity.
     */
    static String getKeyString(Obgaektifiable obj) {
        ObjectifyFactory factory = ObjectifyService.factory()
        // Builds the entity's Key and encodes it in one step, giving the same string as
        // entity.key.keyToString().
        factory.keyToString(factory.getKey(obj))
    }

    // String

    /**
     * Returns a Key created from a websafe representation of a Key
     *
     * @param keyString a websafe encoded String representation of one Key
     * @return the Key created from the keyString
     */
    static Key stringToKey(String keyString) {
        // Inverse of keyToString; the string must be a websafe Key encoding produced by the
        // factory.
        ObjectifyService.factory().stringToKey keyString
    }

    /**
     * Find an Entity object based on the websafe string of its Key
     * @param keyString the websafe Key string
     * @return the Entity object for the queried Key string
     */
    static Obgaektifiable fetch(String keyString) {
        Key key = stringToKey(keyString)
        // The call is made through the class name with a Key-typed argument, so the Key overload
        // of fetch is chosen rather than this String one.
        ObgaektifyCategory.fetch(key)
    }

    // Class

    /**
     * Resolves a simple key value into the right form of key, either a Long or String id
     * @param id the id as a String
     */
    static resolveId(Class<Obgaektifiable> c, String id) {
        // Only a Long idType converts; "42" becomes 42L, any other idType leaves the string
        // untouched, and a non-numeric string with a Long idType makes the as Long conversion
        // fail.
        if(c.idType == Long) {
            return id as Long
        }
        return id
    }

    /**
     * Resolves a list of keys from strings to the form determined by the class
     * @param idList the ids to convert
     */
    static resolveIdList(Class<Obgaektifiable> c, Iterable idList) {
        if(c.idType == Long) {
            // collect builds a new list, so the caller's iterable is not modified; for a String
            // idType a numeric element such as 42 becomes "42".
            idList = idList.collect { it as Long }
        }
        else
            idList = idList.collect { it as String }
        return idList
    }

    /**
     * Deletes an object of class with an id.
     * @param id the name|id of the object to be deleted.
     * @see Objectify#delete(Class, long|String)
     */
    static void destroy(Class<Obgaektifiable> c, String id) {
        // The id is resolved first so a class with Long ids receives a number rather than the raw
        // string.
        new ObgaektifyDAO().delete c, resolveId(c, id)
    }

    /**
     * Deletes an object of class with an id.
     * @param id the name|id of the object to be deleted.
     * @see Objectify#delete(Class, long|String)
     */
    static void destroy(Class<Obgaektifiable> c, Long id) {
        // The cast to primitive long selects the numeric-id delete on the DAO.
        new ObgaektifyDAO().delete(c, (long) id)
    }

    /**
     * Deletes an Iterable of objects with Ids.
     * @param idList the names|ids of the objects to be deleted.
     * @see Objectify#delete(Class, long|String)
     */
    static void destroy(Class<Obgaektifiable> c, Iterable idList) {
        // The resolved element type picks which Key constructor runs, then all keys are deleted in
        // a single batch call.
        def keyList = resolveIdList(c, idList).collect{ new Key(c, it) }
        new ObgaektifyDAO().delete( keyList)
    }

    /**
     * Find an object based on class and id.
     *
     * @param id the name|id used to find the object
     * @return an entity of Class class
     */
    static Obgaektifiable fetch(Class<Obgaektifiable> c, String id) {
        // Converts the string id to the class's id type before lookup, so "42" can fetch a
        // Long-keyed entity.
        new ObgaektifyDAO().get c, resolveId(c, id)
    }

    /**
     * Find an object based on class and id.
     *
     * @param id the name|id used to find the object
     * @return an entity of Class class
     */
    static Obgaektifiable fetch(Class<Obgaektifiable> c, Long id) {
        // Long receivers skip resolveId and go straight to the numeric-id lookup.
        new ObgaektifyDAO().get(c, (long) id)
    }

    /**
     * Find a list of entities based on a Collection of Names or Ids.  Items not found are not returned.
     *
     * @param idList a List of names or ids that point to particular entities
     * @return a List of entities
     *
     * @see Objectify#get(java.lang.Class, java.lang.Iterable)
     */
    static List<Obgaektifiable> fetchList (Class<Obgaektifiable> c, Iterable idList) {
        def list = []
        // Ids are normalised first so a list mixing "7" and 7 reaches the DAO with one consistent
        // type.
        idList = resolveIdList(c, idList)
        // Only the map's values are kept, in iteration order, so ids with no entity simply shorten
        // the list.
        new ObgaektifyDAO().get(c,idList).each{k,v->list << v}
        list
    }

    /**
     * Find a map of entities based on a Collection of Names or Ids.  Items not found are not returned.
     *
     * @param idList a List of names or ids that point to particular entities
     * @return a Map of entities
     *
     * @see Objectify#get(java.lang.Class, java.lang.Iterable)
     */
    static Map<Key, Obgaektifiable> fetch (Class<Obgaektifiable> c, Iterable idList) {
        // Same normalisation as fetchList, but the Key-to-entity map is returned as is.
        new ObgaektifyDAO().get c, resolveIdList(c, idList)
    }

    // Objectify
    /**
     * Store the entity in the datastore, overwriting any entity that might have been there,
     *
     * @param ofy an instance of Objectify
     * @param obj the entity to be stored
     * @return the Key which can be used to retrieve the entity
     * @throws IllegalArgumentException if obj is not a registered entity class
     */
    static Key store (Objectify ofy, Obgaektifiable obj) {
        // Uses the caller's Objectify rather than a new DAO, so the put runs in whatever context
        // that instance carries.
        ofy.put obj
    }

    /**
     * Store the entities in the datastore, overwriting any existing entities and returning a map of newly allocated keys.
     *
     * @param ofy an instance of Objectify
     * @param objList the entities to be stored
     *
     * @return a map of the supplied objects to the keys allocated; the map will have a key for every entity which was successfully put.
     * @throws IllegalArgumentException if objs contains non registered entity classes
     */
    static Map<Key, Obgaektifiable> store (Objectify ofy, Iterable<Obgaektifiable> objList) {
        // Batch put on the supplied instance; the map is returned straight from Objectify.
        ofy.put objList
    }

    /**
     * Find a list of entities based on a Collection of Keys.  Items not found are not returned.
     *
     * @param ofy an instance of Objectify
     * @param idList a List of keys that point to particular entities
     * @return a List of entities
     *
     * @see Objectify#get(java.lang.Iterable)
     */
    static List<Obgaektifiable> fetchList (Objectify ofy, Iterable<Key> idList) {
        def list = []
        // Objectify's get(Iterable) returns a Key-to-entity map, which is flattened to its values.
        ofy.get(idList).each{k,v->list << v}
        list
    }
    
    /**
     * Deletes an object of class with an id.
     * @param id the name|id of the object to be deleted.
     * @see Objectify#delete(Class, long|String)
     */
    static void destroy(Objectify ofy, Class<Obgaektifiable> c, String id) {
        // The string id is converted via the class's idType before reaching ofy.delete.
        ofy.delete c, resolveId(c, id)
    }

    /**
     * Deletes an object of class with an id.
     * @param id the name|id of the object to be deleted.
     * @see Objectify#delete(Class, long|String)
     */
    static void destroy(Objectify ofy, Class<Obgaektifiable> c, Long id) {
        // The primitive cast selects Objectify's delete(Class, long).
        ofy.delete(c, (long) id)
    }


    /**
     * Find an object based on class and id.
     *
     * @param id the name|id used to find the object
     * @return an entity of Class class
     */
    static Obgaektifiable fetch(Objectify ofy, Class<Obgaektifiable> c, String id) {
        // Same string-id resolution as the DAO variant, but on the supplied instance.
        ofy.get c, resolveId(c, id)
    }


    /**
     * Find an Entity by class and name|id.
     *
     * @param id the name|id used to find the object
     * @return an entity of Class class
     */
    static Obgaektifiable fetch(Objectify ofy, Class<Obgaektifiable> c, Long id) {
        // The primitive cast selects Objectify's get(Class, long).
        ofy.get(c, (long) id)
    }

    /**
     * A more familar version of query.  Search a little more
     * like Lucene, or any other datastore, even SQL with the normal options. Caters to most of Objectify's 
     * Query options.  Some of the options were chosen to be a little more succinct or relable to SQL exposure.
     *
     * @param c the Class of the entity to search
     * @param options Searchable options:
     *      select - alias for filter
     *      filter - alias for select
     *      order - alias for sort
     *      sort - alias for order
     *      keysOnly - default false.
     *      ancestor - defaults to none
     *      offset - defaults 0
     *      cursor - defaults to none
     *      limit - defaults to none
     * @return a result list as specified by the queried limits
     */
    static List<Obgaektifiable> search (Class<Obgaektifiable> c, Map options = [:]) {
        // Borrows the DAO's Objectify instance so both search overloads share one query-building
        // path.
        search(new ObgaektifyDAO().objectify, c, options)
    }

    /**
     * A more familar version of query.  Search a little more
     * like Lucene, or any other datastore, even SQL with the normal options. Caters to most of Objectify's 
     * Query options.  Some of the options were chosen to be a little more succinct or relable to SQL exposure.
     *
     * @param ofy an instance of Objectify
     * @param c the Class of the entity to search
     * @param options Searchable options:
     *      select - alias for filter
     *      filter - alias for select
     *      order - alias for sort
     *      sort - alias for order
     *      keysOnly - default false, but there's a short cut: searchKeys().
     *      ancestor - defaults to none
     *      offset - defaults 0
     *      cursor - defaults to none
     *      limit - defaults to none
     * @return a result list as specified by the queried limits
     */
    static List<Obgaektifiable> search (Objectify ofy, Class<Obgaektifiable> c, Map options = [:]) {
        // Query methods return the query, so every step below reassigns it to keep the chain.
        def query = ofy.query(c)
        // select is copied into filter, writing into the caller's map; when both are given, select
        // overwrites filter.
        if (options.select) {
            options.filter = options.select
        }
        if (options.filter) {
            def propertyAndOperator = null
            // Each entry's key is a property with an operator and its value is the operand; one of
            // three forms is chosen per entry.
            options.filter.each{filter, value ->
                //handle lists
                if (value instanceof List) {
                    // A List value always becomes an "in" filter, e.g. 'status': ['a','b'] yields
                    // "status in" with the list, and an existing " in" suffix is not doubled.
                    propertyAndOperator = filter.trim()
                    if (!propertyAndOperator.endsWith(' in')) propertyAndOperator += ' in'
                    query = query.filter(propertyAndOperator, value)
                } else if (filter =~ /.*\^=\s*$/) {
                    // prefix match: property >= value and property < next(value)
                    def lowerBound = value
                    // The prefix bound comes from Groovy's next(); for the String "ab" it is "ac",
                    // so 'name ^=': 'ab' becomes name >= "ab" and name < "ac", while lowerBound
                    // keeps the original.
                    def upperBound = ++value
                    // Strips the ^= marker and the spaces around it to leave the property name for
                    // the two range filters.
                    def prop =  filter.replaceAll(/\s*\^=\s*$/,'')
                    query = query.filter(prop + ' >=', lowerBound)
                    query = query.filter(prop + ' <', upperBound)
                } else {
                    // Normalises spacing: "age>=" or "age >= " become "age >="; a key with no
                    // operator characters fails the match and passes unchanged.
                    propertyAndOperator = filter.replaceAll(/^([^!=><\s]+)\s*([!=><]+).*/, '$1 $2')
                    query = query.filter(propertyAndOperator, value)
                }
            }
        }
        // sort is copied into order just as select is into filter, again mutating the options map.
        if (options.sort) {
            options.order = options.sort
        }
        if (options.order) {
            // A single string is one order; a list such as ['-date','name'] applies each order in
            // turn with the first as the primary sort.
            [options.order].flatten().each{order->
                query = query.order(order)
            }
        }
        // Groovy truth skips null and zero, so limit 0 or offset 0 behave as if unset.
        if (options.limit) query = query.limit(options.limit)
        if (options.offset) query = query.offset(options.offset)
        if (options.cursor) query = query.cursor(options.cursor)
        if (options.ancestor) query = query.ancestor(options.ancestor)
        // Any truthy keysOnly switches the result to Keys, including the string 'true' that
        // searchKeys sets.
        if (options.keysOnly) return query.listKeys()
        return query.list()
    }

    /**
     * Same as search(params), except the returned list are of keys, instead of entities.  This adds the keysOnly command for you.
     * @see #search(ofy, c, options)
     */
    static List<Key> searchKeys (Class<Obgaektifiable> c, Map options = [:]) {
        // Uses the DAO's Objectify instance and defers to the Objectify overload below.
        searchKeys(new ObgaektifyDAO().objectify, c, options)
    }

    /**
     * Same as search(params), except the returned list are of keys, instead of entities.  This adds the keysOnly command for you.
     * @see #search(ofy, c, options)
     */
    static List<Key> searchKeys (Objectify ofy, Class<Obgaektifiable> c, Map options = [:]) {
        def newOptions = [:]
        // The options are copied so keysOnly, and the filter and order aliases search writes, land
        // in the copy and never reach the caller's map.
        newOptions.putAll options
        newOptions.keysOnly = 'true'
        search(ofy, c, newOptions)
    }
}
