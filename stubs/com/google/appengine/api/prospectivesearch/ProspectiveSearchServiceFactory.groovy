/*
 * Stand-in for App Engine's Prospective Search service, which SDK 1.9.98 no longer holds. Gaelyk 2.1.2's
 * GaelykBindingEnhancer binds the service when PluginsHandler starts; nothing here calls it.
 */
package com.google.appengine.api.prospectivesearch

interface ProspectiveSearchService {
}

class ProspectiveSearchServiceFactory {
    static ProspectiveSearchService getProspectiveSearchService() { new ProspectiveSearchService() {} }
}
