/*
 * Main screen of a VPN client. On create it sends a device without a stored user to registration;
 * otherwise it builds the drawer, sign-in header, location, status and ad views, shows one-time
 * prompts, and starts and binds VpnStateService. Taps reach this activity through small listener,
 * task and response classes built with a reference to it; they call package-private methods such
 * as requestConnect, startVpn and refreshUserState. Connection state is read from the bound
 * service and repainted by updateVpnState. Shared state lives in AppSettings, the locations list,
 * the dialogs and the uiHandler, whose queued tasks drive the splash, checking and refresh steps.
 */
package org.galvovel.core.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.pellafen.flashvpn.activity.R;

import org.galvovel.core.api.ApiClient;
import org.galvovel.core.api.ApiRequest;
import org.galvovel.core.activity.ads.InterstitialAds;
import org.galvovel.core.activity.ads.NativeAdManager;
import org.galvovel.core.activity.drawer.DrawerAdapter;
import org.galvovel.core.activity.drawer.RateShareCallback;
import org.galvovel.core.activity.monitor.StateListener;
import org.galvovel.core.activity.monitor.StateMonitor;
import org.galvovel.core.activity.ui.ConnectButton;
import org.galvovel.core.util.AppInfo;
import org.galvovel.core.util.DeviceUtil;
import org.galvovel.core.util.FlagUtil;
import org.galvovel.core.util.StringUtil;
import org.galvovel.core.util.TimeUtil;
import org.galvovel.core.logic.CharonVpnService;
import org.galvovel.core.logic.VpnStateService;
import org.galvovel.core.model.AppSettings;
import org.galvovel.core.model.LocationItem;
import org.galvovel.core.model.UserVo;
import org.galvovel.core.model.VersionInfo;

/**
 * Implements RateShareCallback so the drawer adapter can ask for the rate and share dialogs.
 * Fields and methods left package-private can be reached by the helper listener, task and response
 * classes in this package, each of which is constructed with this activity.
 */
public class MainActivity extends BaseActivity implements RateShareCallback {
    // vpn service
    private final ServiceConnection vpnConnection = new VpnServiceConnection(this);
    /**
     * May be null. Every use except the one in updateVpnState checks it first, and onDestroy uses
     * it to decide whether to unregister the listener and unbind.
     */
    VpnStateService vpnService;

    // vpn state listener
    VpnStateService.VpnStateListener vpnStateListener = new VpnStateCallback(this);

    // drawer List
    private ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    private ListView drawerList;
    DrawerAdapter drawerAdapter;
    private ImageView headerIcon;

    private TextView vipStatusText;
    TextView vipTimerText;
    private Button purchaseButton;

    private AlertDialog upgradeDialog = null;

    private ConnectButton connectButton;
    private Animation connectAnimation;

    private ImageView flagImage;
    private TextView countryText;
    private TextView statusText;
    private TextView smartRouteText;
    private int statusColorOn;
    private int statusColorOff;

    AppSettings settings;

    private NativeAdManager nativeAds;

    private View smartRouteWrapper;

    private ViewGroup topAdWrapper;
    private ViewGroup adWrapper;

    private AdView topAdView;

    private AlertDialog shareDialog;
    private AlertDialog rateDialog;

    /*
     * app splash from here
     */
    private int screenHeightDp;

    View splashWrapper;
    View checkingWrapper;
    View checkingContinueWrapper;
    Button checkingContinueButton;
    View connectWrapper;

    /**
     * Created while the activity is constructed on the main thread, so every posted task runs on
     * the UI thread. The refresh, check, splash, status and fake-mode tasks all go through this
     * one handler, which lets removeCallbacks cancel them.
     */
    Handler uiHandler = new Handler();
    /**
     * Wall-clock milliseconds recorded just before checkTask (in onCreate) and splashTask (in
     * showSplash) are posted, so those tasks can measure elapsed time.
     */
    long createdAt = 0;
    long splashStartedAt = 0;
    Runnable checkTask = new CheckStateTask(this);
    Runnable splashTask = new SplashTask(this);

    /**
     * Used when the service reports an error. It asks the service to disconnect if bound, shows
     * the error text in the "off" colour, stops the spinner and routes the next tap to
     * ErrorRetryClick. Because updateVpnState calls it after painting the normal state, the error
     * view wins.
     */
    private void showError() {
        if (vpnService != null)
            vpnService.disconnect();
        statusText.setText(R.string.vpn_error);
        statusText.setTextColor(statusColorOff);
        connectButton.setError();
        stopButtonAnimation();
        connectButton.setOnClickListener(new ErrorRetryClick(this));
    }

    /**
     * The upgradeDialogShown flag is set only after a dialog is actually built, so calls made
     * before version info says a newer build exists keep trying. Once shown, later calls return at
     * once for the life of this activity instance.
     */
    void showUpgradeDialog() {
        // only show once successfully
        if (upgradeDialogShown)
            return;
        if (checkNewVersion()) {
            // Dismisses any earlier upgrade dialog before building a new one, so two windows never
            // stack and the old one does not leak.
            if (upgradeDialog != null) {
                upgradeDialog.dismiss();
                upgradeDialog = null;
            }
            VersionInfo info = settings.getVersionInfo();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.new_version_title) + " " + info.versionName)
                    .setMessage(info.description);
            builder.setPositiveButton(R.string.upgrade, new UpgradeClick(this, info));
            builder.setNegativeButton(R.string.cancel, new UpgradeCancelClick(this));
            upgradeDialog = builder.show();
            upgradeDialogShown = true;
        }
    }

    /**
     * Not cancelable, so the user must choose rate or cancel. The reference is kept so onDestroy
     * can dismiss it.
     */
    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.rate_title)
                .setMessage(R.string.rate_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.menu_rate, new RateClick(this));
        builder.setNegativeButton(R.string.cancel, new RateCancelClick(this));
        rateDialog = builder.show();
    }

    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.share_to_friend)
                .setMessage(R.string.share_msg);
        builder.setCancelable(false);

        // The share text is read now and handed to ShareClick, so the click handler does not need
        // a context lookup.
        String sharedContent = this.getString(R.string.share_content);

        builder.setPositiveButton(R.string.menu_share, new ShareClick(this, sharedContent));
        builder.setNegativeButton(R.string.cancel, new ShareCancelClick(this));

        shareDialog = builder.show();
    }

    /**
     * Compares the installed versionCode with the server's VersionInfo and updates the drawer's
     * new-version marker either way. For example, installed 40 and server 41 gives true, while 41
     * against 41 or a null info gives false. Any exception, such as a package lookup failure, is
     * printed and treated as no update.
     */
    private boolean checkNewVersion() {
        try {
            int currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            VersionInfo info = settings.getVersionInfo();
            if (info == null || info.versionCode <= currentVersionCode) {
                drawerAdapter.setNewVersion(false);
                return false;
            }
            drawerAdapter.setNewVersion(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean checkUserState() {
        settings.getUser();
        return false;
    }

    /**
     * The title text is always the app name. When a newer version exists it is replaced by a span
     * that colours it with the new-version indicator colour and makes it bold. The ActionBar may
     * be absent, in which case nothing changes.
     */
    void updateTitle() {
        boolean hasNew = checkNewVersion();
        checkUserState();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (hasNew) {
                actionBar.setTitle(getString(R.string.app_name));
                Spannable spannable = new SpannableString(getString(R.string.app_name));
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_new_version_indicator)), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                actionBar.setTitle(spannable);
            } else  {
                actionBar.setTitle(getString(R.string.app_name));
            }
        }
    }

    // vpn permission request
    private static final int REQUEST_VPN_PREPARE = 103;

    /**
     * Request codes for startActivityForResult. All values from 103 to 112 are distinct, which
     * onActivityResult relies on to tell the results apart.
     */
    private static final int REQUEST_SMART_CHECK = 104;

    // only show once successfully
    boolean upgradeDialogShown = false;

    /**
     * Handed to the refresh task. retryDelay is the VIP time left passed to startRefresh, and
     * retryStartedAt is when that value was taken.
     */
    long retryDelay = 0;
    long retryStartedAt = 0;

    // refresh runnable
    private Runnable refreshTask = new RefreshTask(this);

    // connect button animation
    private boolean animating = false;

    /**
     * Stores the delay and the start time first, then removes any queued refresh before posting a
     * new one. This way there is only ever one pending refresh and it runs with the new values.
     */
    private void startRefresh(long delay) {
        retryDelay = delay;
        retryStartedAt = TimeUtil.currentTime();
        uiHandler.removeCallbacks(refreshTask);
        uiHandler.post(refreshTask);
    }

    private void stopRefresh() {
        uiHandler.removeCallbacks(refreshTask);
    }

    /**
     * Dispatches on the request code. The VPN permission screen leads back into startVpn only on
     * RESULT_OK. Purchase, VIP and location results refresh the title, user state or menu. Both
     * sign-in codes go to handleSignInResult, and isInit tells the response which flow started it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VPN_PREPARE) {
            if (resultCode == RESULT_OK) {
                //Start Service
                startVpn();
            }

        } else if (requestCode == REQUEST_SMART_CHECK) {
            updateTitle();
        } else if (requestCode == REQUEST_SMART_RETURN) {
            Toast.makeText(this, R.string.smart_return_msg, Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_PURCHASE) {
            updateTitle();
            refreshUserState(true);
        } else if (requestCode == MainActivity.REQUEST_VIP_JUST_GOT) {
            if (resultCode == RESULT_OK) {
                refreshUserState(true);
            }
        } else if (requestCode == MainActivity.REQUEST_VIP_STEWARD) {
            // On RESULT_OK it starts a fresh MainActivity with CLEAR_TOP and finishes this one.
            // The rebuilt instance runs onCreate again and so reloads user, ads and session
            // limits.
            if (resultCode == RESULT_OK) {
                // recreate main activity
                Intent mainIntent = new Intent(MainActivity.this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                finish();
            }
        } else if (requestCode == MainActivity.REQUEST_SELECT_LOCATIONS) {
            invalidateOptionsMenu();
        } else if (requestCode == REQUEST_LOGIN) { // google sign in response
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task, false);
        } else if (requestCode == REQUEST_INIT) { // google init response
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task, true);
        }

    }

    /**
     * Back closes an open drawer first; only with the drawer closed does it fall through to the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        // check drawer state
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList, true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstStart = true;
        settings = AppSettings.getInstance(this);
        freeNoticeShown = false;

        // A null stored user means the device never registered. Its device id is passed as
        // I_USERNAME to AutoRegisterActivity, and this activity finishes before any view is set
        // up.
        UserVo user = settings.getUser();

        // user not registered. go to register page.
        if (user == null) {
            String uid = AppInfo.getDeviceId(this);
            Intent intent = new Intent(this, AutoRegisterActivity.class);
            intent.putExtra("I_USERNAME", uid);
            startActivity(intent);
            finish();
            return;
        }

        // Applied before the views are built, so sessionLimitSeconds and sessionLimitMinutes are
        // already set when listeners fire.
        applySessionLimits(user);

        setContentView(R.layout.main_activity);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // app splash from here.
        splashWrapper = findViewById(R.id.splashLayout);
        checkingWrapper = findViewById(R.id.checkingLayout);
        checkingContinueWrapper = findViewById(R.id.checkingContinueLayout);
        checkingContinueButton = (Button) findViewById(R.id.btnCheckingContinue);

        // The action bar stays hidden while the splash is up. showSplash and finishChecking show
        // it again.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        Configuration conf = getResources().getConfiguration();
        screenHeightDp = conf.screenHeightDp;
        Log.d("GeckoVPN", "screenHeight:" + screenHeightDp);

        // if setting already initialized, no need to do anything.
        if(!settings.preferences.getBoolean("KEY_ALLOW_INIT", false)) {
            // Runs migrateOldData only on the first launch that lacks KEY_ALLOW_INIT. commit
            // writes the flag synchronously, so a crash later in onCreate does not repeat the
            // migration.
            settings.migrateOldData();
            SharedPreferences.Editor editor = settings.preferences.edit();
            editor.putBoolean("KEY_ALLOW_INIT", true);
            editor.commit();
        }

        // Connecting button loading animation
        connectAnimation = AnimationUtils.loadAnimation(this, R.anim.connect_loading);
        // Repeats until stopButtonAnimation clears it. startButtonAnimation uses the animating
        // flag so repeated state updates do not restart it.
        connectAnimation.setRepeatCount(Animation.INFINITE);
        statusColorOn = getResources().getColor(R.color.main_status_on);
        statusColorOff = getResources().getColor(R.color.main_status_off);

        //Load Drawer
        drawerToggle = new DrawerToggle(this, this, drawerLayout,
                R.string.app_name,  /* "open drawer" description */
                R.string.app_name /* "close drawer" description */);

        //Set Default ActionBar icon
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toggle is registered as the drawer listener so the home icon follows the drawer's
        // open and closed state. onPostCreate and onConfigurationChanged keep it in sync.
        drawerLayout.setDrawerListener(drawerToggle);

        // Load Drawer List
        drawerList = (ListView) findViewById(R.id.left_drawer);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent and added as a list header. Once it is added, the ListView
        // counts the header as position 0 in item-click positions.
        View headerView = inflater.inflate(R.layout.drawer_header, null);
        headerIcon = (ImageView) headerView.findViewById(R.id.header_icon2);
        drawerList.addHeaderView(headerView);

        drawerAdapter = new DrawerAdapter(this);

        // share and rate callback
        drawerAdapter.callback = this;

        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClick(this));

        signInButton = (SignInButton) findViewById(R.id.signInBtn);
        signInButton.setOnClickListener(new SignInClick(this));
        signOutText = (TextView) findViewById(R.id.signOutTxt);
        signOutText.setOnClickListener(new SignOutClick(this));
        loginWrapper = findViewById(R.id.header_login_wrapper);
        logoutWrapper = findViewById(R.id.header_logout_wrapper);
        headerUsername = (TextView)findViewById(R.id.headerUsernameTxt);
        headerVipStatus = (TextView)findViewById(R.id.headerVipStatusTxt);
        headerVipTime = (TextView)findViewById(R.id.headerVipTimeTxt);

        String clientId = getString(R.string.server_client_id);
        // Requesting an id token for the server client id is what lets handleSignInResult send
        // account.getIdToken() to the server. Email and profile are requested as well.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .requestProfile()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Paints the header before anything else, and seeds the location list from the cached copy
        // in settings so the menu flag and location label work before the server replies.
        updateHeader(settings.getUser());
        // update loction list
        updateLocations(settings.getLocations());

        // Loading
        loadingWrapper = (LinearLayout) findViewById(R.id.loading_wrapper);
        mainWrapper = (LinearLayout) findViewById(R.id.main_wrapper);
        retryWrapper = (LinearLayout) findViewById(R.id.retry_wrapper);

        // connect panel
        connectWrapper = findViewById(R.id.connectWrapper);

        // country location
        flagImage = (ImageView) findViewById(R.id.imgActionFlag);
        countryText = (TextView) findViewById(R.id.textCountry);

        // connection status
        statusText = (TextView) findViewById(R.id.textStatus);
        // smart route on/off status
        smartRouteText = (TextView) findViewById(R.id.smartRouteStatus);

        // vip status
        vipStatusText = (TextView) findViewById(R.id.vipStatusTxt);
        vipTimerText = (TextView) findViewById(R.id.vipTimerTxt);

        // connect button
        connectButton = (ConnectButton) findViewById(R.id.btnConnectCommon);

        // select location wrapper
        selectLocationWrapper = (LinearLayout) findViewById(R.id.selectLocation);
        selectLocationWrapper.setOnClickListener(new SelectLocationClick(this));

        // purchase button
        purchaseButton = (Button) findViewById(R.id.btnPurchase);
        purchaseButton.setOnClickListener(new PurchaseClick(this));

        // connection notice text
        noticeText = (TextView) findViewById(R.id.txtNotice);

        noticeWrapper = findViewById(R.id.txtNoticeWrapper);

        // smart route on/off switch
        smartRouteWrapper = findViewById(R.id.smartRouteWrapper);
        smartRouteWrapper.setOnClickListener(new SmartRouteClick(this));

        // show rate dialog up to 60 times, every 5 times app starts.
        int runCount = settings.preferences.getInt("KEY_RUN_COUNT", 0);
        // The counter grows by one on each onCreate that gets past registration. Prompts run only
        // when it is a multiple of 5 up to 60, that is on runs 5, 10, … 60, so at most 12
        // launches.
        runCount++;
        SharedPreferences.Editor editor = settings.preferences.edit();
        editor.putInt("KEY_RUN_COUNT", runCount);
        editor.commit();
        // The local rated flag records that a dialog was already shown this launch. If KEY_RATED
        // is unset, the rate dialog is shown. Otherwise, on Lollipop or later with smart route
        // off, the smart route dialog is shown. Otherwise, if KEY_SHARED is unset, the share
        // dialog is shown. So at most one of the three appears.
        if (runCount <= 60 && (runCount % 5 == 0)) {
            // show rate dialog if not rated.
            boolean rated = false;
            if (!settings.preferences.getBoolean("KEY_RATED", false)) {
                rated = true;
                showRateDialog();
            }
            // show smart route dialog if smart route off, but only available for api >= 21
            if (!rated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !settings.isSmartRouteOn()) {
                // if dialog not initialized or hidden, show it.
                if (smartRouteDialog == null || !smartRouteDialog.isShowing()) {
                    // A dialog that exists but is not showing is dismissed and dropped before a
                    // new one is built, so no stale window is kept.
                    if (smartRouteDialog != null) { // shown but hidden
                        smartRouteDialog.dismiss();
                        smartRouteDialog = null;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.smart_route)
                            .setMessage(R.string.smart_route_message);
                    builder.setPositiveButton(R.string.smart_route_set, new SmartRouteSetClick(this));
                    builder.setNegativeButton(R.string.cancel, new SmartRouteCancelClick(this));
                    smartRouteDialog = builder.show();
                }
                rated = true;
            }
            // show share dialog if not shared
            if (!rated && !settings.preferences.getBoolean("KEY_SHARED", false)) {
                showShareDialog();
            }
        }

        topAdWrapper = (ViewGroup) findViewById(R.id.top_ad_wrapper);
        adWrapper = (ViewGroup) findViewById(R.id.ad_wrapper);

        UserVo u = settings.getUser();
        // The banner is added only when KEY_TOP_AD is unset or true and the user's vipLevel is 0.
        // topAdView therefore stays null for others, which onDestroy checks.
        if (settings.preferences.getBoolean("KEY_TOP_AD", true) && u.vipLevel == 0)  {
            topAdView = new AdView(this, getResources().getString(R.string.facebook_top_1), AdSize.BANNER_HEIGHT_50);
            topAdWrapper.addView(topAdView);
            topAdView.loadAd();
        }

        // Created for every user so onDestroy can always walk adViews; a load request goes out
        // only for free users with KEY_NATIVE_AD enabled.
        nativeAds = new NativeAdManager(this, adWrapper);
        u = settings.getUser();
        if (settings.preferences.getBoolean("KEY_NATIVE_AD", true) && u.vipLevel == 0)  {
            Log.d("GeckoVPN", "native AD 1 start to load");
            // Load start time is stored on the manager before the request is made, so elapsed load
            // time can be measured from it.
            nativeAds.loadStartedAt = System.currentTimeMillis();
            AdRequest.Builder builder = new AdRequest.Builder();
            nativeAds.adLoader.loadAd(builder.build());
        }

        loadInterstitial();

        // With no saved location id, the loading panel is shown while the list is fetched. With
        // one, the main content shows at once and the fetch runs in the background.
        refreshUserState(settings.getSelectedLocationId() == null);

        updateTitle();

        showUpgradeDialog();

        // set battery save alert dialog
        String manufacturer = AppInfo.getManufacturer().toLowerCase();

        boolean needBatterySet = false;

        // Lower-cased manufacturer matched by substring against a fixed set of device makers. A
        // match picks a maker-specific dialog; any other device falls to the generic
        // battery-optimization check.
        if (manufacturer.contains("huawei") || manufacturer.contains("xiaomi") || manufacturer.contains("vivo") || manufacturer.contains("oppo")  || manufacturer.contains("samsung")) {
            needBatterySet = true;
        }

        int msgId = R.string.battery_save_msg;
        if (needBatterySet) {
            if (vendorAlertDialog != null) {
                vendorAlertDialog.dismiss();
                vendorAlertDialog = null;
            }
            // KEY_HUA_WEI_ALERT_SKIP is the "don't show again" choice, written by VendorSkipToggle
            // from the checkbox below.
            boolean skip = settings.preferences.getBoolean("KEY_HUA_WEI_ALERT_SKIP", false);


            if (!skip) {
                String packageName = null;
                String className = null;
                String lower = AppInfo.getManufacturer().toLowerCase();
                // Each maker branch picks an explicit component for its startup or
                // power-management screen and a matching message resource. For the first maker,
                // the screen class differs from Android O onward. msgId starts as the generic
                // battery message and is replaced here.
                if (lower.contains("huawei")) {
                    packageName = "com.huawei.systemmanager";
                    msgId = R.string.hua_wei_alert_msg;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android O and later
                        className = "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity";
                    } else {
                        className = "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity";
                    }
                } else if (lower.contains("xiaomi")) {
                    packageName = "com.miui.powerkeeper";
                    className = "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity";
                    msgId = R.string.xiaomi_alert_msg;
                } else if (lower.contains("vivo")) {
                    packageName = "com.iqoo.secure";
                    className = "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity";
                    msgId = R.string.vivo_alert_msg;
                } else if (lower.contains("oppo")) {
                    packageName = "com.coloros.oppoguardelf";
                    className = "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity";
                    msgId = R.string.oppo_alert_msg;
                } else if (lower.contains("samsung")) { // samsung task manager
                    packageName = "com.samsung.android.sm_cn";
                    className = "com.samsung.android.sm.ui.ram.AutoRunActivity";
                    msgId = R.string.samsung_alert_msg;
                }

                Intent batteryIntent = new Intent();
                // With a package chosen the intent targets that exact component; without one it
                // opens the system Settings screen instead.
                if(packageName != null){
                    batteryIntent.setClassName(packageName, className);
                }
                else{
                    batteryIntent.setAction(Settings.ACTION_SETTINGS);
                }

                // The checkbox sits in a padded RelativeLayout so it lines up inside the dialog.
                // Toggling it writes the skip preference, and the dialog itself cannot be
                // cancelled.
                AppCompatCheckBox checkbox = new AppCompatCheckBox(this);
                checkbox.setText(R.string.battery_alert_dont_show_again);
                checkbox.setLeft(20);
                checkbox.setOnCheckedChangeListener(new VendorSkipToggle(this));
                RelativeLayout layout = new RelativeLayout(this);
                layout.setPadding(50, 50, 0, 0);
                layout.addView(checkbox);

                // The message resource holds a format placeholder filled with the app name. The
                // positive button hands the prepared intent to VendorSettingsClick.
                vendorAlertDialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.hua_wei_alert_title)
                .setMessage(String.format(getString(msgId), getString(R.string.app_name)))
                .setView(layout)
                .setPositiveButton(R.string.hua_wei_go_set, new VendorSettingsClick(this, batteryIntent))
                .setCancelable(false).show();
            }
        } else if (needsBatteryOptimization()) {
            // Reached only on devices that did not match a listed maker and for which
            // needsBatteryOptimization returns true. The KEY_BATTERY_SAVE_SKIP preference, set
            // through BatteryCheckToggle, suppresses it.
            boolean skip = settings.preferences.getBoolean("KEY_BATTERY_SAVE_SKIP", false);
            if (!skip) {
                if (batteryDialog != null) {
                    batteryDialog.dismiss();
                    batteryDialog = null;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.battery_save_title);
                builder.setMessage(R.string.battery_save_msg);
                AppCompatCheckBox checkbox = new AppCompatCheckBox(this);
                checkbox.setText(R.string.battery_save_dont_show_again);
                checkbox.setLeft(20);
                checkbox.setOnCheckedChangeListener(new BatteryCheckToggle(this));
                RelativeLayout layout = new RelativeLayout(this);
                layout.setPadding(50, 50, 0, 0);
                layout.addView(checkbox);
                builder.setView(layout);
                builder.setPositiveButton(R.string.battery_save_go, new BatterySettingsClick(this));
                builder.setCancelable(false);
                batteryDialog = builder.show();
            }
        }

        // The service is started with INIT_SHOW_NOTIFY and then bound, both through the
        // application context. onDestroy must unbind through that same context, which it does.
        Context ctx = getApplicationContext();
        Intent vpnIntent = new Intent(ctx, VpnStateService.class);
        vpnIntent.putExtra(VpnStateService.INIT_SHOW_NOTIFY, true);
        ctx.startService(vpnIntent);
        ctx.bindService(new Intent(ctx, VpnStateService.class), vpnConnection, BIND_AUTO_CREATE);

        createdAt = Calendar.getInstance().getTimeInMillis();
        // The check task runs 150 ms after creation, measured against createdAt. showSplash and
        // finishChecking remove it if it is still pending.
        uiHandler.postDelayed(checkTask, 150);
        stateMonitor = new StateMonitor(this, stateCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Looks up the nation of the selected location for the flag icon. The loop has no break,
        // so the last matching id wins. With no selection or no match, an empty nation string is
        // passed to FlagUtil.
        MenuItem flagItem = menu.findItem(R.id.menu_flag);
        if (flagItem != null) {
            String nation = "";
            String savedLocation = getSelectedLocation();
            if (savedLocation != null) {
                for (LocationItem l : locations) {
                    if (l.id.equals(savedLocation)) {
                        nation = l.nation;
                    }
                }
            }
            flagItem.setIcon(FlagUtil.getMenuFlagIcon(nation));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Releases ad views and dismisses every dialog still held before the window goes away. The
        // service listener is unregistered and the service unbound only when vpnService was set.
        if (topAdView != null)
            topAdView.destroy();
        if (nativeAds != null) {
            for (UnifiedNativeAdView view : nativeAds.adViews) {
                view.destroy();
            }
            nativeAds.adViews.clear();
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }
        if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog = null;
        }
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }
        if (smartRouteDialog != null) {
            smartRouteDialog.dismiss();
            smartRouteDialog = null;
        }
        if (vendorAlertDialog != null) {
            vendorAlertDialog.dismiss();
            vendorAlertDialog = null;
        }
        if (batteryDialog != null) {
            batteryDialog.dismiss();
            batteryDialog = null;
        }
        hideLoading();
        super.onDestroy();
        if (vpnService != null) {
            vpnService.unregisterListener(vpnStateListener);
            getApplicationContext().unbindService(vpnConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // The location picker opens only while the service reports DISABLED; in any other state a
        // toast asks the user to disconnect first. With vpnService null the tap is ignored.
        if (item.getItemId() == R.id.menu_flag && vpnService != null) {
            if (vpnService.getState() == VpnStateService.State.DISABLED) {
                Intent intent = new Intent(this, LocationActivity.class);
                startActivityForResult(intent, MainActivity.REQUEST_SELECT_LOCATIONS);
            }
            else {
                Toast.makeText(this, R.string.disconnect_first, Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any queued refresh while the screen is not in the foreground; onResume restarts it
        // through updateVipStatus.
        stopRefresh();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored user on every resume, so VIP changes made in other screens update
        // labels, session limits and the refresh timer.
        UserVo user = settings.getUser();
        updateVipStatus(user);
    }

    @Override
    public void onStart() {
        super.onStart();
        // firstStart is true only for the onStart that follows onCreate, which already shows its
        // own splash. Later starts, on returning from other screens, rerun showSplash. The service
        // listener is re-registered and the state repainted only if the service is already bound.
        if(!firstStart) {
            showSplash();
        }
        if(vpnService != null) {
            vpnService.registerListener(vpnStateListener);
            updateVpnState();
        }
        updateLocationDisplay();
        firstStart = false;
    }

    // if true, activity started for the first time.
    // if false, activity will start for back from other activities
    private boolean firstStart = false;

    /**
     * Passed to StateMonitor, created at the end of onCreate.
     */
    private StateListener stateCallback = new StateListenerImpl(this);

    private String selectedLocation;
    /**
     * Each list call is synchronized on the wrapper.
     */
    List<LocationItem> locations = Collections.synchronizedList(new ArrayList<>());
    /*
     * Google sign-in
     */
    private static final int REQUEST_LOGIN = 111;
    private static final int REQUEST_INIT = 112;
    GoogleSignInClient googleSignInClient;
    private SignInButton signInButton;
    private TextView signOutText;
    private View loginWrapper;
    private View logoutWrapper;
    private TextView headerUsername;
    private TextView headerVipStatus;
    private TextView headerVipTime;

    /**
     * The loading dialog from startGoogleSignIn is hidden first. getResult throws ApiException
     * when sign-in failed, which leads to a toast and a header repaint. On success with a stored
     * user, the device credentials and the Google id token are posted to the sign-in endpoint, and
     * SignInResponse receives isInit.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask, boolean isInit) {
        try {
            hideLoading();
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                UserVo user = settings.getUser();
                if (user != null) {
                    showLoading();
                    ApiRequest request = new ApiRequest();
                    request.baseUrl = settings.getServerUrl();
                    request.path = "/api/googleSignIn.json";
                    request.addParam("username", user.username);
                    request.addParam("password", user.password);
                    request.addParam("idToken", account.getIdToken());
                    request.addParam("platform", "a");
                    request.addParam("channel", DeviceUtil.getChannel(this));
                    request.addParam("alias", DeviceUtil.getAlias(this));
                    request.addParam("appVersionCode", String.valueOf(AppInfo.getVersionCode(this)));
                    ApiClient.send(request, new SignInResponse(this, isInit));
                }
                // The photo URL is stored whether or not a server request was sent, so
                // updateHeader can show the avatar.
                if (account.getPhotoUrl() != null) {
                    settings.setPhotoUrl(account.getPhotoUrl().toString());
                }
            } else {
                updateHeader(settings.getUser());
            }
        } catch (ApiException e) {
            Log.d("GeckoVPN", "signInResult:failed code=" + e.getStatusCode());
            Toast.makeText(this, R.string.google_sign_in_fail, Toast.LENGTH_LONG).show();
            updateHeader(settings.getUser());
        }
    }

    // post to UI handler
    private void postStatus(String status) {
        // Wraps the status in StatusMessageTask and queues it on the UI handler rather than
        // running it inline.
        uiHandler.post(new StatusMessageTask(this, status));
    }

    /**
     * Rebuilds the list in the incoming order. An entry already held (found through indexOf, so by
     * LocationItem equality) keeps its object and gets the new id, nation, name, server and status
     * copied in; new entries are added as given. The result replaces the contents of the
     * synchronized list.
     */
    void updateLocations(List<LocationItem> locations) {
        List<LocationItem> newList = new ArrayList<>();
        Iterator<LocationItem> iter = locations.iterator();
        while (iter.hasNext()) {
            LocationItem l = iter.next();
            LocationItem location = null;
            int index = this.locations.indexOf(l);
            if (index != -1) {
                location = this.locations.get(index);
            }
            if (location != null) {
                location.id = l.id;
                location.nation = l.nation;
                location.name = l.name;
                location.server = l.server;
                location.status = l.status;
                newList.add(location);
            } else {
                newList.add(l);
            }
        }
        this.locations.clear();
        this.locations.addAll(newList);
        // An empty result is not written, so the cached KEY_LOCATION_LIST keeps the last non-empty
        // list.
        if (this.locations.size() > 0) {
            SharedPreferences.Editor editor = settings.preferences.edit();
            editor.putString("KEY_LOCATION_LIST", LocationItem.serialize(this.locations));
            editor.commit();
        }
    }

    /*
     * session limits by VIP level
     */
    private void applySessionLimits(UserVo user) {
        // Free users (vipLevel 0) take both limits from settings. Any other level gets fixed
        // values, 1500 seconds and 10 minutes.
        sessionLimitSeconds = user.vipLevel == 0 ? settings.getSessionLimitSeconds() : 1500;
        sessionLimitMinutes = user.vipLevel == 0 ? settings.getSessionLimitMinutes() : 10;
    }

    /*
     * apply vip status and get location list from server.
     */
    void refreshUserState(boolean fetchLocations) {
        // Does nothing without a stored user. Otherwise it paints VIP status, picks the loading or
        // main panel, then asks the server for locations with the same flag.
        UserVo user = AppSettings.getInstance(this).getUser();
        if (user != null) {
            updateVipStatus(user);
            if (fetchLocations) {
                showLoadingContent();
            } else {
                showMainContent();
            }
            fetchLocations(fetchLocations);
        }
    }

    void updateHeader(UserVo user) {
        // Signed-out or missing users see the sign-in button. Signed-in users see name, avatar and
        // status: vipLevel 0 is free with no expiry line, 2 is trial, and any other value is full
        // VIP. Both VIP branches show the expiry text.
        if (user == null || !user.isGoogleSignedIn()) {
            loginWrapper.setVisibility(View.VISIBLE);
            logoutWrapper.setVisibility(View.GONE);
        }
        else {
            loginWrapper.setVisibility(View.GONE);
            logoutWrapper.setVisibility(View.VISIBLE);

            String photoUrl = settings.getPhotoUrl();
            if (StringUtil.isNotEmpty(photoUrl)) {
                if (headerIcon != null)
                    Glide.with(this).load(photoUrl).into(headerIcon);
            }

            if (user.vipLevel == 0) { // free /no data left
                headerUsername.setText(user.displayName);
                headerVipStatus.setText(R.string.vip_status_free);
                headerVipTime.setVisibility(View.GONE);
            } else if (user.vipLevel == 2) { // vip trial
                headerUsername.setText(user.displayName);
                headerVipStatus.setText(R.string.vip_status_vip_trial);
                headerVipTime.setVisibility(View.VISIBLE);
                headerVipTime.setText(user.getVipExpireText());
            } else { // vip
                headerUsername.setText(user.displayName);
                headerVipStatus.setText(R.string.vip_status_vip);
                headerVipTime.setVisibility(View.VISIBLE);
                headerVipTime.setText(user.getVipExpireText());
            }
        }
    }

    /*
     * get location list from server.
     */
    void fetchLocations(boolean initial) {
        // Sends both device credentials and sign-in credentials with login type and app details.
        // LocationResponse handles the reply, and initial tells it whether the loading panel is
        // up.
        UserVo user = settings.getUser();
        if (user == null) {
            return;
        }
        ApiRequest request = new ApiRequest();
        request.baseUrl = settings.getServerUrl();
        request.path = "/api/location.json";
        request.addParam("username", user.username);
        request.addParam("password", user.password);
        request.addParam("signInUsername", user.signInUsername);
        request.addParam("signInPassword", user.signInPassword);
        request.addParam("loginType", "" + user.loginType);
        request.addParam("platform", "a");
        request.addParam("channel", DeviceUtil.getChannel(this));
        request.addParam("alias", DeviceUtil.getAlias(this));
        request.addParam("appVersionCode", String.valueOf(AppInfo.getVersionCode(this)));
        ApiClient.send(request, new LocationResponse(this, initial));
    }

    void updateVipStatus(UserVo user) {
        // Session limits and the drawer header are refreshed before the main labels, so both views
        // agree.
        applySessionLimits(user);
        // update header VIP status
        updateHeader(user);

        // Free users get the free labels and no refresh. Trial (2) and full VIP get their own
        // labels, and the refresh restarts with the current time left.
        if (user.vipLevel == 0) {
            vipStatusText.setText(R.string.vip_status_free);
            vipTimerText.setText(R.string.vip_timer_free);
            stopRefresh();
        } else {
            if(user.vipLevel == 2) {
                vipStatusText.setText(R.string.vip_status_vip_trial);
            }
            else {
                vipStatusText.setText(R.string.vip_status_vip);
            }
            this.startRefresh(user.getVipTimeLeft());
        }
    }

    /*
     * call back when PURCHASE done
     */
    private static final int REQUEST_PURCHASE = 105;

    private static final int REQUEST_VIP_JUST_GOT = 106;

    /**
     * Package-private so the location flow can use the same code that onActivityResult checks.
     */
    static final int REQUEST_SELECT_LOCATIONS = 109;

    private static final int REQUEST_VIP_STEWARD = 107;

    private ProgressDialog loadingDialog;

    /**
     * A visible dialog is dismissed before a new one is created, so repeated calls never stack
     * windows. The new dialog is indeterminate and not cancelable, so it stays until hideLoading
     * runs.
     */
    void showLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.loading), true, false);
    }

    void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    // loading layout
    LinearLayout loadingWrapper;
    LinearLayout mainWrapper;
    LinearLayout retryWrapper;

    /**
     * The three panel methods each leave exactly one of loading, retry and main visible.
     */
    void showMainContent() {
        loadingWrapper.setVisibility(View.GONE);
        retryWrapper.setVisibility(View.GONE);
        mainWrapper.setVisibility(View.VISIBLE);
    }

    private void showLoadingContent() {
        loadingWrapper.setVisibility(View.VISIBLE);
        retryWrapper.setVisibility(View.GONE);
        mainWrapper.setVisibility(View.GONE);
    }

    void showRetryContent() {
        loadingWrapper.setVisibility(View.GONE);
        retryWrapper.setVisibility(View.VISIBLE);
        mainWrapper.setVisibility(View.GONE);
    }

    // notice off wrapper and text
    TextView noticeText;
    View noticeWrapper;

    // select location
    private LinearLayout selectLocationWrapper;

    // event callbacks
    @Override
    public void onShareRequested() {
        showShareDialog();
    }

    @Override
    public void onRateRequested() {
        showRateDialog();
    }

    /**
     * Runs when the activity comes back to the foreground. It shows the checking panel instead of
     * the connect panel, cancels any leftover checkTask, and after 50 ms runs ShowCheckingTask and
     * splashTask. splashStartedAt is recorded for splashTask.
     */
    void showSplash() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        splashWrapper.setVisibility(View.GONE);
        drawerLayout.setVisibility(View.VISIBLE);
        uiHandler.removeCallbacks(checkTask);
        checkingWrapper.setVisibility(View.VISIBLE);
        connectWrapper.setVisibility(View.GONE);
        uiHandler.postDelayed(new ShowCheckingTask(this), 50);
        Calendar calendar = Calendar.getInstance();
        splashStartedAt = calendar.getTimeInMillis();
        uiHandler.postDelayed(splashTask, 50);
    }

    // free users see the continue panel once before the connect panel
    void finishChecking() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        splashWrapper.setVisibility(View.GONE);
        drawerLayout.setVisibility(View.VISIBLE);
        uiHandler.removeCallbacks(checkTask);
        uiHandler.removeCallbacks(splashTask);
        // Any vipLevel other than 1, so free and trial users alike, sees the continue panel once
        // per activity instance. freeNoticeShown is reset only in onCreate, and its button leads
        // on through OnContinueClick. Everyone else goes straight to the connect panel.
        if (settings.getUser().vipLevel != 1 && !freeNoticeShown) {
            checkingWrapper.setVisibility(View.GONE);
            checkingContinueWrapper.setVisibility(View.VISIBLE);
            connectWrapper.setVisibility(View.GONE);
            freeNoticeShown = true;
            checkingContinueButton.setOnClickListener(new OnContinueClick(this));
            return;
        }
        showConnectPanel();
    }

    void showConnectPanel() {
        // Hides the top banner area along with the checking panels once the connect panel is
        // shown.
        topAdWrapper.setVisibility(View.GONE);
        checkingWrapper.setVisibility(View.GONE);
        checkingContinueWrapper.setVisibility(View.GONE);
        connectWrapper.setVisibility(View.VISIBLE);
    }

    // interstitial ads.
    InterstitialAds interstitialAds;
    /**
     * A loading or loaded object is kept so repeated calls do not waste a request. Otherwise a
     * fresh object replaces the old one, but it loads only when interstitials are enabled and the
     * user is free, so for VIP users loaded stays false.
     */
    void loadInterstitial() {
        // if AD is loading or loaded, just return.
        if (interstitialAds != null  && (interstitialAds.loading || interstitialAds.loaded)) {
            return;
        }
        UserVo user = settings.getUser();
        // new AD object to show
        interstitialAds = new InterstitialAds(this);

        if (settings.isInterstitialEnabled() && user.vipLevel == 0) {
            interstitialAds.load();
        }
    }

    void showInterstitial() {
        if (interstitialAds != null) {
            // Shows firstAd if ready, else secondAd, and returns when neither is. The finally
            // block runs even on that early return, clearing loading and loaded so the next
            // loadInterstitial call builds a new object.
            if (interstitialAds.loaded && settings.getUser().vipLevel == 0) {
                InterstitialAds ads = interstitialAds;
                try {
                    InterstitialAd ad;
                    if (ads.firstAd.isLoaded()) {
                        Log.d("GeckoVPN", "full AD 1 to show");
                        ad = ads.firstAd;
                    } else {
                        if (!ads.secondAd.isLoaded()) {
                            return;
                        }
                        Log.d("GeckoVPN", "full AD 2 to show");
                        ad = ads.secondAd;
                    }
                    ad.show();
                } finally {
                    // reset so that a new AD gets loaded next time
                    ads.loading = false;
                    ads.loaded = false;
                }
            }
        }
    }

    /**
     * Returns false only on Android M or later when the app is already exempt from battery
     * optimization. Older versions and any exception leave the result true.
     */
    private boolean needsBatteryOptimization()
    {
        boolean result = true;
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ((PowerManager) this.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(this.getPackageName()))
            {
                result = false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /*
     * show correct status message & UI
     */
    // for latest status display.
    void updateVpnState() {
        // updte smart route display
        if (settings.isSmartRouteOn()) {
            smartRouteText.setText(R.string.smart_route_on);
            smartRouteText.setTextColor(getResources().getColor(R.color.main_smart_proxy_on));
        } else {
            smartRouteText.setText(R.string.smart_route_off);
            smartRouteText.setTextColor(getResources().getColor(R.color.main_smart_proxy_off));
        }

        // vpnService is used here without a null check, so callers must ensure the service is
        // bound. The smart-route label is painted first, then the button and status for the
        // current state.
        VpnStateService.State state = vpnService.getState();
        VpnStateService.ErrorState errorState = vpnService.getErrorState();
        switch (state) {
            case DISABLED:
                showIdleState();
                break;
            case CONNECTING:
                showConnectingState();
                break;
            case CONNECTED:
                vpnService.isUsingSmartRoute();
                showConnectedState();
                break;
            case DISCONNECTING:
                showDisconnectingState();
                break;
        }
        // The error view is applied after the state view and overrides it. A VIP_EXPIRED error is
        // cleared in the service so it is not reported again. A generic error whose stored last
        // error mentions the TUN device gets an extra toast.
        if (errorState != VpnStateService.ErrorState.NO_ERROR) {
            showError();
            if (errorState == VpnStateService.ErrorState.VIP_EXPIRED) {
                if (vpnService != null) {
                    vpnService.clearVipExpiredState();
                }
            } else if (errorState == VpnStateService.ErrorState.GENERIC_ERROR) {
                String err = DeviceUtil.getLastError(this);
                if (err != null && err.contains("failed to build TUN device")) {
                    Toast.makeText(this, R.string.tun_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void startButtonAnimation() {
        // The flag stops repeated startAnimation calls from restarting the spinner on every state
        // update; stopButtonAnimation resets it.
        if (!animating) {
            animating = true;
            connectButton.startAnimation(connectAnimation);
        }
    }

    private void stopButtonAnimation() {
        animating = false;
        connectButton.clearAnimation();
    }

    private void showIdleState() {
        statusText.setText(R.string.vpn_idle);
        statusText.setTextColor(statusColorOff);
        connectButton.setIdle();
        stopButtonAnimation();
        connectButton.setOnClickListener(new IdleClick(this));
    }

    void showConnectingState() {
        statusText.setText(R.string.vpn_connecting);
        statusText.setTextColor(statusColorOff);
        connectButton.setConnecting();
        startButtonAnimation();
        // Taps are ignored while connecting or disconnecting because the button has no listener
        // until the next stable state.
        connectButton.setOnClickListener(null);
    }

    private void showConnectedState() {
        statusText.setText(R.string.vpn_connected);
        statusText.setTextColor(statusColorOn);
        connectButton.setConnected();
        stopButtonAnimation();
        connectButton.setOnClickListener(new ConnectedClick(this));
    }

    private void showDisconnectingState() {
        statusText.setText(R.string.vpn_disconnecting);
        statusText.setTextColor(statusColorOff);
        connectButton.setDisconnecting();
        startButtonAnimation();
        connectButton.setOnClickListener(null);
    }

    boolean freeNoticeShown = false;
    int sessionLimitSeconds = 0;
    int sessionLimitMinutes = 0;

    /**
     * Runs only when some location can be selected, then matches the saved location name, not the
     * id, against the list. If no item has that name, the label and flag keep whatever they
     * showed.
     */
    void updateLocationDisplay() {
        String checkStr = getSelectedLocation();
        if(checkStr != null) {
            String l = settings.getSelectedLocationName();
            for(LocationItem item : locations) {
                if (item.name.equals(l)) {
                    countryText.setText(item.name);
                    flagImage.setImageDrawable(FlagUtil.getFlagDrawable(item.nation));
                    break;
                }
            }
        }
    }

    /**
     * Uses getSelectedLocation, which falls back to the first listed location. VpnService.prepare
     * returns an intent when permission is still needed. That screen is launched, and on RESULT_OK
     * onActivityResult calls this again, when prepare returns null and the flow goes on. An
     * exception from prepare means VPN is unsupported, shown as a toast.
     */
    void startVpn() {
        Intent intent;
        selectedLocation = getSelectedLocation();
        if(selectedLocation != null) {
            try {
                intent = VpnService.prepare(this);
                if (intent != null) {
                    startActivityForResult(intent, REQUEST_VPN_PREPARE);
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_vpn_support, Toast.LENGTH_LONG).show();
                return;
            }
            // Reads interstitialAds directly, which is safe because onCreate always calls
            // loadInterstitial and so creates the object.
            if (interstitialAds.loaded) {
                showInterstitial();
            }
            connectSelected();
        }
        else {
            Toast.makeText(this, R.string.select_location_first, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the connecting state at once, then queues the selected location id for
     * StatusMessageTask on the UI handler.
     */
    private void connectSelected() {
        showConnectingState();
        postStatus(selectedLocation);
    }

    // return location
    private String getSelectedLocation() {
        // Checks the saved id by probing the list with an item that carries only that id, so the
        // match goes through LocationItem equality. An unknown id falls back to the first
        // location; an empty list gives null, which callers treat as nothing to connect.
        String l = settings.getSelectedLocationId();
        LocationItem checkItem = new LocationItem();
        checkItem.id = l;
        if(locations.contains(checkItem)) {
            return l;
        }
        if(locations.size() > 0) {
            l = locations.get(0).id;
            return l;
        }
        return null;
    }

    /**
     * Starts CharonVpnService with KEY_FAKE_MODE set.
     */
    void startFakeMode() {
        Intent intent = new Intent(this, CharonVpnService.class);
        intent.putExtra("KEY_FAKE_MODE", true);
        startService(intent);
    }

    void requestConnect() {
        // When KEY_FAKE_MODE is stored, the service is started with KEY_START_ONLY, the connecting
        // state is shown, and FakeModeTask runs 2.5 seconds later; the real VPN path is skipped.
        // Otherwise it connects only if a user is stored.
        if (settings.preferences.getBoolean("KEY_FAKE_MODE", false)) {
            Intent intent = new Intent(this, CharonVpnService.class);
            intent.putExtra("KEY_START_ONLY", true);
            startService(intent);
            showConnectingState();
            uiHandler.postDelayed(new FakeModeTask(this), 2500);
            return;
        }
        if (settings.getUser() != null) {
            startVpn();
        }
    }

    void requestDisconnect() {
        // Any loaded interstitial is shown before the disconnect request.
        if (interstitialAds.loaded) {
            showInterstitial();
        }
        if (vpnService != null) {
            vpnService.disconnect();
        }
    }

    /**
     * Tries the store app's market scheme first, then the store web page if no activity handles
     * that; if neither opens, it shows a toast.
     */
    void openMarket() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
            }
        }
    }

    void startSettingsActivity(Intent intent) {
        // NEW_TASK is added before launch, and any exception, such as a missing maker screen,
        // becomes the battery-settings error toast.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.battery_save_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the purchase token, product id and order id together with both sets of credentials;
     * PaymentResponse gets the purchase back. A stored user is required, since its fields are read
     * without a check.
     */
    void applyGooglePayment(Purchase purchase) {
        UserVo user = settings.getUser();
        ApiRequest request = new ApiRequest();
        request.baseUrl = settings.getServerUrl();
        request.path = "/api/payment/applyGooglePayment.json";
        request.addParam("username", user.username);
        request.addParam("password", user.password);
        request.addParam("signInUsername", user.signInUsername);
        request.addParam("signInPassword", user.signInPassword);
        request.addParam("token", purchase.getPurchaseToken());
        request.addParam("productId", purchase.getSku());
        request.addParam("orderId", purchase.getOrderId());
        ApiClient.send(request, new PaymentResponse(this, purchase));
    }

    /**
     * The failure toast reuses the can-not-launch-market string for any URL.
     */
    void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.can_not_launch_market, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The loading dialog stays up until handleSignInResult hides it. isInit picks REQUEST_INIT or
     * REQUEST_LOGIN, so onActivityResult can restore the flag.
     */
    void startGoogleSignIn(boolean isInit) {
        showLoading();
        startActivityForResult(googleSignInClient.getSignInIntent(), isInit ? REQUEST_INIT : REQUEST_LOGIN);
    }

    void signOut() {
        // The completion listener is scoped to this activity, so the Tasks API drops it when the
        // activity stops.
        googleSignInClient.signOut().addOnCompleteListener(this, new SignOutCompleteListener(this));
    }

    private static final int REQUEST_SMART_RETURN = 108;
    /**
     * Kept so onCreate can tell a shown smart-route dialog from a hidden one, and so onDestroy can
     * dismiss it.
     */
    private AlertDialog smartRouteDialog = null;

    /**
     * Both kept so onCreate can replace them and onDestroy can dismiss them.
     */
    AlertDialog vendorAlertDialog = null;
    AlertDialog batteryDialog = null;

    StateMonitor stateMonitor;

}
