/*
 * Handles the backend's answer to a billing purchase. On success the returned user is stored and
 * shown, and only then is the purchase consumed through stateMonitor, so a failed request leaves
 * the purchase unconsumed. A failure only shows a long toast.
 */
package org.galvovel.core.activity;

import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.api.ApiCallback;
import org.galvovel.core.model.UserVo;
import org.json.JSONObject;

/** The backend's answer to a purchase: the user is VIP, and the purchase is consumed. */
class PaymentResponse implements ApiCallback {
    private final MainActivity activity;
    private final Purchase purchase;

    PaymentResponse(MainActivity activity, Purchase purchase) {
        this.activity = activity;
        this.purchase = purchase;
    }

    @Override
    public void onSuccess(JSONObject answer) {
        UserVo user = UserVo.fromJson(answer.optJSONObject("user"));
        activity.settings.setUser(user);
        activity.updateVipStatus(user);
        activity.stateMonitor.consume(purchase);
    }

    @Override
    public void onFailure(String message) {
        Toast.makeText(activity, R.string.payment_fail, Toast.LENGTH_LONG).show();
    }
}
