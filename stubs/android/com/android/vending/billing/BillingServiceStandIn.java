/* Stand-in for the Play Store's billing service: nothing is owned and no purchase succeeds, see README. */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingServiceStandIn extends Service {
    static final int OK = 0, BILLING_UNAVAILABLE = 3, DEVELOPER_ERROR = 5;

    /** The SKUs owned: none. */
    protected List<String> ownedSkus() { return Collections.emptyList(); }

    /** Bind through Robolectric.setupService(...).onBind: getBuyIntent needs the service's context. */
    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<>(ownedSkus()), data = new ArrayList<>(), signatures = new ArrayList<>();
                for (String sku : skus) {
                    data.add(json("productId", sku, "packageName", packageName, "purchaseState", 0));
                    // Signatures stay empty where the Play Store signs each purchase, and
                    // continuationToken is ignored, so one call returns every owned SKU.
                    signatures.add("");
                }
                Bundle b = response(OK);
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return b;
            }

            /** One offer per SKU asked for in ITEM_ID_LIST. */
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> asked = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
                if (asked == null) return response(DEVELOPER_ERROR);
                ArrayList<String> details = new ArrayList<>();
                for (String sku : asked) {
                    // Any SKU asked gets these fixed details with the type echoed back, whereas
                    // the Play Store lists only SKUs it knows, each with its own details.
                    details.add(json("productId", sku, "type", type, "price", "$0.99", "title", "Premium", "description", "All public watch faces"));
                }
                Bundle b = response(OK);
                b.putStringArrayList("DETAILS_LIST", details);
                return b;
            }

            /** Billing unavailable; the BUY_INTENT opens an empty intent that carries no purchase. */
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle b = response(BILLING_UNAVAILABLE);
                b.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                return b;
            }
        };
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static String json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }
}
