/*
 * Checked exception that carries a text message, with a second path that would turn a nonzero HTTP
 * status code into a Polish description of that status. getMessage picks between the two based on
 * statusCode, and since the only constructor stores 0, callers see the given message.
 */
package unnamed;

public class ApiStatusException extends Exception {
    /**
     * Zero means no status; any other value makes getMessage ignore the stored text and describe
     * the code instead.
     */
    private final int statusCode;
    private final String message;


    public ApiStatusException(String message)
    {
        this.statusCode = 0;
        this.message = message;
    }

    @Override
    public String getMessage()
    {
        if (this.statusCode != 0) {
            return describeStatus();
        }
        return message;
    }

    /**
     * Builds the Polish description for a status code; an unlisted code such as 418 reaches the
     * default branch and yields the generic text with the number in brackets.
     */
    private String describeStatus()
    {
        String message;
        switch (statusCode) {
            case 202:
                message = "Poprawna odpowiedź - zapytanie zostało zaakceptowane, lecz jest jeszcze przetwarzane. W strukturze odpowiedzi znajduje się opis, jaki endpoint należy wywołać, aby uzyskać informacje o przetwarzanym elemencie.";
            case 204:
                message = "Poprawnie przetworzone żądanie lecz odpowiedź nie wymaga zwrócenia dodatkowych informacji.";
            case 400:
                message = "Błędne żądanie - zapytanie klienta zawiera niepoprawne dane.";
            case 401:
                message = "Błąd autoryzacji - żądanie nie zawiera odpowiedniego tokenu do chronionego zasobu. Należy taki uzyskać i spróbować ponowić żądanie.";
            case 403:
                message = "Odmowa dostępu do zasobu - przesłany token nie posiada odpowiednich uprawnień do chronionego zasobu.";
            case 404:
                message = "Nie znaleziono zasobu - żądanie klienta odnosi się do nieistniejącej ścieżki lub identyfikatora zasobu.";
            case 405:
                message = "Niedozwolona metoda – metoda HTTP zawarta w żądaniu nie jest dozwolona dla wskazanego zasobu.";
            case 500:
                message = "Błąd wewnętrzny API - napotkano permanentny błąd uniemożliwiający zrealizowanie żądania. Prosimy o zgłoszenie do działu technicznego pytań o status naprawy.";
            case 503:
                message = "API tymczasowo niedostępne - nie udało się zrealizować żądania, należy spróbować ponownie.";
                break;
            default:
                message = "Nieznany powód odrzucenia operacji [" + statusCode + "]";
        }

        return message;
    }
}
