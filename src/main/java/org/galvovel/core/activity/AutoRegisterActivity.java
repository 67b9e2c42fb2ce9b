/*
 * Shows a status line and sends a registration request on start and again on each retry tap, then
 * reacts to the answer through ApiCallback. On success the user from the answer's "user" object is
 * stored and MainActivity replaces this screen. On failure the status text changes and the retry
 * button appears. The retry button is hidden while a request is out, so a tap can't start a second
 * request until the first one has failed.
 */
package org.galvovel.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.api.ApiCallback;
import org.galvovel.core.api.ApiClient;
import org.galvovel.core.api.ApiRequest;
import org.galvovel.core.model.AppSettings;
import org.galvovel.core.model.UserVo;
import org.galvovel.core.util.AppInfo;
import org.galvovel.core.util.DeviceUtil;
import org.json.JSONObject;

/**
 * Registers this device's id (I_USERNAME) with the backend, stores the user and goes on to
 * MainActivity; when the backend can't be reached, says so and lets the user try again.
 */
public class AutoRegisterActivity extends Activity implements ApiCallback, View.OnClickListener {
    private TextView statusText;
    private View retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_register);
        statusText = (TextView) findViewById(R.id.registerStatusTxt);
        retryButton = findViewById(R.id.btnRegisterRetry);
        retryButton.setOnClickListener(this);
        register();
    }

    @Override
    public void onClick(View v) {
        register();
    }

    /**
     * Called from onCreate and from the retry button. It resets the screen to the registering
     * state before sending.
     */
    private void register() {
        statusText.setText(R.string.registering);
        retryButton.setVisibility(View.GONE);
        ApiRequest request = new ApiRequest();
        request.baseUrl = AppSettings.getInstance(this).getServerUrl();
        request.path = "/api/register.json";
        // getStringExtra gives null when the launching intent has no I_USERNAME extra.
        request.addParam("username", getIntent().getStringExtra("I_USERNAME"));
        request.addParam("platform", "a");
        request.addParam("channel", DeviceUtil.getChannel(this));
        request.addParam("alias", DeviceUtil.getAlias(this));
        request.addParam("appVersionCode", String.valueOf(AppInfo.getVersionCode(this)));
        ApiClient.send(request, this);
    }

    @Override
    public void onSuccess(JSONObject answer) {
        AppSettings.getInstance(this).setUser(UserVo.fromJson(answer.optJSONObject("user")));
        startActivity(new Intent(this, MainActivity.class));
        // finish removes this screen, so pressing Back in MainActivity does not return to
        // registration.
        finish();
    }

    @Override
    public void onFailure(String message) {
        statusText.setText(R.string.register_fail);
        retryButton.setVisibility(View.VISIBLE);
    }
}
