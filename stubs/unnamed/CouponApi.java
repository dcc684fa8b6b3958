package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the coupon system's API that CouponService holds (an outside system whose protocol
 * this code base doesn't show). It answers from a coupon file, one coupon a line:
 * {@code code;value;validFrom;validTo[;card]} with dates as yyyy-MM-dd; a card in the last field
 * means the coupon was redeemed. Redemptions are kept in memory.
 */
public class CouponApi {

    private final Map<String, String[]> coupons = new LinkedHashMap<>();

    public CouponApi(Path couponFile) throws IOException {
        for (String line : Files.readAllLines(couponFile, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] f = (line.trim() + ";;").split(";", -1);
                coupons.put(f[0], new String[] {f[0], f[1], f[2], f[3], f[4]});
            }
        }
    }

    /** The coupon's value and validity, or a non-zero response_code with the error. */
    public synchronized JSONObject fetchCoupon(String code) {
        JSONObject reply = new JSONObject();
        String[] c = coupons.get(code);
        int error = check(c);
        if (error != 0) {
            return reply.put("response_code", error).put("error", errorText(error));
        }
        return reply.put("response_code", 0).put("coupon_value", Double.parseDouble(c[1]))
                .put("coupon_valid_from", c[2]).put("coupon_valid_to", c[3]);
    }

    /** Charges the coupon to the card. */
    public synchronized void redeem(String code, String card) throws PaymentErrorException {
        String[] c = coupons.get(code);
        int error = check(c);
        if (error != 0) {
            throw new PaymentErrorException(error, errorText(error));
        }
        c[4] = card;
    }

    private static int check(String[] c) {
        if (c == null) {
            return 1;
        } else if (!c[4].isEmpty()) {
            return 2;
        }
        String today = DateUtils.today().format("yyyy-MM-dd");
        return today.compareTo(c[2]) < 0 || today.compareTo(c[3]) > 0 ? 3 : 0;
    }

    private static String errorText(int error) {
        return error == 1 ? "Nieznany bon" : error == 2 ? "Bon został już wykorzystany" : "Bon jest nieważny";
    }
}
