/*
 * Wires the title bar of a MainFragmentActivity: create finds its views, one click listener routes
 * each tap by comparing the clicked view with the stored fields, and the public methods switch
 * which controls are visible. Taps reach the activity's drawer, its offerManager dialogs, the
 * referral fragment, a popup menu or back navigation. create must run after the activity's layout
 * holding these ids is set, since setting listeners on null views would throw. The edit icon gets
 * a listener only through setEditClickListener.
 */
package com.lanbefen.freemobile.deal.utils;

import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.lanbefen.freemobile.deal.MainFragmentActivity;
import com.lanbefen.freemobile.deal.R;
import com.lanbefen.freemobile.deal.RechargePayoutController;
import com.lanbefen.freemobile.deal.ReferralFragment;

public class MenuController {
    private ImageView menuIcon;
    private ImageView subMenuIcon;
    private ImageView editIcon;
    private ImageView backIcon;
    private TableRow walletRow;
    private TableRow dataRow;
    private TableRow referralRow;
    private MainFragmentActivity activity;
    /**
     * Static, so each create overwrites it with the title bar of the latest activity.
     */
    public static RelativeLayout titleBar;

    /**
     * The activity is set before bindViews, which looks up every view through it.
     */
    public static MenuController create(MainFragmentActivity activity) {
        MenuController instance = new MenuController();
        instance.activity = activity;
        instance.bindViews();

        return instance;
    }

    /**
     * Menu selections go to activity.handleMenuItem, whose result tells PopupMenu whether the
     * click was consumed.
     */
    private void showPopupMenu(View view) {
        PopupMenu popup = new PopupMenu(activity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_main, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return activity.handleMenuItem(item);
            }
        });
        popup.show();
    }

    private void bindViews() {
        titleBar = (RelativeLayout) activity.findViewById(R.id.llTitle);
        menuIcon = (ImageView) activity.findViewById(R.id.menuIV);
        walletRow = (TableRow) activity.findViewById(R.id.walletTR);
        dataRow = (TableRow) activity.findViewById(R.id.dataTR);
        referralRow = (TableRow) activity.findViewById(R.id.referralTR);
        subMenuIcon = (ImageView) activity.findViewById(R.id.subMenuIV);
        editIcon = (ImageView) activity.findViewById(R.id.editIV);
        backIcon = (ImageView) activity.findViewById(R.id.backIV);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Views are compared by identity, so this one listener serves all six registered
                // views.
                if (v == menuIcon) {
                    activity.navigationDrawer.toggleDrawer();
                } else if (v == walletRow) {
                    // The controller is created lazily and kept on the activity, so the wallet and
                    // data rows share one instance.
                    if (activity.offerManager == null)
                        activity.offerManager = new RechargePayoutController();

                    // The recharge dialog opens only when the balance reaches the minimum; otherwise
                    // the wallet dialog opens with false, whereas the data row passes true.
                    if (activity.hasMinBalance())
                        activity.offerManager.showRechargeDialog(activity, null);
                    else
                        activity.offerManager.showWalletDialog(activity, false);
                } else if (v == dataRow) {
                    if (activity.offerManager == null)
                        activity.offerManager = new RechargePayoutController();

                    // With enough data balance the data wallet opens directly; otherwise the same
                    // wallet dialog as the wallet row opens, flagged true.
                    if (activity.hasMinDataBalance()) {
                        activity.offerManager.openDataWallet(activity);
                    } else {
                        activity.offerManager.showWalletDialog(activity, true);
                    }
                }   else if (v == referralRow) {
                    activity.showFragment(new ReferralFragment(), true);
                } else if (v == subMenuIcon) {
                    showPopupMenu(v);
                } else if (v == backIcon) {
                    activity.onBackPressed();
                }
            }
        };

        // The edit icon is not registered here.
        menuIcon.setOnClickListener(listener);
        walletRow.setOnClickListener(listener);
        dataRow.setOnClickListener(listener);
        referralRow.setOnClickListener(listener);
        subMenuIcon.setOnClickListener(listener);
        backIcon.setOnClickListener(listener);

        // Back starts hidden; showBackButton and showMenuButton later swap it with the menu icon.
        backIcon.setVisibility(View.GONE);
    }

    /**
     * Leaves the menu and back icons as they are.
     */
    public void showEditMode() {
        walletRow.setVisibility(View.GONE);
        dataRow.setVisibility(View.GONE);
        referralRow.setVisibility(View.GONE);
        editIcon.setVisibility(View.VISIBLE);
        subMenuIcon.setVisibility(View.VISIBLE);
    }

    public void setEditClickListener(View.OnClickListener listener) {
        editIcon.setOnClickListener(listener);
    }

    /**
     * Unlike showEditMode, this also hides the sub menu and edit icons.
     */
    public void hideMainControls() {
        walletRow.setVisibility(View.GONE);
        dataRow.setVisibility(View.GONE);
        referralRow.setVisibility(View.GONE);
        subMenuIcon.setVisibility(View.GONE);
        editIcon.setVisibility(View.GONE);
    }

    /**
     * Restores the rows and the sub menu icon but keeps the edit icon hidden.
     */
    public void showMainControls() {
        walletRow.setVisibility(View.VISIBLE);
        dataRow.setVisibility(View.VISIBLE);
        referralRow.setVisibility(View.VISIBLE);
        subMenuIcon.setVisibility(View.VISIBLE);
        editIcon.setVisibility(View.GONE);
    }

    public void showBackButton() {
        backIcon.setVisibility(View.VISIBLE);
        menuIcon.setVisibility(View.GONE);
    }

    public void showMenuButton() {
        backIcon.setVisibility(View.GONE);
        menuIcon.setVisibility(View.VISIBLE);
    }
}
