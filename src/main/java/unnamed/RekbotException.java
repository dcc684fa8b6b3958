/*
 * Exception for receipt API failures, with a check that throws for any HTTP status other than 200.
 */
package unnamed;

import org.json.JSONObject;

class RekbotException extends Exception {
    public RekbotException(String message)
    {
        super(message);
    }

    public RekbotException(int responseCode, JSONObject data)
    {
        super(buildMessage(responseCode, data));
    }

    public static void checkResponse(int responseCode, JSONObject data) throws RekbotException
    {
        if (responseCode != 200) {
            throw new RekbotException(responseCode, data);
        }
    }

    /**
     * The server's message field wins; when it is absent or empty the code is described instead,
     * so a 404 with body {} gives the fixed not-found text and a 500 gives the generic text with
     * the code.
     */
    private static String buildMessage(int responseCode, JSONObject data)
    {
        String msg = extractMessage(data);
        if (msg == null || msg.length() == 0) {
            msg = describeCode(responseCode);
        }

        return msg;
    }

    private static String describeCode(int responseCode)
    {
        String msg;
        switch (responseCode) {
            case 401: msg = "ApiKey niepoprawne albo nie zostało dostarczone"; break;
            case 404: msg = "Nie znaleziono kuponu o podanym kodzie lub został zużyty"; break;
            default:
                msg = "Nieznany błąd o kodzie: " + responseCode;
        }
        return msg;
    }

    private static String extractMessage(JSONObject data)
    {
        // A null object also yields an empty string, which sends buildMessage to the code
        // description.
        if (data != null && data.has("message")) {
            return data.getString("message");
        }
        return "";
    }
}
