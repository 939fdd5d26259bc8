/*
 * Stand-in for Objectify 2.x's DAOBase, the superclass of ObgaektifyDAO; nothing of it is called.
 */
package com.googlecode.objectify.helper

class DAOBase {
}
