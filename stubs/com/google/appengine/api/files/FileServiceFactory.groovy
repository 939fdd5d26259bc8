/*
 * Stand-in for App Engine's Files service, which SDK 1.9.98 no longer holds. Gaelyk 2.1.2's
 * GaelykBindingEnhancer binds the service when PluginsHandler starts; nothing here calls it.
 */
package com.google.appengine.api.files

interface FileService {
}

class FileServiceFactory {
    static FileService getFileService() { new FileService() {} }
}
