/*
 * Contract for starting a payment and receiving a fetcher's result.
 */
package mp.payment;

import android.content.Context;

public interface PaymentCallback {

    void onResult(PaymentFetcher.FetchListener fetcher);

    void startPayment(Context mActivity, String serviceId , String skuDetails , String amount);
}
