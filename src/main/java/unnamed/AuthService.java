package unnamed;

/** The POS server's operator login. */
public interface AuthService {

    LoginResult login(String login, char[] password);
}
