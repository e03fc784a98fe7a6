// Stand-in for com.google.android.gms.plus.model.people.PersonBuffer (Google+).
package com.google.android.gms.plus.model.people;

public interface PersonBuffer {

    int getCount();

    Person get(int position);

    void close();
}
