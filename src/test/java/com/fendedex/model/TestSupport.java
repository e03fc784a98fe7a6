package com.fendedex.model;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fendedex.sdk.r.R;
import com.fendedex.stubserver.AccountServer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared test set-up. Once per JVM: the account-server stand-in, and the RSA key pair whose public half is the
 * app info's google_key (the pay tests sign purchases with its private half). Per test: AppUtils set up through
 * its package-level members, as initial() would, behind the signature check.
 */
final class TestSupport {
    static final KeyPair GOOGLE_KEYS;
    static final AccountServer SERVER;

    static {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            GOOGLE_KEYS = gen.generateKeyPair();
            SERVER = AccountServer.start();
            SERVER.setGoogleKey(Base64.getEncoder().encodeToString(GOOGLE_KEYS.getPublic().getEncoded()));
        } catch (Exception e) {
            // A failure here fails every test that touches this class, and later uses see
            // NoClassDefFoundError rather than the cause.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestSupport() {
    }

    /** Starts a plain game activity and sets AppUtils up for it; returns the activity. */
    static Activity gameActivity(int... payTypes) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        setUp(activity, payTypes);
        return activity;
    }

    static void setUp(Activity activity, int... payTypes) {
        AppUtils.setContext(RuntimeEnvironment.getApplication());
        // No pay types given means Google pay only.
        AppUtils.setPayTypes(RuntimeEnvironment.getApplication(),
                payTypes.length == 0 ? new int[] {R.string.pay_type_google} : payTypes);
        AppUtils.currentActivity = activity;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each idle, so one that already holds returns without
        // running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
