/*
 * Stand-in for Objectify 2.x's ObjectifyOpts: whether begin opens a transaction.
 */
package com.googlecode.objectify

class ObjectifyOpts {
    boolean beginTransaction
}
