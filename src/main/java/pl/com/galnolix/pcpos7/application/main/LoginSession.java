package pl.com.galnolix.pcpos7.application.main;

/** An operator's session on the POS server, opened by a successful login. */
public class LoginSession {

    private final String login;

    public LoginSession(String login) {
        this.login = login;
    }

    public String getLogin() {
        return login;
    }
}
