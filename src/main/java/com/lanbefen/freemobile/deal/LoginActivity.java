/*
 * Signs the user in with a Google account. Each time the activity starts it opens the account
 * picker, and the chosen account becomes the single entry of a spinner. On a sign-in click the
 * email is saved to the "Login" preferences and a request map is built, which submitLogin
 * completes with session fields and posts through ApiClient. A successful response either shows a
 * verification dialog or opens MainFragmentActivity and finishes this screen. Any other outcome
 * resets the button to its sign-in text. A "campId" extra in the launching intent is stored in the
 * static campId and sets MainFragmentActivity.useDefaultFragment.
 */
package com.lanbefen.freemobile.deal;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.processbutton.iml.ActionProcessButton;
import com.google.android.gms.common.AccountPicker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.utils.AdConfigStore;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.ReferrerReceiver;
import com.lanbefen.freemobile.deal.utils.ResponseParser;
import com.lanbefen.freemobile.deal.utils.TextViewUtils;
import com.lanbefen.freemobile.deal.utils.UserSession;

import java.util.LinkedHashMap;
import java.util.Map;

import ly.count.android.sdk.Countly;

/*
 * Login screen: the user picks a Google account and signs in with it.
 */
public class LoginActivity extends ActionBarActivity {
    /**
     * Assigned in onStart, not onCreate, so it stays null until the activity has started;
     * signInListener reads its selected item.
     */
    private Spinner emailSpinner;
    private ActionProcessButton signInButton;

    /**
     * "Login" preferences; the chosen email is written here on every sign-in click that has a
     * non-empty account.
     */
    private SharedPreferences loginPrefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Rebuilt in onStart, onResume and submitLogin so each use reads the values stored at that
     * moment.
     */
    private UserSession appSettings;

    /**
     * Static, so it outlives this activity instance; it is set only when the launching intent
     * carries a "campId" extra.
     */
    public static String campId;

    // Sends the login request and opens the main screen on success.
    private void submitLogin(Map<String, String> login) {
        // Progress 50 puts the button into its in-progress state; every path through the response
        // callback later sets it to 100.
        signInButton.setProgress(50);
        // Wipes the "MojoData" preferences with a synchronous commit, so the UserSession created
        // next does not see values from a previous login.
        getSharedPreferences("MojoData", MODE_PRIVATE).edit().clear().commit();
        appSettings = new UserSession(this);

        // Mutates the caller's map, so the request carries these two extra keys on top of email,
        // parseid and imeiNo.
        login.put("additional_country", appSettings.getAdditionalCountry());
        login.put("referralUser", ReferrerReceiver.getReferrer(this));

        // Both the login URL and the signup URL, built on the same base URL, are handed to
        // ApiClient; the callback below handles whatever single response string comes back.
        ApiClient.getInstance(this).post(appSettings.getBaseUrl() + appSettings.getLoginPath(), appSettings.getBaseUrl() + appSettings.getSignupPath(), login, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    if (signInButton != null) {
                        // Undoes the setEnabled(false) from signInListener, so the user can retry
                        // after any response.
                        signInButton.setEnabled(true);
                    }
                    ResponseParser parser = new ResponseParser();
                    if (response != null) {
                        // handleResponse decides success. The branches below then read
                        // needsVerification and getErrorMessage from appSettings after the parser
                        // has run.
                        boolean status = parser.handleResponse(response, LoginActivity.this);

                        if (status) {
                            // The referrer is cleared only after a successful login, so a failed
                            // attempt sends it again on the next try.
                            ReferrerReceiver.clearReferrer(LoginActivity.this);
                            if (appSettings.needsVerification()) {
                                // Inform user to verify the mobile.
                                DialogUtils.showVerifyDialog(LoginActivity.this, null, getString(R.string.mobile_verificaton_signup_msg));
                            } else {
                                // Opening the main screen and finishing this one means the back
                                // button does not return to login.
                                Intent mainActivity = new Intent(LoginActivity.this, MainFragmentActivity.class);
                                startActivity(mainActivity);
                                LoginActivity.this.finish();
                            }
                            signInButton.setProgress(100);
                        } else {
                            // Show error message to the user.
                            DialogUtils.showMessageDialog(LoginActivity.this, appSettings.getErrorMessage(), true);
                            signInButton.setProgress(100);
                            signInButton.setText(getString(R.string.signin));
                        }
                    } else {
                        // Show internet error message.
                        try {
                            DialogUtils.showNoInternetDialog(LoginActivity.this);
                            signInButton.setProgress(100);
                            signInButton.setText(getString(R.string.signin));
                        } catch (Exception e) {
                            // Avoid app's crash
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    // Just show Sign in button with it's normal state and avoid app's crash
                    e.printStackTrace();
                    // Catches anything thrown while handling the response and returns the button
                    // to its idle label.
                    signInButton.setProgress(100);
                    signInButton.setText(getString(R.string.signin));
                }
            }
        });
    }

    /**
     * Returns true if a Wi-Fi or mobile network is connected.
     */
    private boolean isNetworkAvailable() {
        // Scans every NetworkInfo and compares type names case-insensitively. "WIFI" counts as
        // Wi-Fi, and both "MOBILE" and "Cellular" count as mobile. Any other type, for example a
        // connected ethernet link, leaves both flags false and the method returns false.
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
            if (ni.getTypeName().equalsIgnoreCase("Cellular"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    public void requestAccountPicker() {
        // Limits the picker to "com.google" accounts and always shows it, even when there is only
        // one account. Request code 1000 is the one onActivityResult checks.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]
                {"com.google"}, true, null, null, null, null);
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                // Replaces the spinner's adapter with a one-item list, so only the latest picked
                // account is ever offered.
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                String[] emails = new String[]{accountName};
                AccountAdapter adapter = new AccountAdapter(this, emails);
                emailSpinner.setAdapter(adapter);
            } else if (resultCode == RESULT_CANCELED) {
                // Cancelling reopens the picker at once, so the screen keeps asking until an
                // account is chosen. Result codes other than OK and CANCELED are ignored.
                Toast.makeText(this, "Please choose your Account", Toast.LENGTH_LONG).show();
                requestAccountPicker();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        // getExtras returns null when the intent has no extras, which is why both checks are
        // needed.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (extra.containsKey("campId")) {
                MainFragmentActivity.useDefaultFragment = true;
                campId = extra.getString("campId");
            }
        }

        // The click listener is attached later, in onStart, after emailSpinner and loginPrefs
        // exist.
        signInButton = (ActionProcessButton) findViewById(R.id.btSignin);
        TextViewUtils.applyButtonFont(signInButton, this);

        // The event is recorded only if Countly was initialized elsewhere; otherwise it is skipped
        // silently.
        if (Countly.sharedInstance().isInitialized()) {
            Countly.sharedInstance().recordEvent(getString(R.string.app_name) + "-Login-" + getString(R.string.mojo_clone_number), 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears MainFragmentActivity's static paused flag whenever this screen comes to the
        // front.
        if (MainFragmentActivity.paused == true)
            MainFragmentActivity.paused = false;

        appSettings = new UserSession(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Countly.sharedInstance().isInitialized()) {
            // Paired with Countly's onStop in onStop, under the same initialized check.
            Countly.sharedInstance().onStart(this);
        }

        // Created for its side effects only.
        new AdConfigStore(this);

        appSettings = new UserSession(this);


        loginPrefs = getSharedPreferences("Login", MODE_PRIVATE);
        emailSpinner = (Spinner) findViewById(R.id.SpEmail);

        // The picker is launched on every start, before the network check. A missing connection
        // only shows a dialog; it does not block signing in.
        requestAccountPicker();
        if (!isNetworkAvailable()) {
            // Show internet error message.
            try {
                DialogUtils.showNoInternetDialog(this);
            } catch (Exception e) {
                // Avoid app's crash
                e.printStackTrace();
            }
        }
        signInButton.setOnClickListener(signInListener);
    }

    View.OnClickListener signInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button is disabled first. Each branch that does not post re-enables it, and
            // otherwise the response callback does.
            signInButton.setEnabled(false);
            if (emailSpinner.getSelectedItem() != null) {
                // A selected item whose text is empty re-enables the button without any message,
                // unlike the no-selection case below.
                if (!emailSpinner.getSelectedItem().toString().equals("")) {
                    loginPrefs = getSharedPreferences("Login", MODE_PRIVATE);
                    prefsEditor = loginPrefs.edit();
                    prefsEditor.putString("email", emailSpinner.getSelectedItem().toString());
                    prefsEditor.commit();

                    Map<String, String> login = new LinkedHashMap<String, String>();
                    login.put("email", emailSpinner.getSelectedItem().toString());
                    String token = FirebaseInstanceId.a().d();
                    // Concatenating with "" sends the text "null" when the token is null.
                    login.put("parseid", token + "");
                    login.put("imeiNo", 12345 + "");

                    submitLogin(login);
                }
                else {
                    signInButton.setEnabled(true);
                }
            } else {
                signInButton.setEnabled(true);
                Toast.makeText(LoginActivity.this, getString(R.string.noaccount_msg), Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * Serves a fixed string array to the spinner. getView draws the closed spinner in centered
     * white text, while getDropDownView keeps the default text colour. Both inflate a new row on
     * each call instead of reusing convertView.
     */
    private class AccountAdapter extends BaseAdapter {
        String[] accounts;

        public AccountAdapter(Context context, String[] accounts) {
            this.accounts = accounts;
        }

        public String getAccount(int position) {
            return accounts[position];
        }

        @Override
        public int getCount() {
            return accounts.length;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null);

            String item = getAccount(position);

            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setPadding(7, 7, 7, 7);
            text.setText(item);
            return view;
        }

        @Override
        public Object getItem(int position) {
            return getAccount(position);
        }

        @Override
        public long getItemId(int arg0) {
            // Every item reports id 0, so ids cannot tell accounts apart; position is the only
            // key.
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null);

            String item = getAccount(position);

            TextView text = (TextView) view.findViewById(android.R.id.text1);
            text.setPadding(7, 7, 7, 7);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER_HORIZONTAL);

            text.setText(item);

            return view;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Countly.sharedInstance().isInitialized()) {
            // Ends the Countly session begun in onStart.
            Countly.sharedInstance().onStop();
        }
    }
}
