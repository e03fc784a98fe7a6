// Stand-in for com.google.android.gms.plus.Account (Google+); implemented in Plus, answers the e-mail given to Plus.setTestUser.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Account {
    String getAccountName(GoogleApiClient client);
}
