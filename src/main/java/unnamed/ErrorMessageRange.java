/*
 * Maps printer error codes 140 to 159 onto the messages array at index code minus 140, so code 145
 * yields messages[5]; any other code reports no message and returns an empty string.
 */
package unnamed;

class ErrorMessageRange implements ErrorMessageSource {

    final int code;
    final String[] messages;
    final SerialFiscalPrinter printer;

    ErrorMessageRange(final SerialFiscalPrinter printer, final int code, final String[] messages) {
        super();

        this.printer = printer;
        this.code = code;
        this.messages = messages;
    }

    @Override
    public boolean hasMessage() {
        return code >= 140 && code <= 159;
    }

    @Override
    public String getMessage() {

        String msg = "";
        if (code >= 140 && code <= 159) {
            msg = messages[ (code-140)];
        }

        return msg;
    }

}
