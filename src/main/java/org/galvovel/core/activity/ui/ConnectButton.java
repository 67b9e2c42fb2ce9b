/*
 * Shows the connection state by changing the button's text and its background drawable together
 * through show, with each setter mapping one state to its pair. The constructor applies the idle
 * pair, so an inflated button has text from the start.
 */
package org.galvovel.core.activity.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import net.pellafen.flashvpn.activity.R;

/**
 * The connect button: each state has its word and its shape.
 */
public class ConnectButton extends Button {
    public ConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIdle();
    }

    private void show(int text, int shape) {
        setText(text);
        setBackgroundResource(shape);
    }

    public void setIdle() {
        show(R.string.btn_connect, R.drawable.btn_connect_idle);
    }

    public void setConnecting() {
        show(R.string.btn_connecting, R.drawable.btn_connect_connecting);
    }

    public void setConnected() {
        // Once connected, the button offers to disconnect.
        show(R.string.btn_disconnect, R.drawable.btn_connect_connected);
    }

    public void setDisconnecting() {
        show(R.string.btn_disconnecting, R.drawable.btn_connect_disconnecting);
    }

    public void setError() {
        show(R.string.btn_retry, R.drawable.btn_connect_error);
    }
}
