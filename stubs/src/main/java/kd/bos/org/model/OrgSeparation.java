// Stand-in for the host platform's OrgSeparation: separators used in org long numbers and names.
package kd.bos.org.model;

public class OrgSeparation {

    public static final String LONG_NUMBER_SEP = "!";

    public String getLongNumberSep() {
        return LONG_NUMBER_SEP;
    }
}
