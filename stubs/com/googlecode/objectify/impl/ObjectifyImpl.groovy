/*
 * Stand-in for Objectify 2.x's ObjectifyImpl, written from this project's callers: one session on
 * App Engine's datastore, inside the given Transaction when it is not null.
 */
package com.googlecode.objectify.impl

import com.google.appengine.api.datastore.DatastoreService
import com.google.appengine.api.datastore.EntityNotFoundException
import com.google.appengine.api.datastore.Transaction
import com.googlecode.objectify.Key
import com.googlecode.objectify.NotFoundException
import com.googlecode.objectify.Objectify
import com.googlecode.objectify.ObjectifyFactory
import com.googlecode.objectify.Query

class ObjectifyImpl implements Objectify {
    final ObjectifyFactory factory
    final DatastoreService datastore
    final Transaction txn

    ObjectifyImpl(ObjectifyFactory factory, DatastoreService datastore, Transaction txn) {
        this.factory = factory
        this.datastore = datastore
        this.txn = txn
    }

    /** A null Long id is allocated by the datastore and set back on the entity. */
    Key put(Object entity) {
        EntityMetadata metadata = factory.getMetadataForEntity(entity)
        def rawKey = datastore.put(txn, metadata.toEntity(entity))
        metadata.setKey(entity, rawKey)
        factory.rawKeyToTypedKey(rawKey)
    }

    /**
     * Each entity is written by its own datastore call here, while Objectify sends the whole list
     * in one batch put.
     */
    Map put(Iterable entities) { entities.collectEntries { [put(it), it] } }

    Map put(Object... entities) { put(entities as List) }

    Object get(Key key) throws NotFoundException {
        def entity = find(key)
        if (entity == null) throw new NotFoundException(key)
        entity
    }

    Object get(Class type, long id) throws NotFoundException { get(new Key(type, id)) }

    Object get(Class type, String name) throws NotFoundException { get(new Key(type, name)) }

    /** Only the keys that were found appear in the map. */
    Map get(Iterable keys) { keys.collectEntries { [it, find(it)] }.findAll { it.value != null } }

    Map get(Class type, Iterable ids) { get(ids.collect { new Key(type, it) }) }

    Map get(Class type, Object... ids) { get(type, ids as List) }

    Object find(Key key) {
        try {
            factory.getMetadata(key).toObject(datastore.get(txn, factory.typedKeyToRawKey(key)))
        } catch (EntityNotFoundException e) {
            null
        }
    }

    Object find(Class type, long id) { find(new Key(type, id)) }

    Object find(Class type, String name) { find(new Key(type, name)) }

    void delete(Object keyOrEntity) { delete([keyOrEntity]) }

    void delete(Iterable keysOrEntities) { datastore.delete(txn, keysOrEntities.collect { factory.getRawKey(it) }) }

    void delete(Class type, long id) { delete(new Key(type, id)) }

    void delete(Class type, String name) { delete(new Key(type, name)) }

    Query query() { new Query(factory, datastore, txn, null) }

    Query query(Class type) { new Query(factory, datastore, txn, factory.getMetadata(type).kind) }
}
