/*
 * Stand-in for App Engine's XMPP JID, which SDK 1.9.98 no longer holds. Gaelyk 2.1.2's
 * String.asType extension names this class, so without it every "string as Long" fails.
 */
package com.google.appengine.api.xmpp

class JID {
    final String id

    JID(String id) {
        this.id = id
    }
}
