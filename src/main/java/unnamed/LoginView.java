package unnamed;

/** The window in which an operator types the login and password. */
public interface LoginView {
}
