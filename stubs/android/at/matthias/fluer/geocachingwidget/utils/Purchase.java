// Part of the stand-in for the in-app billing service (see IabHelper): an owned item, known by
// its SKU. Only test code in this package makes one, to simulate a paid user.
package at.matthias.fluer.geocachingwidget.utils;

public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase(" + sku + ")";
    }
}
