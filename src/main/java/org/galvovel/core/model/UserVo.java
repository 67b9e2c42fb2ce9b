/*
 * The account record that AppSettings stores as JSON. fromJson leaves missing strings null and
 * missing numbers 0. The VIP helpers read vipExpireTime as epoch milliseconds against the device
 * clock.
 */
package org.galvovel.core.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/**
 * The registered user as the server answers it. vipLevel 0 is free, 2 is trial, any other is VIP.
 */
public class UserVo {
    public String username;
    public String password;
    public String signInUsername;
    public String signInPassword;
    public int loginType;
    public int vipLevel;
    public String displayName;
    public long vipExpireTime;

    public boolean isGoogleSignedIn() {
        // An empty signInUsername counts as not signed in, the same as null.
        return signInUsername != null && signInUsername.length() > 0;
    }

    /** Milliseconds of VIP left, never below 0. */
    public long getVipTimeLeft() {
        // For example, an expiry 90 000 ms ahead returns 90 000, and one already past returns 0
        // instead of a negative count.
        return Math.max(0, vipExpireTime - System.currentTimeMillis());
    }

    public String getVipExpireText() {
        // Uses the device's default locale and time zone; an expiry of 0 shows the start of the
        // epoch.
        return DateFormat.getDateTimeInstance().format(new Date(vipExpireTime));
    }

    public static UserVo fromJson(JSONObject json) {
        UserVo user = new UserVo();
        user.username = json.optString("username", null);
        user.password = json.optString("password", null);
        user.signInUsername = json.optString("signInUsername", null);
        user.signInPassword = json.optString("signInPassword", null);
        user.loginType = json.optInt("loginType");
        user.vipLevel = json.optInt("vipLevel");
        user.displayName = json.optString("displayName", null);
        user.vipExpireTime = json.optLong("vipExpireTime");
        return user;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("username", username).put("password", password)
                .put("signInUsername", signInUsername).put("signInPassword", signInPassword)
                .put("loginType", loginType).put("vipLevel", vipLevel)
                .put("displayName", displayName).put("vipExpireTime", vipExpireTime);
    }
}
