package standin;

import unnamed.AuthService;
import unnamed.DataRecord;
import unnamed.DbConnection;
import unnamed.LoginResult;
import unnamed.NamedQueryHelper;

/**
 * Stand-in for the POS server's operator login: it checks the operator against table Operator of
 * the POS database. An active operator with that LoginName and Password logs in (OK); a wrong
 * password is ACCESS_ERROR, an unknown or inactive login LOGIN_ERROR.
 */
public class PosServer implements AuthService {

    private final DbConnection database;

    public PosServer(DbConnection database) {
        this.database = database;
    }

    @Override
    public LoginResult login(String login, char[] password) {
        DataRecord operator = NamedQueryHelper.findFirst(database,
                "SELECT Password FROM Operator WHERE LoginName = :login AND IsActive = 1 ORDER BY OperatorId DESC",
                NamedQueryHelper.paramsOf("login", login), null, false);
        if (operator == null) {
            return LoginResult.LOGIN_ERROR;
        }
        String stored = operator.getString("Password");
        return new String(password).equals(stored == null ? "" : stored) ? LoginResult.OK : LoginResult.ACCESS_ERROR;
    }
}
