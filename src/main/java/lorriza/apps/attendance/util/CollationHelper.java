/*
 * Compares two names with the default locale's collator at primary strength, so differences in
 * case and accents are ignored, and null counts as an empty string. With sortByLastName set, each
 * name is reordered so the text after its last space comes first.
 */
package lorriza.apps.attendance.util;

import java.text.Collator;
import java.util.Locale;

public class CollationHelper {

    public static int compare(String key0, String key1, boolean sortByLastName) {
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);

        if (key0 == null) {
            key0 = "";
        }
        if (key1 == null) {
            key1 = "";
        }

        // For example, "Ab Cd Ef" splits at its last space into " Ef" and "Ab Cd" and is compared
        // as " Ef Ab Cd". A name without a space is compared unchanged.
        if (sortByLastName) {

            String lastName0 = "";
            int lastSpacePos0 = key0.lastIndexOf(" ");
            if (lastSpacePos0 != -1) {
                lastName0 = key0.substring(0, lastSpacePos0);
                key0 = key0.substring(lastSpacePos0, key0.length());
            }

            String lastName1 = "";
            int lastSpacePos1 = key1.lastIndexOf(" ");
            if (lastSpacePos1 != -1) {
                lastName1 = key1.substring(0, lastSpacePos1);
                key1 = key1.substring(lastSpacePos1, key1.length());
            }

            return collator.compare(key0 + " " + lastName0, key1 + " " + lastName1);

        } else {

            return collator.compare(key0, key1);
        }
    }
}
