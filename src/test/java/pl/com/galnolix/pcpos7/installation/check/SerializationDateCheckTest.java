/*
 * Runs SerializationDateCheck.main on a pcpos7.conf rewritten from the template in conf/, and
 * compares the result file it writes: an error code, plus a date line on success.
 */
package pl.com.galnolix.pcpos7.installation.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unnamed.TestDatabases;

class SerializationDateCheckTest {

    @TempDir
    Path dir;

    /** Runs the check on a pcpos7.conf made from conf/'s with the replacements; gives the result file. */
    private String check(String... replacements) throws Exception {
        // The template is read fresh on each call, so the replacements of one call do not carry
        // into the next.
        String conf = Files.readString(Path.of("conf/SerializationDateCheck/pcpos7.conf"));
        // Replacements come as old/new pairs; an odd count would index past the end of the array.
        for (int i = 0; i < replacements.length; i += 2) {
            conf = conf.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(dir.resolve("pcpos7.conf"), conf);
        Path result = dir.resolve("wynik.txt");
        // Arguments: the result file first, then the directory holding pcpos7.conf.
        SerializationDateCheck.main(new String[] {result.toString(), dir.toString()});
        return Files.readString(result);
    }

    @Test
    void writesTheSerialisationDate() throws Exception {
        // Only the _Serial row's value is reported, printed as year-month-day with no zero
        // padding; the Serial and _Inne rows are ignored.
        String db = TestDatabases.create("db/pcm.sql", "INSERT INTO Konfig VALUES ('Serial', 'DataSerializacji', '19990101'),"
                + " ('_Serial', 'DataSerializacji', '20230115123000'), ('_Inne', 'DataSerializacji', '20200101')");
        String n = System.lineSeparator();
        assertEquals("error = 0" + n + "data = 2023-1-15" + n, check("jdbc:odbc:pcm", "jdbc:odbc:" + db));
    }

    @Test
    void writesTheErrorCodeOfEachFailure() throws Exception {
        String n = System.lineSeparator();
        String db = TestDatabases.create("db/pcm.sql");
        // Codes: a database without the value gives 4, an unknown database gives 1, an unknown
        // driver class gives 2, and a renamed DllPath key gives 3.
        assertEquals("error = 4" + n, check("jdbc:odbc:pcm", "jdbc:odbc:" + db));
        assertEquals("error = 1" + n, check("jdbc:odbc:pcm", "jdbc:odbc:brak"));
        assertEquals("error = 2" + n, check("sun.jdbc.odbc.JdbcOdbcDriver", "brak.Sterownik"));
        assertEquals("error = 3" + n, check("DllPath=", "Dll="));

        // With no directory argument, the result is error 4.
        Path result = dir.resolve("bez-katalogu.txt");
        SerializationDateCheck.main(new String[] {result.toString()});
        assertEquals("error = 4" + n, Files.readString(result));

        // System.out is swapped for a buffer and restored in finally, so a failing call cannot
        // leave other tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            SerializationDateCheck.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("Nie podano nazwy pliku" + n, buffer.toString(StandardCharsets.UTF_8));
    }
}
