/*
 * Stand-in for Objectify 2.x's Objectify interface: the methods that ObgaektifyDAO implements.
 */
package com.googlecode.objectify

import com.google.appengine.api.datastore.DatastoreService
import com.google.appengine.api.datastore.Transaction

interface Objectify {
    Key put(Object entity)
    Map put(Iterable entities)
    Map put(Object... entities)
    Object get(Key key) throws NotFoundException
    Object get(Class type, long id) throws NotFoundException
    Object get(Class type, String name) throws NotFoundException
    Map get(Iterable keys)
    Map get(Class type, Iterable ids)
    Map get(Class type, Object... ids)
    Object find(Key key)
    Object find(Class type, long id)
    Object find(Class type, String name)
    void delete(Object keyOrEntity)
    void delete(Iterable keysOrEntities)
    void delete(Class type, long id)
    void delete(Class type, String name)
    Query query()
    Query query(Class type)
    DatastoreService getDatastore()
    Transaction getTxn()
    ObjectifyFactory getFactory()
}
