package unnamed;

import pl.com.galnolix.pcpos7.application.main.LoginHandler;
import pl.com.galnolix.pcpos7.application.main.LoginSession;

/** The POS's link to the POS server, through which an operator logs in. */
public class PosToServerClient {

    private final AuthService server;

    public PosToServerClient(AuthService server) {
        this.server = server;
    }

    /**
     * Runs a login through the handler: attaches it with its view, lets it authenticate with the
     * server (a handler without a view brings its own credentials, so none are passed) and, when the
     * server accepts the operator, tells it that it is connected under a session of that login.
     */
    public void login(LoginHandler handler) {
        handler.onAttach(this, handler.getView());
        String[] login = new String[1];
        LoginResult[] result = new LoginResult[1];
        handler.authenticate((user, password) -> {
            login[0] = user;
            return result[0] = server.login(user, password);
        }, null);
        if (result[0] == LoginResult.OK) {
            handler.onConnected(this, new LoginSession(login[0]));
        }
    }
}
