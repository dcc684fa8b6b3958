package unnamed;

import java.util.Arrays;
import java.util.List;

/** The goods fields the central database sends (the "PolaTow" setting, comma-separated); none: all. */
public class GoodsFields {

    private final List<String> fields;

    public GoodsFields() {
        this("");
    }

    public GoodsFields(String setting) {
        fields = setting.isBlank() ? List.of() : Arrays.asList(setting.trim().split("\\s*,\\s*"));
    }
}
