/*
 * Stand-in for App Engine's Channel service, which SDK 1.9.98 no longer holds. Gaelyk 2.1.2's
 * GaelykBindingEnhancer binds the service when PluginsHandler starts; nothing here calls it.
 */
package com.google.appengine.api.channel

interface ChannelService {
}

class ChannelServiceFactory {
    static ChannelService getChannelService() { new ChannelService() {} }
}
