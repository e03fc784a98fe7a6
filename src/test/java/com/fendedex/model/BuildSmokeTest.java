/*
 * Robolectric smoke test that builds the login activity with an application context and the Google
 * pay type registered. It checks that the application package is the one the generated R class
 * lives in, and that the R ids resolve to the login button and the username text field.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.fendedex.sdk.r.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build works end to end: R from aapt, the manifest, and the login screen behind the signature check. */
@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {

    @Test
    public void loginScreenShowsBehindTheSignatureCheck() {
        // Set before the activity is built, so the activity starts with an application context and
        // a pay type already in place.
        AppUtils.setContext(RuntimeEnvironment.getApplication());
        AppUtils.setPayTypes(RuntimeEnvironment.getApplication(), R.string.pay_type_google);
        assertEquals("com.fendedex.sdk.r", RuntimeEnvironment.getApplication().getPackageName());

        // setup() takes the activity through create, start and resume, so its layout is inflated
        // before the view lookups below.
        Activity login = Robolectric.buildActivity(FendeDexActivity.class).setup().get();

        assertNotNull(login.findViewById(R.id.login_btn));
        assertTrue(login.findViewById(R.id.username_edit) instanceof EditText);
    }
}
