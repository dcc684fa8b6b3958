package pl.com.galnolix.pos72db;

/** The write modes under the name PosRepository uses; WriteMode is the one implementation. */
public interface SaveMode {

    WriteMode NORMAL = WriteMode.NORMAL;
    WriteMode SYNCHRONIZATION = WriteMode.SYNCHRONIZATION;
    WriteMode SYNCHRONIZATION_WITH_CHECK = WriteMode.SYNCHRONIZATION_WITH_CHECK;
    WriteMode REGENERATEDATABASE = WriteMode.REGENERATEDATABASE;
}
