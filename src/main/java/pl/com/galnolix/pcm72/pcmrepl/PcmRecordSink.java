/*
 * Record listener that passes each file it receives to the database as a new import, over the
 * connection given at construction.
 */
package pl.com.galnolix.pcm72.pcmrepl;

import unnamed.DateSource;
import unnamed.DbConnection;
import unnamed.ExportException;
import unnamed.FileFormat;
import unnamed.ImportMode;
import unnamed.ImportRequest;
import unnamed.RecordListener;

class PcmRecordSink implements RecordListener {

    private DbConnection session = null;

    public PcmRecordSink(DbConnection session) {
        this.session = session;
    }

    /**
     * Builds an ImportRequest from the name, description and bytes, with fixed format and mode
     * codes and no date, and runs it on the stored session. Any exception from building or running
     * the request reaches the caller.
     */
    @Override
    public void accept(String name, String description, byte[] content) throws ExportException {
        try {
            ImportRequest request = new ImportRequest();
            request.setName(name);
            request.setDescription(description);
            request.setContent(content);
            request.setFormat(FileFormat.epfPCM5.getCode());
            request.setMode(ImportMode.epsNowy.getCode());
            request.setDate((DateSource) null);
            request.execute(true, session, false);
        } catch (Exception ex) {
            throw ex;
        }
    }
}
