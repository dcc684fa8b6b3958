package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * A printer's answer: the fields of the reply body (cmd TAB {name value TAB}...). An answer holding
 * ?code is the printer's error; a missing or damaged frame is no answer.
 */
class PrinterResponse {

    private final Map<String, String> fields = new HashMap<>();

    PrinterResponse(SerialFiscalPrinter printer, String body) throws PrinterErrorException, NoResponseException {
        if (body == null) {
            throw new NoResponseException(printer, ProtocolError.PROTO_99_UNKNOWN);
        }
        String[] tokens = body.split("\t");
        for (int i = 1; i < tokens.length; i++) {
            if (tokens[i].startsWith("?")) {
                throw new PrinterErrorException(printer, Integer.parseInt(tokens[i].substring(1).replaceAll("\\D", "0")));
            } else if (tokens[i].length() >= 2) {
                fields.put(tokens[i].substring(0, 2), tokens[i].substring(2));
            }
        }
    }

    Field get(String name) {
        return new Field(name, fields.get(name));
    }

    /** One field of the answer; null text when the printer didn't send it. */
    static class Field {

        private final String name;
        private final String text;

        Field(String name, String text) {
            this.name = name;
            this.text = text;
        }

        Value getValue(String key) {
            return new Value(key, text);
        }

        String getText(String key) {
            return text;
        }

        /** T or 1 is true. */
        boolean getFlag(String key) {
            return "T".equals(text) || "1".equals(text);
        }
    }

    /** A field's number. */
    static class Value {

        private final String name;
        private final String text;

        Value(String name, String text) {
            this.name = name;
            this.text = text;
        }

        int toInt() {
            return number().toInt();
        }

        /** An amount sent without a decimal point, in units of 10^-decimals, in the given pattern. */
        Amount toAmount(String pattern, int decimals) {
            return AmountFactory.parse(number().scaleByPowerOfTen(-decimals).format(pattern));
        }

        private Amount number() {
            if (text == null) {
                throw new DataFormatException("Brak pola " + name + " w odpowiedzi drukarki");
            }
            return AmountFactory.parse(text);
        }
    }
}
