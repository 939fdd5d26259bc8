/*
 * Stand-in for App Engine's XMPP service, which SDK 1.9.98 no longer holds. Gaelyk 2.1.2's
 * GaelykBindingEnhancer binds the service when PluginsHandler starts; nothing here calls it.
 */
package com.google.appengine.api.xmpp

interface XMPPService {
}

class XMPPServiceFactory {
    static XMPPService getXMPPService() { new XMPPService() {} }
}
