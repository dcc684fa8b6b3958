package unnamed;

import java.util.Arrays;
import java.util.List;

/** The contractor fields the central database sends (the "PolaKontr" setting, comma-separated); none: all. */
public class ContractorFields {

    private final List<String> fields;

    public ContractorFields() {
        this("");
    }

    public ContractorFields(String setting) {
        fields = setting.isBlank() ? List.of() : Arrays.asList(setting.trim().split("\\s*,\\s*"));
    }
}
