// Stand-in for the billing service behind YayoPay (no billing SDK is bundled or served): every purchase is answered
// unpaid, and nothing can change that.
package stubs.billing;

public final class BillingClient {
    private BillingClient() {}

    /** Asks for the purchase of product shopId; true only when it was paid. */
    public static boolean purchase(int shopId) {
        return false;
    }
}
