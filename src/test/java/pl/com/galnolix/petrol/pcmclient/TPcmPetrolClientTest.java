/*
 * Drives TPcmPetrolClient.main against a simulated station read from a copy of conf/station.txt,
 * found through a pcpos7.conf set as a system property. Each run writes a CRLF-separated,
 * windows-1250 result file starting with a RESULT line. The tests check the section contents and
 * their order, that sales clear, that density is written back to the station file, and the
 * communication and usage errors.
 */
package pl.com.galnolix.petrol.pcmclient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TPcmPetrolClientTest {

    @TempDir
    Path dir;
    private Path station;
    private Path out;

    @BeforeEach
    void settings() throws Exception {
        // Copied into the temp directory, because the density command rewrites the station file.
        station = Files.copy(Paths.get("conf/station.txt"), dir.resolve("station.txt"));
        Path conf = Files.writeString(dir.resolve("pcpos7.conf"), "[PetrolService]\nStationFile=" + station + "\n");
        // Set per test and cleared after each one, so the setting does not leak into other tests.
        System.setProperty("pcpos7.conf", conf.toString());
        out = dir.resolve("wynik.txt");
    }

    @AfterEach
    void clear() {
        System.clearProperty("pcpos7.conf");
    }

    private String run(String... args) throws Exception {
        TPcmPetrolClient.main(args);
        // The client writes windows-1250, which is why the file is decoded with that charset.
        return new String(Files.readAllBytes(out), Charset.forName("windows-1250"));
    }

    @Test
    void totWritesTheStationsSections() throws Exception {
        // Each option carries its value glued on, with no separator.
        String file = run("-hostIp127.0.0.1", "-hostPort9000", "-oFile" + out, "-cmdTOT");
        assertTrue(file.startsWith("RESULT;0;OK;Ok\r\n\r\n[FUELS]\r\n"), file);
        for (String line : new String[] {"FUEL;5900000000017;ON Diesel;649",
                "TANK;T1;Zbiornik ON;5900000000017;T;1200;T;12000500;T;11950250;T;15;T;30500;T;1250;T;20000;T;1800;T;18200000;T;6199500",
                "TANK;T2;Zbiornik PB95;5900000000024;F;0;F;0;F;0;F;0;F;0;F;0;T;10000;T;0;T;0;T;0",
                "TVT;01;0000;000000;0500;004000;1000;009500;1500;015500;2000;020000",
                "TDELVRY;1;T1;5900000000017;2026-03-01 08:00:00;2026-03-01 08:40:00;4000000;12000500;3990000;11950250;30000;30500;1050;1250;834;835;120750",
                "DISPENSER;02;BUSY;1", "HOSE;01;H11;5900000000017;T;150500;T;250000125;T", "HOSE;02;H21;5900000000017;F;0;T;98000000;T"}) {
            assertTrue(file.contains("\r\n" + line + "\r\n"), line);
        }
        assertTrue(file.contains("objętość alarmowa"));
        // Sections must appear in order: tank volume table before deliveries, and dispensers
        // before hoses.
        assertTrue(file.indexOf("[TANKVOLTAB]") < file.indexOf("[TANKDELIVERY]") && file.indexOf("[DISPENSERS]") < file.indexOf("[HOSES]"));
    }

    @Test
    void clearSaleZeroesTheSalesAfterReadingThem() throws Exception {
        // The first run reports sale 150500 on hose 01 and clears it; the next run shows 0 there,
        // while the total 250000125 stays.
        assertTrue(run("-hostIp127.0.0.1", "-hostPort9000", "-oFile" + out, "-clearSale")
                .contains("\r\nHOSE;01;H11;5900000000017;T;150500;T;250000125;T\r\n"));
        assertTrue(run("-hostIp127.0.0.1", "-hostPort9000", "-oFile" + out)
                .contains("\r\nHOSE;01;H11;5900000000017;T;0;T;250000125;T\r\n"));
    }

    @Test
    void prgDensitySetsTheTanksDensity() throws Exception {
        // Lower-case option names and command names are accepted too; the new density 750 lands in
        // tank T2's line of the station file.
        assertEquals("RESULT;0;OK;Ok\r\n\r\n", run("-hostip127.0.0.1", "-hostport9000", "-ofile" + out, "-cmdprgdensity", "-tankCodeT2", "-density750"));
        assertTrue(Files.readAllLines(station).contains("TANK;T2;2;Zbiornik PB95;5900000000024;T;10000;750"));
        // An unknown tank gives result code 3 and no output sections.
        assertEquals("RESULT;3;COMMUNICATION;Błąd programowania gęstości zbiornika. Nieznany zbiornik T9\r\n\r\n",
                run("-hostIp127.0.0.1", "-hostPort9000", "-oFile" + out, "-cmdPRGDENSITY", "-tankCodeT9", "-density750"));
    }

    @Test
    void aStationThatCannotBeReachedIsACommunicationError() throws Exception {
        // Without the station file, the client reports a connection error with code 3.
        Files.delete(station);
        String file = run("-hostIp127.0.0.1", "-hostPort9000", "-oFile" + out, "-cmdTOT");
        assertTrue(file.startsWith("RESULT;3;COMMUNICATION;Błąd połączenia z Petrol Serverem. "), file);
    }

    @Test
    void missingArgumentsPrintTheUsage() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // A missing port and a non-numeric density each print the usage and write no output
            // file.
            TPcmPetrolClient.main(new String[] {"-hostIp127.0.0.1", "-oFile" + out});
            TPcmPetrolClient.main(new String[] {"-hostIp127.0.0.1", "-hostPort9000", "-oFile" + out, "-cmdPRGDENSITY", "-densityX"});
        } finally {
            System.setOut(console);
        }
        String usage = "Wywołanie:\npcmclient.jar -hostIp<hostIp> -hostPort<hostPort> -oFile<fileName>";
        // Splitting with limit -1 keeps empty trailing parts, so the part count minus one is the
        // number of usage texts printed.
        assertEquals(2, printed.toString("UTF-8").split(usage, -1).length - 1);
        assertFalse(Files.exists(out));
    }
}
