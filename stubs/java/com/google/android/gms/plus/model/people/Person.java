// Stand-in for com.google.android.gms.plus.model.people.Person (Google+); made by Plus from what a test gives.
package com.google.android.gms.plus.model.people;

public interface Person {

    String getId();

    String getDisplayName();
}
