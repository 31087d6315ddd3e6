// Stands in for Google Play services, which are not part of this build: the account
// picker. The intent opens AccountPickerActivity (the manifest gives it the action below), which
// lists this device's accounts of the allowed types and returns the tapped one's name
// (AccountManager.KEY_ACCOUNT_NAME) as the activity result.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
                                                String[] allowableAccountTypes, boolean alwaysPromptForAccount,
                                                String descriptionOverrideText, String addAccountAuthTokenType,
                                                String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        Intent intent = new Intent(AccountPickerActivity.ACTION_CHOOSE_ACCOUNT);
        // Only the account types are passed on; every other argument is ignored here, though the
        // Play services picker honours them.
        intent.putExtra(AccountPickerActivity.EXTRA_ACCOUNT_TYPES, allowableAccountTypes);
        return intent;
    }
}
