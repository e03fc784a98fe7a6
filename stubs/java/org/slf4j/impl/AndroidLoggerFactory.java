// Stand-in for the slf4j Android binding's logger factory (org.slf4j.impl.AndroidLoggerFactory); one AndroidLogger per name.
package org.slf4j.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

class AndroidLoggerFactory implements ILoggerFactory {

    private final ConcurrentMap<String, AndroidLogger> loggers = new ConcurrentHashMap<String, AndroidLogger>();

    @Override
    public Logger getLogger(String name) {
        AndroidLogger logger = loggers.get(name);
        if (logger == null) {
            AndroidLogger created = new AndroidLogger(name);
            logger = loggers.putIfAbsent(name, created);
            if (logger == null) {
                logger = created;
            }
        }
        return logger;
    }
}
