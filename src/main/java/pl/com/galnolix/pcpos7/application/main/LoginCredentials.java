package pl.com.galnolix.pcpos7.application.main;

/** The login and password an operator typed into a login view. */
public interface LoginCredentials {
}
