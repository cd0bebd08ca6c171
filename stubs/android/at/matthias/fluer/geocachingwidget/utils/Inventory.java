// Part of the stand-in for the in-app billing service (see IabHelper): the owned items by SKU.
package at.matthias.fluer.geocachingwidget.utils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    final Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    /** The purchase of this SKU, or null if it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
