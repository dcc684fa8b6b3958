/*
 * Wraps one HTTP reply from the receipt API as parsed JSON and exposes its fields, with defaults
 * for anything missing. The constructor throws for any status other than 200, so an existing
 * instance always holds a successful reply.
 */
package unnamed;

import org.json.JSONObject;

public class ReceiptResponse {
    private int statusCode;
    private JSONObject body;

    public ReceiptResponse(int statusCode, String body) throws RekbotException
    {
        this.statusCode = statusCode;
        try {
            this.body = new JSONObject(body);
        } catch (Exception e)
        {
            // A body that is empty or not JSON becomes an empty object, so the status check below
            // still runs and the getters fall back to their defaults.
            this.body = new JSONObject();
        }
        RekbotException.checkResponse(this.statusCode, this.body);
    }

    public String getBarcode()
    {
        if (this.body.has("barcode")) {
            return this.body.getString("barcode");
        }
        return "";
    }

    public DateSource getCreatedAt()
    {
        if (this.body.has("createdAt")) {
            try {
                return DateUtils.parse("yyyy-MM-dd HH:mm:ss", this.body.getString("createdAt"));
            }catch (Exception e) {
                // unparsable date, fall back to now
            }
        }
        return DateUtils.now();
    }

    public DateSource getExpireTime()
    {
        if (this.body.has("expireTime")) {
            try {
                return DateUtils.parse("yyyy-MM-dd HH:mm:ss", this.body.getString("expireTime"));
            }catch (Exception e) {
                // unparsable date, fall back to now
            }
        }
        return DateUtils.now();
    }

    public boolean isUsed()
    {
        if (this.body.has("used")) {
            return this.body.getBoolean("used");
        }

        // A reply without the used flag counts as used.
        return true;
    }

    public Amount getDiscount()
    {
        if (this.body.has("discount")) {
            // The integer discount is converted and rounded to 2 decimal places; a reply with no
            // discount field gives 0.
            return AmountFactory.of(this.body.getInt("discount")).round(AmountFactory.DEFAULT_ROUNDING, 2);
        }

        return AmountFactory.of(0);
    }

    public String getDescription()
    {
        return "Kupon " + getBarcode();
    }
}
