/*
 * Runs a piece of code with System.out and System.err redirected to autoflushing UTF-8 buffers and
 * returns what each received. Both streams are restored in finally, so a throwing program leaves
 * the console as it was.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** What a console program printed while it ran: its standard output and its standard error. */
final class Console {

    /**
     * Like Runnable but allowed to throw checked exceptions, which run passes on after restoring
     * the streams.
     */
    interface Program {
        void run() throws Exception;
    }

    final String out;
    final String err;

    private Console(String out, String err) {
        this.out = out;
        this.err = err;
    }

    /**
     * If the program throws, the exception propagates and the captured text is discarded.
     */
    static Console run(Program program) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
        ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBuffer, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(errBuffer, true, StandardCharsets.UTF_8));
        try {
            program.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new Console(outBuffer.toString(StandardCharsets.UTF_8), errBuffer.toString(StandardCharsets.UTF_8));
    }
}
