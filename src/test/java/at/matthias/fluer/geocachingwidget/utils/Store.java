package at.matthias.fluer.geocachingwidget.utils;

/**
 * Test code only: the one way a test makes the billing stand-in own an item (a paid user).
 */
public class Store {

    public static void own(String sku) {
        IabHelper.owned.purchases.put(sku, new Purchase(sku));
    }

    public static void reset() {
        IabHelper.owned.purchases.clear();
    }
}
