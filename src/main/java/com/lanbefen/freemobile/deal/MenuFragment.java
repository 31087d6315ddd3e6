/*
 * Implements the navigation drawer menu. Five rows either swap fragments in MainFragmentActivity
 * or show payout dialogs, the user header opens settings, a logout icon shows the logout dialog,
 * and a coupon field posts a code to the server. The hosting activity calls setupDrawer to bind
 * this fragment to its DrawerLayout. After that, each drawer opening refreshes the profile
 * picture, email and name from the UserSession created in onCreateView. Row highlighting is
 * exclusive: a click clears every row and then selects the clicked one. cleanup hides the
 * activity's progress dialog that submitCoupon may have left showing.
 */
package com.lanbefen.freemobile.deal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.KeyboardUtils;
import com.lanbefen.freemobile.deal.utils.TextViewUtils;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class MenuFragment extends CleanupFragment implements View.OnClickListener {

    /**
     * Menu rows whose selected state marks the current section; they are assigned in
     * onViewCreated.
     */
    private TextView taskRow;
    private TextView payoutRow;
    private TextView historyRow;
    private TextView supportRow;
    private TextView aboutRow;
    private EditText couponField;

    /**
     * Created in setupDrawer; it stays null until that call.
     */
    private ActionBarDrawerToggle drawerToggle;
    private View drawerContent;
    private DrawerLayout drawerLayout;

    /**
     * Created in onCreateView; the drawer-opened listener and submitCoupon both read it.
     */
    UserSession settings;

    private ImageView profileImage;
    private TextView emailView;
    private TextView nameView;

    /**
     * Built in onViewCreated and reused for every profile image load.
     */
    private DisplayImageOptions imageOptions;

    View.OnClickListener userDetailsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainFragmentActivity) getActivity()).showFragment(new SettingFragment(), true);
            // No menu row matches the settings screen, so every highlight is cleared.
            clearRowSelection();
        }
    };

    View.OnClickListener logoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtils.showLogoutDialog(getActivity());
        }
    };

    private void clearRowSelection() {
        // The rows exist only after onViewCreated; the activity check skips the work while the
        // fragment is detached.
        if (getActivity() != null) {
            taskRow.setSelected(false);
            payoutRow.setSelected(false);
            historyRow.setSelected(false);
            supportRow.setSelected(false);
            aboutRow.setSelected(false);
        }
    }

    /**
     * Shows the activity's progress dialog; the callback hides it on every path while the
     * fragment is attached.
     */
    private void submitCoupon() {
        ((MainFragmentActivity) getActivity()).showProgressDialog();

        // The caller has already rejected an empty field, so an empty code never reaches the
        // server.
        String coupon = couponField.getText().toString();

        // The request sends four keys: userId, code, token and auth_token.
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("userId", settings.getUserId());
        params.put("code", coupon);
        params.put("token", settings.getToken());
        params.put("auth_token", settings.getAuthToken());

        ApiClient.getInstance(getActivity()).post(settings.getBaseUrl() + settings.getCouponPath(), params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                if (getActivity() != null) {
                    if (response != null) {
                        try {
                            JSONObject jsonobject = new JSONObject(response);
                            String status = jsonobject.optString("status");
                            String message = jsonobject.optString("message");
                            // Status "2" means an expired session. Any other status shows the
                            // message only if it is non-empty. For example,
                            // {"status":"1","message":"Coupon applied"} shows a toast, while a
                            // response with an empty message shows nothing.
                            if (status.trim().equals("2")) {
                                DialogUtils.showSessionExpiredDialog(getActivity());
                            } else if (!message.equals("")) {
                                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Show internet error message.
                            DialogUtils.showNoInternetDialog(getActivity());
                        }
                    } else {
                        // Show internet error message.
                        DialogUtils.showNoInternetDialog(getActivity());
                    }
                }

                // The field is cleared on every response, even when the fragment has been
                // detached.
                couponField.setText("");

                if (getActivity() != null)
                    ((MainFragmentActivity) getActivity()).hideProgressDialog();
            }
        });
    }

    @Override
    public void cleanup() {
        // Any exception, such as a detached fragment with a null activity, is swallowed, so
        // cleanup never throws.
        try {
            ((MainFragmentActivity) getActivity()).hideProgressDialog();
        } catch (Exception e) {
        }
    }

    /**
     * id is the clicked row's view id; ids not listed in the switch are ignored.
     */
    public void openRow(int id) {
        if (getActivity() != null) {
            switch (id) {
                case R.id.row_task:
                    FrontPageFragment fronPage = new FrontPageFragment();
                    // startPage 0 asks FrontPageFragment to open on its first page.
                    fronPage.startPage = 0;
                    ((MainFragmentActivity) getActivity()).showFragment(fronPage, true);
                    break;
                case R.id.row_payout:
                    // On a row click the drawer is open, so this closes it before the dialog
                    // appears.
                    toggleDrawer();
                    MainFragmentActivity activity = (MainFragmentActivity) getActivity();
                    // The controller is created lazily on first use and then kept on the activity
                    // for later clicks.
                    if (activity.offerManager == null) {
                        activity.offerManager = new RechargePayoutController();
                    }

                    // hasMinBalance decides between the recharge dialog and the wallet dialog.
                    if (activity.hasMinBalance()) {
                        activity.offerManager.showRechargeDialog(activity, null);
                    } else {
                        activity.offerManager.showWalletDialog(activity, false);
                    }
                    break;
                case R.id.row_history:
                    ((MainFragmentActivity) getActivity()).showFragment(new HistoryTabsFragment(), true);
                    break;
                case R.id.row_support:
                    ((MainFragmentActivity) getActivity()).showFragment(new HelpFragment(), true);
                    break;
                case R.id.row_about:
                    ((MainFragmentActivity) getActivity()).showFragment(new AboutUsFragment(), true);
                    break;
            }
        }
    }

    /**
     * contentViewId is the drawer panel's view in the activity layout; it is stored so
     * toggleDrawer and isDrawerOpen can address it. Nothing is set up while the fragment is
     * detached.
     */
    public void setupDrawer(int contentViewId, DrawerLayout drawerLayout) {
        if (getActivity() != null) {
            drawerContent = getActivity().findViewById(contentViewId);
            this.drawerLayout = drawerLayout;
            this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            // Both accessibility descriptions for open and close use the app name.
            drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.app_name, R.string.app_name) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    // Drawer events can arrive after the fragment is removed; isAdded keeps
                    // getActivity from being used then.
                    if (isAdded()) {
                        getActivity().supportInvalidateOptionsMenu();
                        KeyboardUtils.hideKeyboard(getActivity());
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (isAdded()) {
                        getActivity().supportInvalidateOptionsMenu();
                        KeyboardUtils.hideKeyboard(getActivity());
                        if (profileImage != null) {
                            // A null, empty or whitespace-only URL falls back to the bundled
                            // placeholder. For example, "  " trims to length 0 and shows
                            // profile_pic.
                            if (settings.getProfilePicUrl() != null && settings.getProfilePicUrl().trim().length() > 0 && !settings.getProfilePicUrl().equals("")) {
                                ImageLoader.getInstance().displayImage(settings.getProfilePicUrl(), profileImage, imageOptions);
                            } else {
                                profileImage.setImageResource(R.drawable.profile_pic);
                            }
                        }
                        emailView.setText(settings.getEmail());
                        nameView.setText(settings.getName());
                    }
                }
            };
            // syncState is posted so it runs after the drawer layout has been laid out and
            // restored its open or closed state.
            drawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    drawerToggle.syncState();
                }
            });

            // Replaces any drawer listener set earlier, so only this toggle receives drawer
            // events.
            drawerLayout.setDrawerListener(drawerToggle);
        }
    }

    public void toggleDrawer() {
        // Does nothing before setupDrawer has run.
        if (drawerLayout != null && drawerContent != null) {
            if (isDrawerOpen()) {
                drawerLayout.closeDrawer(drawerContent);
            } else {
                drawerLayout.openDrawer(drawerContent);
            }
        }
    }

    public boolean isDrawerOpen() {
        // Returns false before setupDrawer, when drawerLayout is still null.
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerContent);
    }

    @Override
    public void onClick(View v) {
        // Clearing before selecting keeps exactly one row highlighted.
        clearRowSelection();
        v.setSelected(true);
        openRow(v.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters declared on the root of the layout are not
        // applied.
        View view = inflater.inflate(R.layout.list, null);
        settings = new UserSession(getActivity());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        profileImage = (ImageView) view.findViewById(R.id.ivProfile);

        // Shows the placeholder both while loading and on failure, caches in memory and on disk,
        // and fades the image in over 300 ms.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.profile_pic)
                .showImageOnFail(R.drawable.profile_pic)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        TextView copyright = (TextView) view.findViewById(R.id.copyright);
        copyright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system browser at a fixed address.
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/"));
                startActivity(browser);
            }
        });


        taskRow = (TextView) view.findViewById(R.id.row_task);
        payoutRow = (TextView) view.findViewById(R.id.row_payout);
        historyRow = (TextView) view.findViewById(R.id.row_history);
        supportRow = (TextView) view.findViewById(R.id.row_support);
        aboutRow = (TextView) view.findViewById(R.id.row_about);
        emailView = (TextView) view.findViewById(R.id.emailId);
        nameView = (TextView) view.findViewById(R.id.nameTV);

        RelativeLayout userDetails = (RelativeLayout) view.findViewById(R.id.userDetailsRL);
        userDetails.setOnClickListener(userDetailsListener);

        ImageView logoutBtn = (ImageView) view.findViewById(R.id.logoutIV);
        logoutBtn.setOnClickListener(logoutListener);

        // The task row starts highlighted before any click.
        taskRow.setSelected(true);
        taskRow.setOnClickListener(this);
        payoutRow.setOnClickListener(this);
        historyRow.setOnClickListener(this);
        supportRow.setOnClickListener(this);
        aboutRow.setOnClickListener(this);

        // Apply custom font.
        TextViewUtils.applyTextFont(taskRow, getActivity());
        TextViewUtils.applyTextFont(payoutRow, getActivity());
        TextViewUtils.applyTextFont(historyRow, getActivity());
        TextViewUtils.applyTextFont(supportRow, getActivity());
        TextViewUtils.applyTextFont(aboutRow, getActivity());

        couponField = (EditText) view.findViewById(R.id.couponET);
        TextView couponSubmit = (TextView) view.findViewById(R.id.couponEnter);

        // Apply custom font.
        TextViewUtils.applyTextFont(couponSubmit, getActivity());
        TextViewUtils.applyTextFont(couponField, getActivity());
        TextViewUtils.applyHeaderFont((TextView) view.findViewById(R.id.copyright), getActivity());

        // Handle click action on send button.
        couponSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a completely empty field is rejected; a field of spaces is still submitted.
                if (!couponField.getText().toString().equals("")) {
                    submitCoupon();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_coupon_msg), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
