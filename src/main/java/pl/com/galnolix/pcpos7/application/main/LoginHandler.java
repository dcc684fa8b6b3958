package pl.com.galnolix.pcpos7.application.main;

import java.util.List;

import unnamed.AuthService;
import unnamed.LoginView;
import unnamed.PosToServerClient;

/** What logs an operator in on the POS server: the client calls it as the login goes on. */
public interface LoginHandler {

    void onAttach(PosToServerClient client, LoginView view);

    LoginView getView();

    void setEnabled(boolean enabled);

    void authenticate(AuthService authService, LoginCredentials credentials);

    void onConnected(PosToServerClient client, LoginSession session);

    LoginSession getSession();

    boolean isAvailable();

    boolean isClosable();

    boolean isModal();

    void setWarnings(List<String> warnings);
}
