// Stand-in for com.google.android.gms.plus.Plus (Google+); in-process, test members: static setTestUser(String id, String displayName, String email), static addTestPerson(String id, String displayName).
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.InProcessRegistry;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in Google user and the visible people are what a test gives; without a user,
 * getCurrentPerson answers null.
 */
public final class Plus {
    /**
     * The signed-in person, the account e-mail and the visible people come only from setTestUser
     * and addTestPerson, never from an account or a server. They are held in static fields under
     * the Plus class lock, and the API and scope objects carry no configuration.
     */
    public static final Api<?> API = new Api<Object>();
    public static final Scope SCOPE_PLUS_PROFILE = new Scope();
    public static final Scope SCOPE_PLUS_LOGIN = new Scope();

    private static Person user;
    private static String email;
    private static final List<Person> people = new ArrayList<Person>();

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            synchronized (Plus.class) {
                return user;
            }
        }

        @Override
        public PendingResult<People.LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
            // pageToken is ignored: every person added so far comes back in one result with status
            // 0, rather than a page at a time.
            final List<Person> visible;
            synchronized (Plus.class) {
                visible = new ArrayList<Person>(people);
            }
            return InProcessRegistry.<People.LoadPeopleResult>pending(new People.LoadPeopleResult() {
                @Override
                public Status getStatus() {
                    return new Status(0);
                }

                @Override
                public PersonBuffer getPersonBuffer() {
                    return new PersonBuffer() {
                        @Override
                        public int getCount() {
                            return visible.size();
                        }

                        @Override
                        public Person get(int position) {
                            return visible.get(position);
                        }

                        @Override
                        public void close() {
                        }
                    };
                }
            });
        }
    };

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient client) {
            synchronized (Plus.class) {
                return email;
            }
        }
    };

    private Plus() {
    }

    /** Test member: the signed-in user; a null id signs out. */
    public static synchronized void setTestUser(String id, String displayName, String email) {
        Plus.user = id == null ? null : person(id, displayName);
        Plus.email = id == null ? null : email;
    }

    /** Test member: adds a person to the visible people. */
    public static synchronized void addTestPerson(String id, String displayName) {
        people.add(person(id, displayName));
    }

    private static Person person(final String id, final String displayName) {
        return new Person() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        };
    }
}
