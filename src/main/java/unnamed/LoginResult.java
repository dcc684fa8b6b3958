package unnamed;

/** The POS server's answer to a login: OK, a wrong password (ACCESS_ERROR) or no such operator (LOGIN_ERROR). */
public enum LoginResult {
    OK,
    ACCESS_ERROR,
    LOGIN_ERROR
}
