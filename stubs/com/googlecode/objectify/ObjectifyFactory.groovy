/*
 * Stand-in for Objectify 2.x's ObjectifyFactory, written from this project's callers: registers
 * entity classes (kind = simple class name), opens Objectify sessions on App Engine's datastore
 * and converts between typed keys, raw datastore keys, entities and websafe strings.
 */
package com.googlecode.objectify

import com.google.appengine.api.datastore.DatastoreService
import com.google.appengine.api.datastore.DatastoreServiceFactory
import com.google.appengine.api.datastore.KeyFactory
import com.googlecode.objectify.impl.EntityMetadata
import com.googlecode.objectify.impl.ObjectifyImpl

class ObjectifyFactory {
    private final Map<String, EntityMetadata> metadataByKind = [:]

    void register(Class type) {
        // Any class is accepted here, and its key field is found by the name id; Objectify reads
        // the @Id annotation instead and rejects a class without one.
        metadataByKind[getKind(type)] = new EntityMetadata(this, type)
    }

    String getKind(Class type) { type.simpleName }

    String getKind(String className) { getKind(Class.forName(className)) }

    EntityMetadata getMetadata(Class type) { metadataForKind(getKind(type)) }

    EntityMetadata getMetadata(com.google.appengine.api.datastore.Key rawKey) { metadataForKind(rawKey.kind) }

    EntityMetadata getMetadata(Key key) { getMetadata(key.kindClass) }

    EntityMetadata getMetadataForEntity(Object entity) { getMetadata(entity.getClass()) }

    private EntityMetadata metadataForKind(String kind) {
        EntityMetadata metadata = metadataByKind[kind]
        if (!metadata) throw new IllegalArgumentException("No class of kind '$kind' was registered")
        metadata
    }

    Objectify begin() { begin(new ObjectifyOpts()) }

    Objectify begin(ObjectifyOpts opts) {
        DatastoreService datastore = DatastoreServiceFactory.datastoreService
        new ObjectifyImpl(this, datastore, opts.beginTransaction ? datastore.beginTransaction() : null)
    }

    Objectify beginTransaction() { begin(new ObjectifyOpts(beginTransaction: true)) }

    com.google.appengine.api.datastore.Key typedKeyToRawKey(Key key) {
        KeyFactory.createKey(key.parent ? typedKeyToRawKey(key.parent) : null, getKind(key.kindClass), key.name ?: key.id)
    }

    Key rawKeyToTypedKey(com.google.appengine.api.datastore.Key rawKey) {
        new Key(rawKey.parent ? rawKeyToTypedKey(rawKey.parent) : null, metadataForKind(rawKey.kind).entityClass,
                rawKey.name ?: rawKey.id)
    }

    String keyToString(Key key) { KeyFactory.keyToString(typedKeyToRawKey(key)) }

    Key stringToKey(String str) { rawKeyToTypedKey(KeyFactory.stringToKey(str)) }

    com.google.appengine.api.datastore.Key getRawKey(Object keyOrEntity) {
        keyOrEntity instanceof Key ? typedKeyToRawKey(keyOrEntity) : getMetadataForEntity(keyOrEntity).getRawKey(keyOrEntity)
    }

    Key getKey(Object keyOrEntity) {
        keyOrEntity instanceof Key ? keyOrEntity : rawKeyToTypedKey(getRawKey(keyOrEntity))
    }

    /** Typed keys and registered entities become raw keys, lists element by element; other values pass. */
    Object makeFilterable(Object keyOrEntityOrId) {
        if (keyOrEntityOrId instanceof Iterable) return keyOrEntityOrId.collect { makeFilterable(it) }
        boolean keyed = keyOrEntityOrId instanceof Key || keyOrEntityOrId != null && metadataByKind[getKind(keyOrEntityOrId.getClass())]
        keyed ? getRawKey(keyOrEntityOrId) : keyOrEntityOrId
    }

    KeyRange allocateIds(Class type, long num) { allocateIds(null, type, num) }

    KeyRange allocateIds(Key parent, Class type, long num) {
        def rawParent = parent ? typedKeyToRawKey(parent) : null
        def range = DatastoreServiceFactory.datastoreService.allocateIds(rawParent, getKind(type), num)
        new KeyRange(keys: range.collect { rawKeyToTypedKey(it) })
    }
}
