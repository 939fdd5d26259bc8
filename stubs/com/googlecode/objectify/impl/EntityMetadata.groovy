/*
 * Stand-in for Objectify 2.x's EntityMetadata, written from this project's callers: maps one
 * registered class to datastore entities. The field 'id' (Long or String) is the key's id or name,
 * a field 'parent' holding a Key is the key's parent, and every other instance field that is not
 * transient is a property.
 */
package com.googlecode.objectify.impl

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import com.google.appengine.api.datastore.Entity
import com.google.appengine.api.datastore.KeyFactory
import com.googlecode.objectify.ObjectifyFactory

class EntityMetadata {
    final ObjectifyFactory factory
    final Class entityClass
    final String kind
    private final Field idField
    private final Field parentField
    private final List<Field> propertyFields

    EntityMetadata(ObjectifyFactory factory, Class entityClass) {
        this.factory = factory
        this.entityClass = entityClass
        kind = factory.getKind(entityClass)
        List<Field> fields = entityClass.declaredFields.findAll {
            !it.synthetic && !(it.modifiers & (Modifier.STATIC | Modifier.TRANSIENT))
        }
        fields*.accessible = true
        idField = fields.find { it.name == 'id' }
        parentField = fields.find { it.name == 'parent' }
        propertyFields = fields - [idField, parentField]
    }

    /** Null while the entity has no id yet. */
    com.google.appengine.api.datastore.Key getRawKey(Object pojo) {
        def id = idField.get(pojo)
        id == null ? null : KeyFactory.createKey(rawParent(pojo), kind, id)
    }

    Entity toEntity(Object pojo) {
        def rawKey = getRawKey(pojo)
        def rawParent = rawParent(pojo)
        Entity entity = rawKey ? new Entity(rawKey) : rawParent ? new Entity(kind, rawParent) : new Entity(kind)
        propertyFields.each { entity.setProperty(it.name, it.get(pojo)) }
        entity
    }

    Object toObject(Entity entity) {
        def pojo = entityClass.newInstance()
        setKey(pojo, entity.key)
        propertyFields.each { it.set(pojo, entity.getProperty(it.name)?.asType(it.type)) }
        pojo
    }

    void setKey(Object pojo, com.google.appengine.api.datastore.Key rawKey) {
        idField.set(pojo, rawKey.name ?: rawKey.id)
        parentField?.set(pojo, rawKey.parent ? factory.rawKeyToTypedKey(rawKey.parent) : null)
    }

    private com.google.appengine.api.datastore.Key rawParent(Object pojo) {
        def parent = parentField?.get(pojo)
        parent ? factory.typedKeyToRawKey(parent) : null
    }
}
