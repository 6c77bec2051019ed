// Stand-in for the host platform's kd.bos.i18n.mservice.I18nServiceHelper: checks phone numbers written
// "+<country code>-<number>". Numbers of +86 must be 11 digits starting with 1; other codes accept 4 to 15 digits.
package kd.bos.i18n.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.i18n.api.model.TelephoneVerifyResult;

public class I18nServiceHelper {

    private static final Pattern PHONE = Pattern.compile("\\+(\\d{1,4})-([\\d-]+)");

    public static List<TelephoneVerifyResult> batchVerifyTelephoneNumber(List<String> phones) {
        List<TelephoneVerifyResult> results = new ArrayList<>(phones.size());
        for (String phone : phones) {
            Matcher m = phone == null ? null : PHONE.matcher(phone.trim());
            if (m == null || !m.matches()) {
                results.add(new TelephoneVerifyResult(false, "Phone number format is invalid: " + phone, false, null));
                continue;
            }
            String number = m.group(2).replace("-", "");
            boolean ok = "86".equals(m.group(1)) ? number.matches("1\\d{10}") : number.length() >= 4 && number.length() <= 15;
            results.add(new TelephoneVerifyResult(true, null, ok,
                    ok ? null : Collections.singletonMap("message", "Invalid phone number for +" + m.group(1) + ": " + number)));
        }
        return results;
    }
}
