// Stand-in for the app's web service, for running the app on this machine: an account as the
// stand-in holds it. Tests read what the app recorded through the public getters.
package standin.webservice;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class User {

    final long id;
    final String email;
    final String password;
    final String firstName;
    final String lastName;
    final String countryCode;
    volatile boolean newsletter;
    volatile byte[] image;
    /** Types of the accepted contracts (TERMS_AND_CONDITIONS, PRIVACY), in order of acceptance. */
    final CopyOnWriteArrayList<String> contracts = new CopyOnWriteArrayList<>();
    final CopyOnWriteArrayList<String> pushTokens = new CopyOnWriteArrayList<>();

    User(long id, String email, String password, String firstName, String lastName, String countryCode) {
        this.id = id;
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.countryCode = countryCode;
    }

    public long id() { return id; }
    public String email() { return email; }
    public String firstName() { return firstName; }
    public String lastName() { return lastName; }
    public String countryCode() { return countryCode; }
    public boolean newsletter() { return newsletter; }
    /** The bytes of the profile picture, or null when none was sent. */
    public byte[] image() { return image; }
    public List<String> acceptedContracts() { return Collections.unmodifiableList(contracts); }
    public List<String> pushTokens() { return Collections.unmodifiableList(pushTokens); }
}
