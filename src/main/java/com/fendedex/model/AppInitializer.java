/*
 * Installs one shared handler that logs any exception a thread leaves uncaught, stamped with the
 * current time, and passes it on to AppUtils.logException; the handler only takes effect once init
 * has run.
 */
package com.fendedex.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AppInitializer implements Thread.UncaughtExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(AppInitializer.class);

    private static AppInitializer instance = new AppInitializer();

    /**
     * SimpleDateFormat keeps internal state, so uncaughtException is synchronized to keep two
     * crashing threads from using this formatter at once.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * 记录未捕获的异常
     */
    @Override
    public synchronized void uncaughtException(Thread thread, Throwable ex) {
        log.error("[" + dateFormat.format(new Date()) + "]:{}", ex);
        AppUtils.logException(ex);
    }

    /**
     * Registers the instance as the default handler for uncaught exceptions.
     */
    static void init() {
        Thread.setDefaultUncaughtExceptionHandler(getInstance());
    }

    /**
     * Returns the single instance created when the class loads.
     */
    protected static AppInitializer getInstance() {
        return instance;
    }
}
