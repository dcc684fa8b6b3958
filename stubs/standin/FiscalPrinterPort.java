package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.com.galnolix.serialport.ESerialPortException;
import pl.com.galnolix.serialport.ISerialPort;

/**
 * Stand-in for a fiscal printer on a serial port. It reads the frames the driver writes
 * (STX cmd TAB {pp value TAB}... # CRC ETX, CRC-16/XMODEM in 4 hex digits, text in windows-1250),
 * keeps the open receipt or invoice (its values by VAT letter and the lines it prints), the receipt
 * and invoice totalizers and the counters bt (receipts), fn (invoices), bn (both) and rd (daily
 * reports), and answers each frame: OK, the values asked for (scnt, stot, sfsk, vatget), or
 * ?code. A frame with a bad CRC or an unknown command gets the frame error "ERR ?1". Amounts are
 * whole grosze. {@link #failNext} makes it answer the next such command with an error code, after
 * or instead of doing it; {@link #silence} makes it neither do nor answer the next such command.
 * The other printer protocol's frame ESC P 0 $e CHK ESC \ (cancel; CHK = 0xFF xor its bytes, 2 hex
 * digits) ends the open document and gets no answer.
 */
public class FiscalPrinterPort implements ISerialPort {

    private static final Charset TEXT = Charset.forName("windows-1250");

    private final String[] vatRates;
    private final String uniqueNumber;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final ArrayDeque<Byte> output = new ArrayDeque<>();
    private final Map<String, int[]> failures = new HashMap<>();
    private final List<String> printed = new ArrayList<>();
    private final long[] receiptTotals = new long[7];
    private final long[] invoiceTotals = new long[7];
    private final long[] document = new long[7];
    private int timeout = 1000;
    private int lastReadCount;
    private int bt, bn, fn, rd;
    private String open;

    /** vatRates: the rates A..G as the printer reports them ("23,00"; 100,00 exempt, 101,00 unused). */
    public FiscalPrinterPort(String uniqueNumber, int lastReceipt, String... vatRates) {
        this.uniqueNumber = uniqueNumber;
        this.bt = lastReceipt;
        this.bn = lastReceipt;
        this.vatRates = vatRates;
    }

    /** The next `command` gets ?code; done: the printer does it first. */
    public void failNext(String command, int code, boolean done) {
        failures.put(command, new int[] {code, done ? 1 : 0});
    }

    /** The next `command` is neither done nor answered. */
    public void silence(String command) {
        failures.put(command, new int[] {-1, 0});
    }

    public boolean isDocumentOpen() {
        return open != null;
    }

    /** The lines of the document printed last (or being printed). */
    public List<String> getPrinted() {
        return new ArrayList<>(printed);
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int millis) {
        timeout = millis;
    }

    @Override
    public synchronized void write(byte[] data, boolean flush) throws ESerialPortException {
        input.write(data, 0, data.length);
        byte[] buf = input.toByteArray();
        int start = 0;
        while (start < buf.length) {
            if (buf[start] == 0x02) {
                int end = find(buf, start, (byte) 0x03);
                if (end < 0) {
                    break;
                }
                frame(new String(buf, start + 1, end - start - 1, StandardCharsets.ISO_8859_1));
                start = end + 1;
            } else if (buf[start] == 0x1B) {
                int end = find(buf, start + 1, (byte) 0x1B);
                if (end < 0 || end + 1 >= buf.length) {
                    break;
                }
                String text = new String(buf, start + 2, Math.max(0, end - start - 2), StandardCharsets.ISO_8859_1);
                int check = 0xFF;
                for (int i = 0; i < text.length() - 2; i++) {
                    check ^= text.charAt(i);
                }
                if (buf[start + 1] == 'P' && buf[end + 1] == '\\' && text.equalsIgnoreCase(String.format("0$e%02X", check))) {
                    open = null;
                }
                start = end + 2;
            } else {
                start++;
            }
        }
        input.reset();
        input.write(buf, start, buf.length - start);
    }

    private static int find(byte[] buf, int from, byte b) {
        for (int i = from; i < buf.length; i++) {
            if (buf[i] == b) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized byte readByte() {
        Byte b = output.poll();
        lastReadCount = b == null ? 0 : 1;
        return b == null ? 0 : b;
    }

    @Override
    public int getLastReadCount() {
        return lastReadCount;
    }

    private void frame(String text) {
        int hash = text.lastIndexOf('#');
        String body = hash < 0 ? "" : text.substring(0, hash);
        if (hash < 0 || !text.substring(hash + 1).equalsIgnoreCase(crc(body)) || !body.contains("\t")) {
            answer("ERR\t?1\t");
            return;
        }
        String[] tokens = body.split("\t");
        String command = tokens[0];
        Map<String, String> p = new LinkedHashMap<>();
        for (int i = 1; i < tokens.length; i++) {
            p.put(tokens[i].substring(0, 2), new String(tokens[i].substring(2).getBytes(StandardCharsets.ISO_8859_1), TEXT));
        }
        int[] failure = failures.remove(command);
        if (failure != null && failure[1] == 0) {
            if (failure[0] >= 0) {
                answer(command + "\t?" + failure[0] + "\t");
            }
            return;
        }
        String reply = execute(command, p);
        answer(reply == null ? "ERR\t?1\t" : failure != null ? command + "\t?" + failure[0] + "\t" : command + "\t" + reply);
    }

    /** Does the command; the reply's fields, or null for a command it doesn't know. */
    private String execute(String command, Map<String, String> p) {
        StringBuilder reply = new StringBuilder();
        switch (command) {
            case "trinit":
            case "trpackinit":
            case "trfvinit":
                open = command.equals("trfvinit") ? "invoice" : "receipt";
                java.util.Arrays.fill(document, 0);
                printed.clear();
                break;
            case "trline":
                document[Integer.parseInt(p.get("vt"))] += Long.parseLong(p.get("wa"));
                printed.add(p.get("na") + " " + p.get("il") + " x " + p.get("pr") + " = " + p.get("wa"));
                break;
            case "trpayment":
                printed.add(p.get("na") + " " + p.get("wa"));
                break;
            case "trftrln":
                printed.add(p.get("na"));
                break;
            case "trfvnumber":
                printed.add("Faktura " + p.get("nb"));
                break;
            case "trfvfreedata":
                printed.add(p.get("tx"));
                break;
            case "trfvbuyer":
                printed.add(p.get("na") + " NIP " + p.get("ni") + " " + p.get("ad").replace('\n', ' '));
                break;
            case "trend":
            case "trftrend":
                if (p.containsKey("to")) {
                    printed.add("RAZEM " + p.get("to"));
                }
                boolean invoice = "invoice".equals(open);
                for (int i = 0; i < 7; i++) {
                    (invoice ? invoiceTotals : receiptTotals)[i] += document[i];
                }
                if (invoice) {
                    fn++;
                } else {
                    bt++;
                }
                bn++;
                open = null;
                break;
            case "prncancel":
                open = null;
                break;
            case "ftrcfg":
                break;
            case "scnt":
                reply.append("bt").append(bt).append("\tbn").append(bn).append("\tfn").append(fn).append("\trd").append(rd).append('\t');
                break;
            case "stot":
                for (int i = 0; i < 7; i++) {
                    reply.append('p').append((char) ('a' + i)).append(receiptTotals[i]).append('\t');
                    reply.append('f').append((char) ('a' + i)).append(invoiceTotals[i]).append('\t');
                }
                break;
            case "sfsk":
                reply.append("cl0\tnu").append(uniqueNumber).append("\tfsT\t");
                break;
            case "vatget":
                for (int i = 0; i < 7; i++) {
                    reply.append('v').append((char) ('a' + i)).append(vatRates[i]).append('\t');
                }
                break;
            default:
                return null;
        }
        return reply.toString();
    }

    private void answer(String body) {
        String frame = "\u0002" + body + "#" + crc(body) + "\u0003";
        for (byte b : frame.getBytes(StandardCharsets.ISO_8859_1)) {
            output.add(b);
        }
    }

    private static String crc(String text) {
        int crc = 0;
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format("%04x", crc & 0xFFFF);
    }
}
