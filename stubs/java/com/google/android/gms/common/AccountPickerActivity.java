// Stands in for Google Play services, which are not part of this build: the screen
// of its account picker. It lists the device's accounts of the types asked for and returns the
// tapped one's name and type; Back returns RESULT_CANCELED.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AccountPickerActivity extends Activity {
    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.CHOOSE_ACCOUNT";
    public static final String EXTRA_ACCOUNT_TYPES = "allowableAccountTypes";

    private final List<Account> accounts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Choose an account");

        AccountManager accountManager = AccountManager.get(this);
        String[] types = getIntent().getStringArrayExtra(EXTRA_ACCOUNT_TYPES);
        for (String type : types) {
            for (Account account : accountManager.getAccountsByType(type))
                accounts.add(account);
        }

        List<String> names = new ArrayList<>();
        for (Account account : accounts)
            names.add(account.name);

        ListView list = new ListView(this);
        TextView empty = new TextView(this);
        empty.setText("No account of this kind on this device.");
        empty.setPadding(32, 32, 32, 32);
        list.setEmptyView(empty);
        // Only existing accounts are listed; unlike the Play services picker, there is no entry
        // for adding an account.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Account account = accounts.get(position);
                Intent result = new Intent();
                result.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        FrameLayout root = new FrameLayout(this);
        root.addView(list);
        root.addView(empty);
        setContentView(root);
    }
}
