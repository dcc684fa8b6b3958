package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

/** The repair tool's session with the POS database ([LocalDatabase]). */
class PosDbSession extends PcmDbSession {

    PosDbSession(NaprawaObrotowOpakowan1 app, String drivers, String connectString, String serialNo, String userName,
            int maxCursors) {
        super(app, drivers, connectString, serialNo, userName, maxCursors);
    }
}
