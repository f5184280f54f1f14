/*
 * Lists the in-app purchase product ids and reports which of them remove ads.
 */
package lorriza.apps.attendance.util;

import java.util.Arrays;
import java.util.List;

public class PurchaseSkus {

    private final static String[] skus = new String[] {"ext_limits", "no_limits", "adfree", "no_limits_adfree"};

    /**
     * Arrays.asList returns a fixed-size view over the static array, so calling add or remove on
     * it throws.
     */
    public static List<String> getSkus() {
        return Arrays.asList(skus);
    }

    public static boolean isNoLimitsAdFree(String sku) {
        return (sku.equals("no_limits_adfree"));
    }

    public static boolean isAdFree(String sku) {
        return (sku.equals("no_limits_adfree") || sku.equals("adfree"));
    }
}
