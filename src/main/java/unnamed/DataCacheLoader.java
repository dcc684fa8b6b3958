/*
 * Acts as a login handler with no view, so that once a connection is made the currency, product
 * and contractor caches are filled in that order without a login screen. The caller stores
 * credentials with setCredentials before authentication. authenticate keeps the result returned by
 * the auth service, and checkLoginResult turns that result into an exception. onConnected saves
 * the session and then runs loadCache.
 */
package unnamed;

import java.util.List;

import unnamed.AppContext;
import pl.com.galnolix.pcpos7.application.main.LoginCredentials;
import pl.com.galnolix.pcpos7.application.main.LoginHandler;
import pl.com.galnolix.pcpos7.application.main.LoginSession;
import pl.com.galnolix.pcpos7.application.main.PosApplication;

/**
 * Klasa wykorzystywana do załadowania cache towarów,
 * kontrahentów i walut, bez konieczności dodawania
 * okna logowania.
 */
public class DataCacheLoader implements LoginHandler {

	/**
	 * Static and assigned in the constructor; loadCache uses it to build the progress tasks.
	 */
	private static AppContext context;

	private static DataCacheLoader instance = null;

	private String username = null;

	private String password = null;

	/**
	 * Written by authenticate and read only by checkLoginResult.
	 */
	LoginResult loginResult;

	private LoginSession session = null;

	private DataCacheLoader(AppContext context) {
		this.context = context;
	}

	/**
	 * Later calls return the first instance, and their context argument is not used.
	 */
	public static DataCacheLoader getInstance(AppContext context) {
		if (instance == null) {
			instance = new DataCacheLoader(context);
		}
		return instance;
	}

	@Override
	public void onConnected(PosToServerClient posToServerClient, LoginSession session) {
		this.session = session;
		loadCache();
	}

	@Override
	public LoginView getView() {
		return null;
	}

	@Override
	public void onAttach(PosToServerClient posToServerClient, LoginView view) {

	}

	@Override
	public void setEnabled(boolean enabled) {

	}

	@Override
	public void authenticate(AuthService authService, LoginCredentials credentials) {
		// Uses the values stored by setCredentials rather than the credentials argument, so
		// setCredentials must be called before authentication.
		loginResult = authService.login(username, password.toCharArray());
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean isClosable() {
		return true;
	}

	@Override
	public boolean isModal() {
		return false;
	}

	@Override
	public void setWarnings(List<String> warnings) {

	}

	/**
	 * Each of the three stages follows the same pattern: a progress task is registered as the
	 * service's load callback, executed, and then cleared so the service no longer reports to a
	 * finished task. A TaskException only prints its stack trace, so a failed stage does not stop
	 * the next one.
	 */
	private void loadCache() {
		ProgressTask progress = context.createProgressTask("Ładowanie walut do bufora", 0, true, true, false, false);

		PosApplication.getInstance().getCurrencyService().setLoadCallback(progress);

		try {
			progress.execute();
		} catch (TaskException e) {
			e.printStackTrace();
		}

		PosApplication.getInstance().getCurrencyService().setLoadCallback((LoadCallback) null);

		progress = context.createProgressTask("Ładowanie towarów do bufora", 0, true, true, false, false);

		PosApplication.getInstance().getProductService().setLoadCallback(progress);

		try {
			progress.execute();
		} catch (TaskException e) {
			e.printStackTrace();
		}

		PosApplication.getInstance().getProductService().setLoadCallback((LoadCallback) null);

		progress = context.createProgressTask("Ładowanie kontrahentów do bufora", 0, true, true, false, false);

		PosApplication.getInstance().getContractorService().setLoadCallback(progress);

		try {
			progress.execute();
		} catch (TaskException e) {
			e.printStackTrace();
		}

		PosApplication.getInstance().getContractorService().setLoadCallback((LoadCallback) null);
	}



	public void setCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Maps the stored result. OK returns normally, and ACCESS_ERROR and LOGIN_ERROR throw with
	 * their own messages. Anything else, including null before authenticate has run, throws the
	 * generic message.
	 */
	public void checkLoginResult() throws Exception {
		if (loginResult == LoginResult.OK) {
			return;
		}

		if (loginResult == LoginResult.ACCESS_ERROR) {
			throw new Exception("Błąd dostępu");
		}

		if (loginResult == LoginResult.LOGIN_ERROR) {
			throw new Exception("Brak użytkownika");
		}

		throw new Exception("Nieznany błąd");
	}

	@Override
	public LoginSession getSession() {
		return session;
	}
}
