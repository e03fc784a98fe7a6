package com.fendedex.example;

import static org.junit.Assert.fail;

import com.fendedex.stubserver.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example start: the account-server stand-in, then ExampleGameActivity launched under Robolectric the way
 * Android would launch a game. The APK signature check stays in force, so initial() stops there; the run passes
 * when it stopped at the check and fails when it stopped anywhere else. Run it by name only:
 * {@code mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws InterruptedException {
        AccountServer server = AccountServer.start();
        try {
            System.out.println("account server stand-in: listening on 127.0.0.1:8080 (acc.gamesdk.example)");
            System.out.println("game activity: AppUtils.initial(this), then AppUtils.startLogin(this, callback)");
            // The launch is expected to throw. The exception is caught so the test can check where
            // it stopped.
            RuntimeException stop = null;
            try {
                Robolectric.buildActivity(ExampleGameActivity.class).setup();
            } catch (RuntimeException e) {
                stop = e;
            }
            if (stop == null) {
                fail("the game activity started without stopping at the APK signature check");
            }
            // Walk to the root cause, because the wrapping exceptions hide the frame where the SDK
            // threw.
            Throwable cause = stop;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            StackTraceElement where = sdkFrame(cause);
            // Only a stop inside checkApkSignature passes. Any other SDK frame, or no SDK frame at
            // all, fails the run.
            if (where == null || !where.getMethodName().equals("checkApkSignature")) {
                System.out.println("stopped at " + where + ": " + cause);
                throw new AssertionError("stopped at " + where + " instead of the APK signature check: " + cause, stop);
            }
            System.out.println("stopped at the APK signature check: " + cause.getClass().getName()
                    + " in AppUtils.checkApkSignature (the app has no signing certificate under Robolectric;"
                    + " the check stays in force)");

            // initial() started the app-info load on its own thread before the check; wait for it a bounded time.
            boolean appInfo = false;
            // Poll every 50 ms for up to 10 s. The request runs on another thread and may land
            // after the launch has thrown.
            for (long end = System.currentTimeMillis() + 10000; !appInfo && System.currentTimeMillis() < end; ) {
                appInfo = server.getRequests().stream().anyMatch(r -> r.getPath().equals("/AccountServer/appinfo.json"));
                Thread.sleep(50);
            }
            System.out.println("before the check: app info requested from the server stand-in: " + (appInfo ? "yes" : "no"));
            System.out.println("AppUtils.startLogin: " + (ExampleGameActivity.loginStarted ? "reached" : "not reached")
                    + "; LoginCallback: " + (ExampleGameActivity.loginAnswered ? "called" : "not called"));
            if (!appInfo) {
                fail("the app-info request did not reach the server stand-in on 127.0.0.1:8080"
                        + " (acc.gamesdk.example resolves through -Djdk.net.hosts.file=stubs/hosts in surefire's argLine)");
            }
        } finally {
            AccountServer.stop();
        }
    }

    /** The innermost SDK frame the exception came from, or null. */
    private static StackTraceElement sdkFrame(Throwable t) {
        // Stack frames run innermost first, so the first SDK frame is where the exception was
        // thrown.
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().startsWith("com.fendedex.model.")) {
                return e;
            }
        }
        return null;
    }
}
