/*
 * Lists the fixed committee codes with their full titles and lets callers check whether a code
 * string is one of them.
 */
package gov.va.rams.entities;

import java.util.HashMap;
import java.util.Map;

public enum CommitteeType {
    IACUC("Institutional Animal Care and Use Subcommittee"), IRB("Institutional Review Board"), RDC("Research and Development Committee"), SRS(
            "Subcommittee for Research Safety"), SC1("Supplemental Committee 1"), SC2("Supplemental Committee 2"), SC3("Supplemental Committee 3");

    private String value;

    private static final Map<String, String> committees = new HashMap<>();
    static {
        for (CommitteeType d : CommitteeType.values()) {
            committees.put(d.name(), d.getValue());
        }
    }

    private CommitteeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches the constant name, not its title, and is case-sensitive: "IRB" is valid, while "irb"
     * and "Institutional Review Board" are not, and null gives false.
     */
    public static boolean isValid(String committee) {
        if (committees.containsKey(committee)) {
            return true;
        } else {
            return false;
        }
    }
}
