/*
 * Copies one POS session from a primary connection to a target (difference) connection, but only
 * where the source is ahead. The session document is copied when the target lacks it or has a
 * smaller second component in its decoded docId. After that, the last document numbers for the
 * current year, and for type 1 the current month, are carried over. The latest fiscal report and
 * the latest session event are then compared with isNewer and copied when the source is ahead. Any
 * throwable becomes ConfigException, and both connections commit in finally when possibleCommits
 * is true.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import pl.com.galnolix.pos72db.DocNumberFormats;
import pl.com.galnolix.pos72db.PosSessionDb;
import unnamed.ConfigException;
import unnamed.DataAccessException;
import unnamed.DataRecord;
import unnamed.DateSource;
import unnamed.DateUtils;
import unnamed.DbConnection;
import unnamed.DbOperationException;
import unnamed.DocumentTransfer;
import unnamed.DocumentTransferException;
import unnamed.ObjectId;
import unnamed.ResultCursor;
import unnamed.RrkDocumentType;
import unnamed.TdDocumentType;
import unnamed.TdSalesType;

/**
 * Kopiowanie danych sesji z bazy źródłowej do docelowej
 */
public class SessionCopier extends PosSessionDb {

    static void copySession(DbConnection primaryConnection, DbConnection differenceConnection, ObjectId posSessionId, String whomp, boolean exceptionIfKeysDontMatch, boolean possibleCommits) throws ConfigException, java.sql.SQLException {
        try {
            // Both sides are read by the same session id, so their docIds can be compared below.
            ResultCursor sessionCursor = readSession(primaryConnection, posSessionId, false);
            ResultCursor differenceSessionCursor = readSession(differenceConnection, posSessionId, false);
            DataRecord sessionRecord = null;
            DataRecord differenceRecord = null;

            if (sessionCursor != null && sessionCursor.next()) {
                sessionRecord = sessionCursor.getRecord();
            }
            // Each cursor is closed right after its first row is taken; only one row per side is
            // used.
            sessionCursor.close();

            if (differenceSessionCursor != null && differenceSessionCursor.next()) {
                differenceRecord = differenceSessionCursor.getRecord();
            }
            differenceSessionCursor.close();

            // Sesja istnieje w bazie źródłowej, a w docelowej jej nie ma lub jest starsza - kopiuj dane sesji
            if (sessionRecord != null && (differenceRecord == null || ApplicationContext.getIdCodec().decode(sessionRecord.getId("docId"))[1] > ApplicationContext.getIdCodec().decode(differenceRecord.getId("docId"))[1])) {

                // Jeżeli istnieje zmiana operatora, to skopiuj dane o zmianie
                if (sessionRecord.getNullableId("ShiftId") != null) {
                    // Shift data is copied before the session document, and only when ShiftId is
                    // set.
                    DbHelper.copyShift(primaryConnection, differenceConnection, sessionRecord, exceptionIfKeysDontMatch, false);
                }

                // Skopiuj dokument sesji
                try {
                    DocumentTransfer.copyDocument(primaryConnection, differenceConnection, sessionRecord.getId("docId"), whomp, ApplicationContext.getIdCodec(), exceptionIfKeysDontMatch, false);
                } catch (DocumentTransferException ex) {
                    throw new ConfigException(ex.getMessage(), ex);
                }

                // Typy dokumentów, dla których przenoszony jest ostatni numer
                int[] docTypesToCheck = {
                    2, 3, 4, 5, 6, 7, 8, 9, 10,
                    11, 12, 13, 14, 15,
                    -1, -2, -3, -6
                };

                // Every numbering window below comes from the current clock, not from the
                // session's own dates.
                DateSource now = DateUtils.now();
                Object startDateTmp = null;
                Object endDateTmp = null;
                Object copiedDateTmp = null;

                // Początek bieżącego roku
                DateSource startDate;
                try {
                    // Together with endDate this forms the half-open range of the current year: a
                    // year Y runs from January 1 of Y to January 1 of Y+1.
                    startDate = DateUtils.of(now.getYear(), 1, 1, 0, 0, 0);
                } catch (DbOperationException ex) {
                    throw new ConfigException(ex.getMessage(), ex);
                }

                // Początek następnego roku
                DateSource endDate;
                try {
                    endDate = DateUtils.of(now.getYear() + 1, 1, 1, 0, 0, 0);
                } catch (DbOperationException ex) {
                    throw new ConfigException(ex.getMessage(), ex);
                }

                // Data zapisu numeracji w bazie docelowej
                DateSource copiedDate;
                try {
                    // copiedDate has the same value as startDate, so each number is saved under
                    // the first day of the year.
                    copiedDate = DateUtils.of(now.getYear(), 1, 1, 0, 0, 0);
                } catch (DbOperationException ex) {
                    throw new ConfigException(ex.getMessage(), ex);
                }

                for (int dtt : docTypesToCheck) {
                    // Positive entries are used as they are, with collection 0.
                    int collectionId = 0; // domyślnie 0

                    // Negative entries are aliases that map to a real type code plus a collection
                    // code. For example, -6 becomes type 1026 with the tdObrotDoFV code. -1 and -3
                    // both use the rrkFakturaDoParagonuZNIP code, but for types 9 and 12.
                    if (dtt == -1) {
                        // Faktura do paragonu z NIP
                        dtt = 9;
                        collectionId = RrkDocumentType.rrkFakturaDoParagonuZNIP.getCode();
                    } else if (dtt == -2) {
                        // Faktura Vat split payment
                        dtt = 31;
                        collectionId = TdDocumentType.tdFakturaVatSplitPayment.getCode();
                    } else if (dtt == -3) {
                        dtt = 12;
                        collectionId = RrkDocumentType.rrkFakturaDoParagonuZNIP.getCode();
                    } else if (dtt == -6) {
                        // Obrót do FV
                        dtt = 1026;
                        collectionId = TdSalesType.tdObrotDoFV.getCode();
                    }

                    // Ostatni numer dokumentu danego typu w bazie źródłowej
                    int lastDocId = readLastDocNumber(primaryConnection, posSessionId, dtt, collectionId, startDate, endDate, false);

                    // Zapis ostatniego numeru w bazie docelowej
                    if (lastDocId > 0) {
                        // Only a positive number is saved, so a type with no document in the
                        // window leaves the target numbering unchanged.
                        DocNumberFormats.saveLastNumber(dtt, collectionId, copiedDate, lastDocId, differenceConnection, true, false);
                    }

                }

                // Numeracja dokumentów typu 1 w bieżącym miesiącu
                try {
                    DateSource checkStartDate = DateUtils.of(now.getYear(), now.getMonth(), 1, 0, 0, 0);
                    DateSource checkEndDate;
                    // December rolls over into the next year: month 12 of year Y gives January 1
                    // of Y+1 as the end, while month 5 gives June 1 of Y.
                    if (now.getMonth() < 12) {
                        checkEndDate = DateUtils.of(now.getYear(), now.getMonth() + 1, 1, 0, 0, 0);
                    } else {
                        checkEndDate = DateUtils.of(now.getYear() + 1, 1, 1, 0, 0, 0);
                    }
                    // The type 1 number is saved under the first day of the current month, the
                    // same instant as checkStartDate.
                    DateSource buyDocumentDate = DateUtils.of(now.getYear(), now.getMonth(), 1, 0, 0, 0);
                    int lastPzId = readLastDocNumber(primaryConnection, posSessionId, 1, 0, checkStartDate, checkEndDate, false);
                    if (lastPzId > 0) {
                        DocNumberFormats.saveLastNumber(1, 0, buyDocumentDate, lastPzId, differenceConnection, true, false);
                    }
                } catch (DbOperationException ex) {
                    throw new ConfigException(ex.getMessage(), ex);
                }
            }

            // Raport fiskalny kopiowany, gdy w bazie docelowej go nie ma lub jest starszy
            ObjectId lastFiscalReportInSource = readLastId(primaryConnection, posSessionId, "FiscalReport", "FiscalReportId", false);
            ObjectId lastFiscalReportInActual = readLastId(differenceConnection, posSessionId, "FiscalReport", "FiscalReportId", false);

            // Only the single latest fiscal report is copied, and only when its id is ahead of the
            // target's latest.
            if (isNewer(lastFiscalReportInSource, lastFiscalReportInActual)) {
                try {
                    DocumentTransfer.copyFiscalReport(primaryConnection, differenceConnection, lastFiscalReportInSource, whomp, ApplicationContext.getIdCodec(), exceptionIfKeysDontMatch, false);
                } catch (DocumentTransferException ex) {
                    throw new ConfigException(ex.getMessage(), ex);
                }
            }

            // Przenoszenie zdarzeń sesji
            ObjectId lastSessionEventInSource = readLastId(primaryConnection, posSessionId, "SessionEvent", "EventId", false);
            ObjectId lastSessionEventInActual = readLastId(differenceConnection, posSessionId, "SessionEvent", "EventId", false);
            // Session events follow the same rule: only the latest event is copied, and only when
            // the source is ahead.
            if (isNewer(lastSessionEventInSource, lastSessionEventInActual)) {
                try {
                    DocumentTransfer.copySessionEvent(primaryConnection, differenceConnection, lastSessionEventInSource, whomp, ApplicationContext.getIdCodec(), exceptionIfKeysDontMatch, false);
                } catch (DocumentTransferException ex) {
                    throw new ConfigException(ex.getMessage(), ex);
                }
            }
        } catch (Throwable t) {
            // The stack trace is printed before wrapping, and ConfigExceptions thrown above are
            // wrapped a second time.
            t.printStackTrace();
            throw new ConfigException(t.getLocalizedMessage(), t);
        } finally {
            if (possibleCommits) {
                // Both connections commit, even after an exception, whenever possibleCommits is
                // true.
                primaryConnection.commit();
                differenceConnection.commit();
            }
        }
    }

    /**
     * A null source id gives false and a null target id gives true. Otherwise the second elements
     * of the decoded ids are compared: 7 against 5 gives true, while equal values give false.
     */
    static boolean isNewer(ObjectId newer, ObjectId older) throws DataAccessException {
        // Brak identyfikatora w bazie źródłowej
        if (newer == null) {
            return false;
        }
        // Brak identyfikatora w bazie docelowej
        if (newer != null && older == null) {
            return true;
        }
        // Oba istnieją - porównanie znaczników
        return ApplicationContext.getIdCodec().decode(newer)[1] > ApplicationContext.getIdCodec().decode(older)[1];
    }
}
