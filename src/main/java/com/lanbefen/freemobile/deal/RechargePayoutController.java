/*
 * Builds and runs several payout dialogs: a mobile recharge form, a wallet or data-wallet summary,
 * a list of data plans, and an other-payouts screen with gift-card and product tabs filtered by
 * country. Each public entry point stores the Context, creates a fresh UserSession and wires the
 * views. After that, user taps build parameter maps and post them to server paths through
 * ApiClient, branching on the reply's status string: "2" means session expired, "3" also resets
 * account state, and other values show a message. Recharge, pager and offer taps first set
 * pendingAction and selectedPlan, then proceed only when DealRedeemer.checkRedeemable returns 0.
 * The lists behind the adapters are cleared and refilled in place, so each adapter keeps the same
 * list object it was given.
 */
package com.lanbefen.freemobile.deal;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.content.CursorLoader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.digits.sdk.android.aa;
import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.utils.AccountHelper;
import com.lanbefen.freemobile.deal.utils.AnimationUtils2;
import com.lanbefen.freemobile.deal.utils.AppLogger;
import com.lanbefen.freemobile.deal.utils.AppRater;
import com.lanbefen.freemobile.deal.utils.Deal;
import com.lanbefen.freemobile.deal.utils.DealRedeemer;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.ResponseParser;
import com.lanbefen.freemobile.deal.utils.TextViewUtils;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.lanbefen.freemobile.deal.view.CampaignDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the recharge, wallet, data-wallet and other-payouts dialogs and runs their server calls.
 * context, userSession, appRater and accountHelper are set only by the show* entry points and attach
 * (openDataWallet sets just context and userSession), so every other method assumes one of those
 * ran first.
 */
public class RechargePayoutController implements OnClickListener{
	/**
	 * Cast to MainFragmentActivity or Activity in most methods, so whatever is passed to an entry
	 * point must be a MainFragmentActivity. The callbacks check it for null before touching
	 * dialogs.
	 */
	private Context context;
	private TextView giftcardTab,productsTab,circleLabel,countryCodeLabel;
	public TextView mobileLabel, primaryLabel, secondaryLabel, dialogTitle;
	private EditText passwordField,mobileField,amountField,intMobileField;
	public EditText primaryField, secondaryField;
	private Spinner countrySpinner,operatorSpinner,circleSpinner,circleOperatorSpinner;
	private LinearLayout giftcardContainer, productContainer;
	public Button cancelButton, confirmButton;
	/**
	 * Becomes true when a coupon payout request returns status "1". It switches showPayoutForm and
	 * its confirm button from the mobile-and-password step to the OTP step. It is set back to
	 * false when the info dialog after an OTP reply is dismissed.
	 */
	private boolean otpSent;
	private UserSession userSession;
	private AppRater appRater;
	private RecyclerView productList;
	public DisplayImageOptions imageOptions;
	private GiftCardAdapter giftCardAdapter;
	/**
	 * Each entry maps "country", "value" (an ArrayList of Deal), "imgUrl" and "name".
	 * filteredGiftCards is the exact list GiftCardAdapter reads, so refreshProductList edits it in
	 * place rather than assigning a new list.
	 */
	public ArrayList<LinkedHashMap<String, Object>> giftCards, filteredGiftCards;
	/**
	 * Only the key set is read here. After a status "1" country reply, the keys become the country
	 * spinner's entries. Because this is a LinkedHashMap, they keep their insertion order.
	 */
	public LinkedHashMap<String, String> countryCodes;
	private ArrayList<String> countryNames;
	private ArrayAdapter<String> countryAdapter;
	/**
	 * Mobile number typed in the first coupon step. It is sent again with the OTP, shown in the
	 * OTP label, and saved to the session when the OTP reply has status "1".
	 */
	private String pendingMobile;	
	/**
	 * Set together with pendingAction just before DealRedeemer.checkRedeemable receives this
	 * controller, so the deal a tap referred to stays available when the check does not return 0
	 * at once.
	 */
	public Deal selectedPlan;
	public  TableRow otpRow;
	public String selectedCountry;
	/**
	 * Amount choices for the selected international operator. This list backs rechargeAdapter on
	 * circleSpinner, and submitRecharge uses circleSpinner's position as an index into it.
	 */
	private ArrayList<RechargeValue> rechargeValues;
	/**
	 * Operators for international mode. Once loadOperators succeeds, index 0 is the "Select Any"
	 * placeholder, which is why position 0 counts as no choice both in the spinner listener and in
	 * onClick.
	 */
	private ArrayList<Operator> operators;
	private OperatorSpinnerAdapter operatorAdapter;
	private RechargeValueAdapter rechargeAdapter;
	public AccountHelper accountHelper;
	private TableRow circleRow,amountRow,intNumberRow;
	public final String giftsType = "gifts";
	public final String rechargesType = "recharges";
	public final String anyLabel = "Select Any";
	public final String countryType = "Country";
	/**
	 * Set to 1 by the recharge button, 2 by a pager card and 3 by either offer option, each right
	 * before DealRedeemer.checkRedeemable is called with this controller.
	 */
	public int pendingAction = 0;
	/**
	 * A Spinner reports its initial selection once it has items. This flag lets that first event
	 * fill the lists for a user who has not rated the app before later changes are blocked.
	 */
	private boolean firstSelection = true;


	/**
	 * Wires the other-payouts layout: the coupon-form labels, the horizontal product list, the
	 * country spinner and the two tabs. giftCards is recreated empty here, so the final size check
	 * always holds and loadCountries runs on every call. The country reply then fills the spinner,
	 * and the spinner's selection event fills the active tab.
	 */
	private void initViews(View view){
		initLabels(view);

		giftcardTab = (TextView)view.findViewById(R.id.giftcardTV);
		productsTab = (TextView)view.findViewById(R.id.productsTV);
		giftcardContainer = (LinearLayout)view.findViewById(R.id.giftcardParentLL);
		productContainer = (LinearLayout)view.findViewById(R.id.productParentLL);
		productList = (RecyclerView) view.findViewById(R.id.productRV);

		
		// Products scroll sideways in a single row.
		LinearLayoutManager horizontalLayoutManagaer  = new LinearLayoutManager(context);
		horizontalLayoutManagaer.setOrientation(LinearLayoutManager.HORIZONTAL);
		productList.setLayoutManager(horizontalLayoutManagaer);
		giftCards = new ArrayList<LinkedHashMap<String,Object>>();
		filteredGiftCards = new ArrayList<LinkedHashMap<String,Object>>();
		countryCodes = new LinkedHashMap<String, String>();
		// The adapter holds this very filteredGiftCards list, so in-place edits in
		// refreshProductList are what it displays. Its constructor also writes imageOptions, which
		// the assignment below replaces.
		giftCardAdapter = new GiftCardAdapter(filteredGiftCards);
		productList.setAdapter(giftCardAdapter);


		countrySpinner = (Spinner)view.findViewById(R.id.countrySp);
		countryNames = new ArrayList<String>();
		// countryNames is the adapter's backing list. loadCountries empties and refills this same
		// list instead of assigning a new one.
		countryAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_dropdown_item,countryNames);		
		countrySpinner.setAdapter(countryAdapter);
		countrySpinner.setOnItemSelectedListener(countrySelectedListener);



		// Images are cached in memory and on disk, honour EXIF orientation and fade in over 300
		// ms. GiftCardAdapter, addGiftCardRow and showOfferDialog all read this field.
		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();

		// A disabled tab marks the visible one: both tabClickListener and countrySelectedListener
		// pick what to refresh by which tab is disabled. The gift-card tab therefore starts as the
		// active one.
		giftcardTab.setEnabled(false);
		giftcardTab.setOnClickListener(tabClickListener);
		productsTab.setOnClickListener(tabClickListener);



		if(giftCards.size() <= 0 || UserSession.allGifts.size() <= 0){
			loadCountries();
		}
	}

	/**
	 * Prepares the recharge layout in one of three modes read from the session. Circle mode shows
	 * the circle row and the circle-operator spinner next to a domestic number. International mode
	 * is handed to showInternationalMode. Otherwise the plain operator spinner and domestic number
	 * are shown. The operator and amount lists and adapters are recreated before the mode is
	 * chosen, because showInternationalMode binds them and checks whether operators is empty.
	 */
	private void initRechargeViews(View view, final Dialog dialog){
		
		dialog.setTitle("Recharge" + "<br><br><big>" + userSession.getBalanceHtml() + "</big>");

		// The password row appears only when the session requires a password. onClick checks
		// passwordField only in that case, and submitRecharge otherwise sends an empty password.
		if(userSession.isPasswordRequired()){
			((TableRow)view.findViewById(R.id.passwordTR)).setVisibility(View.VISIBLE);
		}
		else{
			((TableRow)view.findViewById(R.id.passwordTR)).setVisibility(View.GONE);
		}

		((TextView)view.findViewById(R.id.rechargeTV)).setOnClickListener(this);
		((TextView)view.findViewById(R.id.otherPayoutsTV)).setOnClickListener(this);
		((ImageView)view.findViewById(R.id.pickContactIV)).setOnClickListener(this);

		passwordField = (EditText)view.findViewById(R.id.mojoPasswordET);
		mobileField = (EditText)view.findViewById(R.id.mobileNumET);
		amountField = (EditText)view.findViewById(R.id.amountET);
		operatorSpinner = (Spinner)view.findViewById(R.id.operatorSP);
		circleSpinner = (Spinner)view.findViewById(R.id.acharyaCircleSP);
		circleOperatorSpinner = (Spinner)view.findViewById(R.id.acharyaOperatorSP);
		circleRow = (TableRow)view.findViewById(R.id.acharyaCircleTR);
		circleLabel = (TextView)view.findViewById(R.id.circleTV);
		amountRow = (TableRow)view.findViewById(R.id.amountTR);
		intNumberRow = (TableRow)view.findViewById(R.id.intNumberTR);
		countryCodeLabel = (TextView)view.findViewById(R.id.intCountryCodeTV);
		intMobileField = (EditText)view.findViewById(R.id.intMobileNumET);

		// Fresh lists on every dialog, so showInternationalMode finds operators empty and requests
		// them again.
		rechargeValues = new ArrayList<RechargeValue>();
		operators = new ArrayList<RechargePayoutController.Operator>();
		operatorAdapter = new OperatorSpinnerAdapter(operators);
		rechargeAdapter = new RechargeValueAdapter(rechargeValues);


		if(userSession.isCircleMode()){
			circleRow.setVisibility(View.VISIBLE);
			circleOperatorSpinner.setVisibility(View.VISIBLE);
			mobileField.setVisibility(View.VISIBLE);
			operatorSpinner.setVisibility(View.GONE);
			intNumberRow.setVisibility(View.GONE);

		}
		else if(userSession.isInternational()){
			showInternationalMode();
		}
		else{
			intNumberRow.setVisibility(View.GONE);
			circleRow.setVisibility(View.GONE);
			circleOperatorSpinner.setVisibility(View.GONE);
			operatorSpinner.setVisibility(View.VISIBLE);
			mobileField.setVisibility(View.VISIBLE);
		}
		
		
		((TextView)view.findViewById(R.id.otherPayoutsTV)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This listener replaces the setOnClickListener(this) made earlier on the same
				// view. A tap on other payouts therefore closes the recharge dialog and opens the
				// other-payouts dialog, and never reaches onClick.
				dialog.dismiss();
				showOtherPayouts(context);
			}
		});
	}
	
	/**
	 * Inflates one data-plan row showing the size in MB, the price and a redeem link. A plan with
	 * an empty "data_in_mb" counts as 0 MB. A plan larger than the session's data balance gets a
	 * hidden link and grey text, so only affordable plans get a click handler. Example: with a
	 * balance of 150, a 100 MB plan is active and a 200 MB plan is greyed. A non-numeric size or
	 * balance makes parseInt throw, and fetchDataWallet's catch absorbs that.
	 */
	private void addDataPlanRow(final MainFragmentActivity activity,LinearLayout layout, final JSONObject plan,final Dialog dialog){
		View view = activity.getLayoutInflater().inflate(R.layout.custom_data_plan_row, null);
		int data;
		if(plan.optString("data_in_mb").equals("")){
			data = 0;
		}
		else{
			data = Integer.parseInt(plan.optString("data_in_mb"));
		}

		int balance = Integer.parseInt(userSession.getDataBalanceMb());
		TextView dataTV,amountTV,redeemTV;
		dataTV = (TextView)view.findViewById(R.id.dataTV);
		amountTV = (TextView)view.findViewById(R.id.amountTV);
		redeemTV = (TextView)view.findViewById(R.id.redeemTV);

		dataTV.setText(data + " MB");
		String amount = plan.optString("data_price");

		// An empty or "mojo" currency code shows a coin icon before the bare price. Any other code
		// is written as text before the amount.
		if(userSession.getCurrencyCode().equalsIgnoreCase("mojo") || userSession.getCurrencyCode().equals("")){
			amountTV.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.menu_coin),null,null,null);
			amountTV.setText(amount);
		}
		else{
			amountTV.setText(Html.fromHtml(userSession.getCurrencyCode() + " " + amount));
		}

		// The comparison uses whole megabytes, so a plan exactly equal to the balance stays
		// redeemable.
		if(data > balance){
			redeemTV.setVisibility(View.INVISIBLE);
			dataTV.setTextColor(activity.getResources().getColor(R.color.gray_d));
			amountTV.setTextColor(activity.getResources().getColor(R.color.gray_d));
		}
		else{
			redeemTV.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					redeemDataPlan(activity, plan.optString("id"),dialog);
				}
			});
		}

		layout.addView(view);    		 	
	}

	/**
	 * Posts the plan id with the session credentials to the redeem-data path. Status "1" stores
	 * the new main balance and total data, refreshes the activity's balance views, closes the plan
	 * dialog and shows a toast. Status "2" shows session expiry, and any other status shows the
	 * server's message. A reply that cannot be parsed is only logged.
	 */
	private void redeemDataPlan(final MainFragmentActivity activity, String id,final Dialog dialog){
		activity.showProgressDialog();

		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("userId", userSession.getUserId());
		params.put("token", userSession.getToken());
		params.put("auth_token", userSession.getAuthToken());
		params.put("plan_id", id);

		ApiClient apiClient = ApiClient.getInstance(activity);
		// The callback writes the new balances through this separately built UserSession rather
		// than the field.
		final UserSession session = new UserSession(activity);
		apiClient.post(session.getBaseUrl() + session.getRedeemDataPath(), params, new ApiCallback() {
			
			@Override
			public void onResponse(String response) {
				if(activity != null){
					if(response != null){
						try{
							JSONObject json = new JSONObject(response);
							String status = json.getString("status");
							if(status.equals("1")){
								session.setWalletBalance(json.optString("main_balance"));
								session.setTotalData(json.optString("total_data"));
								activity.refreshBalances();
								activity.hideProgressDialog();
								dialog.dismiss();
								Toast.makeText(activity, "Congratulations you have successfully redeemed data to your main balance.", Toast.LENGTH_LONG).show();
							}
							else if(status.equals("2")){
								DialogUtils.showSessionExpiredDialog(activity);
							}
							else{
								String msg = json.getString("message");
								DialogUtils.showMessageDialog(activity, msg, true);
							}
						}
						catch(Exception e){
							AppLogger.logError(e.getMessage());
						}
					}
					else{
						DialogUtils.showNoInternetDialog(activity);	
					}
					// Runs for every reply, including the success branch that already hid it and
					// replies whose parsing failed, so the progress dialog never stays up.
					activity.hideProgressDialog();
				}
				
			}
		});
	}

	/**
	 * Loads data plans, then builds and shows the data-wallet dialog with one row per plan. Status
	 * handling and dialog building are split by plansReady, so an error status shows its own
	 * dialog and no plan dialog is built. The dialog reuses wallet_layout, hides its warning icon
	 * and recharge button, and shows the plan list in their place.
	 */
	private void fetchDataWallet(final MainFragmentActivity activity){
		activity.showProgressDialog();

		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("auth_token", userSession.getAuthToken());
		params.put("token", userSession.getToken());
		params.put("userId", userSession.getUserId());

		ApiClient apiClient = ApiClient.getInstance(activity);
		final UserSession session = new UserSession(activity);
		apiClient.post(session.getBaseUrl() + session.getDataPlansPath(), params, new ApiCallback() {

			@Override
			public void onResponse(String response) {
				if(activity != null){
					if(response != null){
						JSONObject json = null;
						boolean plansReady = false;
						try{
							json = new JSONObject(response);
							String status = json.getString("status");
							if(status.equals("1")){
								plansReady = true;
							}
							else if(status.equals("2")){
								DialogUtils.showSessionExpiredDialog(activity);
							}
							else{
								DialogUtils.showMessageDialog(activity, json.getString("message"), true);
							}
						}
						catch(Exception e){
							AppLogger.logError(e.getMessage());
						}

						if(plansReady){
							try{
								// If "response" is missing, planArray is null and the length call
								// throws. The empty catch below absorbs that, so no dialog appears
								// and only the progress dialog is hidden.
								JSONArray planArray = json.optJSONArray("response");
								ArrayList<JSONObject> plans = new ArrayList<JSONObject>();
								for (int i = 0; i < planArray.length(); i++) {
									plans.add(planArray.getJSONObject(i));
								}

								Dialog dialog = new CampaignDialog(activity,0.78f,R.color.white,true);
								View row = activity.getLayoutInflater().inflate(R.layout.wallet_layout, null);
								((LinearLayout)dialog.findViewById(R.id.content_frame)).addView(row);
								dialog.findViewById(R.id.exlamatoryIV).setVisibility(View.GONE);
								dialog.findViewById(R.id.rechargeBtnRL).setVisibility(View.GONE);
								// Reads the context field, which openDataWallet set to this same
								// activity.
								dialog.setTitle(context.getString(R.string.data));
								((TextView)row.findViewById(R.id.amountTV)).setText(session.getDataBalanceMb() + " MB");

								TextView messageTV = (TextView)row.findViewById(R.id.walletMsgTV);
								messageTV.setLineSpacing(2.0f, 1.0f);
								messageTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
								messageTV.setGravity(Gravity.CENTER);
								messageTV.setText("Your data is converted in Rupees here. Once converted it will show in your wallet. You can com.lanbefen.freemobile your number with any amount.");

								LinearLayout planLayout = (LinearLayout)dialog.findViewById(R.id.dataPlanLL);
								planLayout.setVisibility(View.VISIBLE);
								for (int i = 0; i < plans.size(); i++) {
									addDataPlanRow(activity, planLayout, plans.get(i), dialog);
								}
								activity.hideProgressDialog();
								dialog.show();
							}
							catch(Exception e){

							}
						}
					}
					else{
						DialogUtils.showNoInternetDialog(activity);
					}
					activity.hideProgressDialog();
				}
			}
		});
	}


	/**
	 * Sends the OTP step of a coupon payout whose pay type is not mrupee. Every non-null reply
	 * hides the OTP row. Status "2" shows session expiry. Status "3" shows the generic error and
	 * clears accountHelper.accountName for account provider "1", or calls aa.b().c() for provider
	 * "2". Any other status shows an info dialog whose button saves pendingMobile only on "1" and
	 * always resets otpSent, so the next form starts at the mobile step again.
	 */
	private void submitPayoutConfirm(Map<String, String> params){
		((MainFragmentActivity)context).showProgressDialog();
		ApiClient.getInstance(context).post(userSession.getBaseUrl() + userSession.getMojoPayoutPath(), params, new ApiCallback() {

			@Override
			public void onResponse(String response) {
				if(response == null){
					if( context != null){
						DialogUtils.showNoInternetDialog(context);
					}
				}
				else{
					final ResponseParser parser = new ResponseParser();
					parser.parsePayout(response, context);
					// otpRow is looked up by initLabels inside the other-payouts layout, so this
					// path relies on showOtherPayouts having run.
					otpRow.setVisibility(View.GONE);


					if(parser.status.equals("2")){
						((MainFragmentActivity)context).hideProgressDialog();
						DialogUtils.showSessionExpiredDialog(context);
					}
					else if(parser.status.equals("3")){
						DialogUtils.showMessageDialog(context, userSession.getGenericError(), true);
						if(userSession.getAccountProvider().equals("1")){
							accountHelper.accountName = null;
						}
						else if(userSession.getAccountProvider().equals("2")){
							aa.b().c();
						}
					}
					else{
						((MainFragmentActivity)context).hideProgressDialog();
						// The info dialog's text is the session's generic-error string, read after
						// parsePayout has processed the reply.
						ArrayList<Object> list = DialogUtils.showInfoDialog(context, userSession.getGenericError());
						final Dialog dialog = (Dialog)list.get(0);
						Button btn = (Button)list.get(1);

						btn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if(parser.status.equals("1")){
									userSession.saveMobileNumber(pendingMobile);
								}

								otpSent = false;
								dialog.dismiss();
							}
						});
					}


				}
				((MainFragmentActivity)context).hideProgressDialog();
			}
		});

	}

	/**
	 * First coupon step: posts mobile number and password to the paypal payout path. Status "1"
	 * sets otpSent, and the info dialog's button then calls showPayoutForm again, which now asks
	 * for the OTP. Any status other than "2" and "3" shows the info dialog. For those other
	 * statuses, otpSent is left unchanged, so the button only closes the dialog unless it was
	 * already set.
	 */
	private void submitPayoutRequest(final Deal deal,Map<String, String> params){
		((MainFragmentActivity)context).showProgressDialog();
		ApiClient.getInstance(context).post(userSession.getBaseUrl() + userSession.getPaypalPayoutPath(), params, new ApiCallback() {

			@Override
			public void onResponse(String response) {
				if(response == null){
					try {
						DialogUtils.showNoInternetDialog(context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else{
					final ResponseParser parser = new ResponseParser();
					parser.parsePayout(response, context);
					otpRow.setVisibility(View.GONE);


					if(parser.status.equals("2")){
						DialogUtils.showSessionExpiredDialog(context);
					}
					else{
						// otpSent is set before the info dialog is built, so its button already
						// sees the new value.
						if(parser.status.equals("1")){
							otpSent = true;
						}
						else if(parser.status.equals("3")){
							DialogUtils.showMessageDialog(context, userSession.getGenericError(), true);
							if(userSession.getAccountProvider().equals("1")){
								accountHelper.accountName = null;
							}
							else if(userSession.getAccountProvider().equals("2")){
								aa.b().c();
							}

						}

						// Status "3" already showed a message dialog above, so it gets no info
						// dialog.
						if(!parser.status.equals("3")){
							ArrayList<Object> list =  DialogUtils.showInfoDialog(context, userSession.getGenericError());
							final Dialog dialog = (Dialog)list.get(0);
							Button btn = (Button)list.get(1);

							btn.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									if(otpSent){
										showPayoutForm(deal);
									}
									dialog.dismiss();
								}
							});
						}



					}


				}
				((MainFragmentActivity)context).hideProgressDialog();
			}
		});
	}

	/**
	 * OTP step for mrupee coupon payouts. The handling is the same as in submitPayoutConfirm, but
	 * the request is posted to the gift-card payout path.
	 */
	private void submitGiftcardRequest(Map<String, String> params){
		((MainFragmentActivity)context).showProgressDialog();
		ApiClient.getInstance(context).post(userSession.getBaseUrl() + userSession.getGiftcardPayoutPath(), params, new ApiCallback() {

			@Override
			public void onResponse(String response) {
				if(response == null){
					try {
						DialogUtils.showNoInternetDialog(context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else{
					final ResponseParser parser = new ResponseParser();
					parser.parsePayout(response, context);
					otpRow.setVisibility(View.GONE);


					if(parser.status.equals("2")){
						((MainFragmentActivity)context).hideProgressDialog();
						DialogUtils.showSessionExpiredDialog(context);
					}
					else if(parser.status.equals("3")){
						DialogUtils.showMessageDialog(context, userSession.getGenericError(), true);
						if(userSession.getAccountProvider().equals("1")){
							accountHelper.accountName = null;
						}
						else if(userSession.getAccountProvider().equals("2")){
							aa.b().c();
						}
					}
					else{
						((MainFragmentActivity)context).hideProgressDialog();
						ArrayList<Object> list = DialogUtils.showInfoDialog(context, userSession.getGenericError());
						final Dialog dialog = (Dialog)list.get(0);
						Button btn = (Button)list.get(1);

						btn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								if(parser.status.equals("1")){
									userSession.saveMobileNumber(pendingMobile);
								}

								otpSent = false;
								dialog.dismiss();
							}
						});
					}


				}
				((MainFragmentActivity)context).hideProgressDialog();
			}
		});

	}


	/**
	 * Single-step submit shared by the paypal, Paytm and gift-card forms in processPayout and
	 * payWithGiftcard. It never touches otpRow, so it works after showRechargeDialog or attach,
	 * where the coupon form views were never looked up. Any status other than "2" and "3" shows an
	 * info dialog whose button only closes it.
	 */
	private void submitPaypalRequest(Map<String, String> params){
		if(context != null){
			((MainFragmentActivity)context).showProgressDialog();
		}
		ApiClient.getInstance(context).post(userSession.getBaseUrl() + userSession.getPaypalPayoutPath(), params, new ApiCallback() {

			@Override
			public void onResponse(String response) {
				// The progress dialog is hidden only inside this check, because hiding it needs
				// the cast context.
				if(context != null){
					if(response == null){
						try {
							DialogUtils.showNoInternetDialog(context);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else{
						final ResponseParser parser = new ResponseParser();
						parser.parsePayout(response, context);


						if(parser.status.equals("2")){
							DialogUtils.showSessionExpiredDialog(context);
						}
						else if(parser.status.equals("3")){
							DialogUtils.showMessageDialog(context, userSession.getGenericError(), true);
							if(userSession.getAccountProvider().equals("1")){
								accountHelper.accountName = null;
							}
							else if(userSession.getAccountProvider().equals("2")){
								aa.b().c();
							}
						}
						else{

							ArrayList<Object> list =  DialogUtils.showInfoDialog(context, userSession.getGenericError());
							final Dialog dialog = (Dialog)list.get(0);
							Button btn = (Button)list.get(1);

							btn.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
						}



					}
					((MainFragmentActivity)context).hideProgressDialog();
				}
			}
		});

	}



	/**
	 * Requests the country list for the other-payouts screen. parseCountries receives this
	 * controller and the context, and on status "1" the keys of countryCodes are copied into
	 * countryNames in place. The adapter update then lets the spinner report its first selection,
	 * which fills the active tab through countrySelectedListener.
	 */
	private void loadCountries(){
		// This local session shadows the field inside the method and its callback.
		final UserSession userSession = new UserSession(context);
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("userId", userSession.getUserId());
		params.put("token", userSession.getToken());
		params.put("auth_token", userSession.getAuthToken());

		ApiClient.getInstance(context).post(userSession.getBaseUrl() + userSession.getCountriesPath(), params, new ApiCallback() {

			@Override
			public void onResponse(String response) {
				if(context != null){
					if(response == null){
						DialogUtils.showNoInternetDialog(context);
					}
					else{
						ResponseParser parser = new ResponseParser();
						parser.parseCountries(context,response,RechargePayoutController.this);

						if(parser.status.equals("2")){
							DialogUtils.showSessionExpiredDialog(context);
						}
						else if(parser.status.equals("1")){
							// removeAll with the list itself empties it while keeping the same
							// instance the adapter holds.
							countryNames.removeAll(countryNames);
							countryNames.addAll(countryCodes.keySet());


							countryAdapter.notifyDataSetChanged();

						}

						else{
							DialogUtils.showMessageDialog(context, userSession.getGenericError(), false);
						}
					}
				}
			}
		});
	}

	/**
	 * Rebuilds filteredGiftCards for the country chosen in countrySpinner. An entry is kept when
	 * its "country" equals the selection or is "Global", and its first Deal's countries list does
	 * not contain the selection. For example, a Global entry whose first deal lists the chosen
	 * country is left out. When there are no cards at all, the adapter is detached.
	 */
	private void refreshProductList(){
		if(giftCards.size() <= 0){
			productList.setAdapter(null);
		}
		else{
			filteredGiftCards.removeAll(filteredGiftCards);

			for(LinkedHashMap<String, Object> map : giftCards){
				// The "country" value is compared to the spinner's selected item object, which is
				// the country name string from countryNames.
				if(map.get("country").equals(countrySpinner.getSelectedItem()) || map.get("country").equals("Global")){
					ArrayList<Deal> deals = (ArrayList<Deal>)map.get("value");

					Deal deal = deals.get(0);
					if(!deal.countries.contains(countrySpinner.getSelectedItem().toString())){
						filteredGiftCards.add(map);
					}
					
				}
			}
			
			// Attached again, as an earlier call with no cards may have removed it.
			productList.setAdapter(giftCardAdapter);
			giftCardAdapter.notifyDataSetChanged();

			
			
		}
	}



	/**
	 * Switches tabs by enabling the other tab and disabling the chosen one, and toggles the two
	 * containers. Each switch refilters for the currently selected country, so changing tabs never
	 * shows entries from another country.
	 */
	OnClickListener tabClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if(v.getId() == R.id.giftcardTV){
				giftcardTab.setEnabled(false);
				productsTab.setEnabled(true);
				giftcardContainer.setVisibility(View.VISIBLE);
				productContainer.setVisibility(View.GONE);
				refreshGiftCards();
			}
			else if(v.getId() == R.id.productsTV){
				giftcardTab.setEnabled(true);
				productsTab.setEnabled(false);
				giftcardContainer.setVisibility(View.GONE);
				productContainer.setVisibility(View.VISIBLE);
				refreshProductList();				
			}
		}
	};


	/**
	 * Turns the recharge layout into the international form. The circle row is reused for amounts:
	 * its label becomes amount and circleSpinner gets rechargeAdapter, while operatorSpinner gets
	 * operatorAdapter. The domestic number field and the free amount row are hidden in favour of
	 * the international number row with its country prefix.
	 */
	private void showInternationalMode(){
		circleLabel.setText(context.getString(R.string.amount));
		circleRow.setVisibility(View.VISIBLE);
		operatorSpinner.setVisibility(View.VISIBLE);
		amountRow.setVisibility(View.GONE);
		circleOperatorSpinner.setVisibility(View.GONE);
		mobileField.setVisibility(View.GONE);
		intNumberRow.setVisibility(View.VISIBLE);

		operatorSpinner.setAdapter(operatorAdapter);
		circleSpinner.setAdapter(rechargeAdapter);
		
		

		operatorSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the placeholder, so only a real operator triggers a load. The old
				// amounts are cleared before the request, so an amount from the previous operator
				// cannot stay selected while the new list loads.
				if(position > 0){
					rechargeValues.removeAll(rechargeValues);
					rechargeAdapter.notifyDataSetChanged();
					loadRechargeValues();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// initRechargeViews has just recreated operators, so each opening of the recharge dialog
		// in this mode requests the operators again.
		if(operators != null && operators.size() == 0){
			loadOperators();
		}


	}

	/**
	 * Fetches operators for international recharge. Status "0" shows the server's message. Status
	 * "1" puts the returned dial prefix in the country-code label and then reads the list under
	 * operator_data.response. That list is used only when its own status is "ok", compared without
	 * regard to case, and otherwise a toast is shown. Parsing errors are caught without any
	 * message, and no progress dialog is shown for this call.
	 */
	private void loadOperators(){
		Map<String, String> params = new LinkedHashMap<String, String>();

		params.put("userId", userSession.getUserId());
		params.put("token", userSession.getToken());
		params.put("auth_token", userSession.getAuthToken());

		ApiClient.getInstance(context).post(userSession.getBaseUrl() + userSession.getOperatorsPath(), params, new ApiCallback() {

			@Override
			public void onResponse(String response) {
				if(context != null){
					if(response == null){
						try {
							DialogUtils.showNoInternetDialog(context);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else{
						try{
							JSONObject json = new JSONObject(response);
							String msg = json.optString("message");
							String status = json.optString("status");

							if(status.equals("2")){
								DialogUtils.showSessionExpiredDialog(context);
							}
							else if(status.equals("0")){
								DialogUtils.showMessageDialog(context, msg, false);
							}

							else if(status.equals("1")){
								String prefix = json.optString("prefix");
								countryCodeLabel.setText(prefix);

								// Only the +91 prefix caps the international number at 10
								// characters. Other prefixes leave the field without this filter.
								if(prefix.equals("+91")){
									intMobileField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
								}

								JSONObject resp = json.getJSONObject("operator_data").getJSONObject("response");
								if (resp.getString("status").equalsIgnoreCase("ok")) {

									JSONArray operatorList = resp.getJSONArray("operators");
									// Cleared in place, since operatorAdapter holds this same list
									// object.
									operators.removeAll(operators);
									rechargeValues.retainAll(rechargeValues);

									// The placeholder at index 0 keeps server operators at
									// positions 1 and up, which matches the position > 0 check in
									// the operator listener and the <= 0 check in onClick.
									Operator first = new Operator();
									first.name = anyLabel;											
									operators.add(first);

									for (int i = 0; i < operatorList.length(); i++) {
										JSONObject data = operatorList.getJSONObject(i);

										Operator operator = new Operator();
										operator.id = data.getString("id");
										operator.name = data.getString("name");
										operator.countryId = data.getString("country_id");
										operator.checkMobileAccepted = data.getString("check_mobile_accepted");

										operators.add(operator);
									}

									operatorAdapter.notifyDataSetChanged();
									rechargeAdapter.notifyDataSetChanged();



								} 
								else {
									Toast.makeText(context, "Currently com.lanbefen.freemobile service is not available.", Toast.LENGTH_LONG).show();
								}


							}

						}
						catch(Exception e){

						}
					}
				}
			}
		});

	}

	/**
	 * Shows the progress dialog, then posts the id of the operator at operatorSpinner's current
	 * position. The operator listener calls this only for positions above 0, so the placeholder's
	 * empty id is not sent from there. On status "1" with an inner "ok", each entry of
	 * recharge_value.response.values is appended with its operator id, currency and value. The
	 * listener has already cleared the list before calling.
	 */
	private void loadRechargeValues(){
		((MainFragmentActivity)context).showProgressDialog();
		int pos = operatorSpinner.getSelectedItemPosition();
		Map<String, String> params = new LinkedHashMap<String, String>();

		params.put("userId", userSession.getUserId());
		params.put("token", userSession.getToken());
		params.put("auth_token", userSession.getAuthToken());
		params.put("operator_id", operators.get(pos).id);


		ApiClient.getInstance(context).post(userSession.getBaseUrl() + userSession.getRechargeValuesPath(), params, new ApiCallback() {

			@Override
			public void onResponse(String response) {
				if(context != null){
					if(response == null){
						try {
							DialogUtils.showNoInternetDialog(context);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					else{
						try{
							JSONObject json = new JSONObject(response);
							String msg = json.optString("message");
							String status = json.optString("status");

							if(status.equals("2")){
								DialogUtils.showSessionExpiredDialog(context);
							}
							else if(status.equals("0")){
								DialogUtils.showMessageDialog(context, msg, false);
							}
							else if(status.equals("1")){
								// Values sit under recharge_value.response. A missing level
								// throws, and the catch below leaves the list empty.
								JSONObject resp = json.getJSONObject("recharge_value").getJSONObject("response");
								if (resp.getString("status").equalsIgnoreCase("ok")) {
									JSONArray rechargeValueList = resp.getJSONArray("values");


									rechargeValues.retainAll(rechargeValues);
									for (int i = 0; i < rechargeValueList.length(); i++) {
										JSONObject data = rechargeValueList.getJSONObject(i);

										RechargeValue value = new RechargeValue();
										value.operatorId = data.getString("operator_id");
										value.checkMobileAccepted = data.getString("check_mobile_accepted");
										value.currency = data.getString("operator_currency");
										value.operatorValue = data.getString("operator_value");
										rechargeValues.add(value);

									}

									rechargeAdapter.notifyDataSetChanged();

								} 
								else {
									Toast.makeText(context, "Currently com.lanbefen.freemobile service is not available.", Toast.LENGTH_LONG).show();
								}


							}

						}
						catch(Exception e){

						}
					}
					((MainFragmentActivity)context).hideProgressDialog();
				}
			}
		});
	}

	/**
	 * Once a selection is allowed, what gets refreshed depends on which tab is disabled: gift
	 * cards for the gift tab, or selectedCountry and products for the product tab.
	 */
	OnItemSelectedListener countrySelectedListener = new OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {


			// A user who has not rated the app, outside the offers fragment, may only take the
			// initial selection. Any later pick is reset to position 0 and the rating prompt is shown.
			if(!userSession.isAppRated() && !MainFragmentActivity.remindRateLater){
				if(!firstSelection){
					countrySpinner.setSelection(0);
					appRater.checkAndPrompt(true);
				}
				else{
					firstSelection = false;

					if(!giftcardTab.isEnabled()){
						refreshGiftCards();
					}
					else if(!productsTab.isEnabled()){
						selectedCountry = countrySpinner.getSelectedItem().toString();
						refreshProductList();
					}
				}
			}
			else{
				// Rated users, and those who chose to be reminded later, refilter on every pick.
				firstSelection = false;

				if(!giftcardTab.isEnabled()){
					refreshGiftCards();
				}
				else if(!productsTab.isEnabled()){
					selectedCountry = countrySpinner.getSelectedItem().toString();
					refreshProductList();
				}
			}




		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Filters the shared UserSession.allGifts into UserSession.filteredGifts with the same rule as
	 * refreshProductList, then rebuilds giftcardContainer with one pager row per kept entry. Both
	 * lists are static fields of UserSession, so the filtered result is visible outside this
	 * controller.
	 */
	private void refreshGiftCards(){
		// Emptied in place, because this is a static list shared through UserSession.
		UserSession.filteredGifts.removeAll(UserSession.filteredGifts);
		for(LinkedHashMap<String, Object> map : UserSession.allGifts){
			if(map.get("country").equals(countrySpinner.getSelectedItem().toString()) || map.get("country").equals("Global")){
				ArrayList<Deal> deals = (ArrayList<Deal>)map.get("value");

				Deal deal = deals.get(0);
				if(!deal.countries.contains(countrySpinner.getSelectedItem().toString())){
					UserSession.filteredGifts.add(map);
				}
				
			}
		}
		

		// Old rows are removed before adding new ones, so repeated country changes do not stack
		// rows.
		if(giftcardContainer != null && giftcardContainer.getChildCount() > 0){
			giftcardContainer.removeAllViews();
			giftcardContainer.refreshDrawableState();
		}
		
		for(final LinkedHashMap<String,Object> map :UserSession.filteredGifts){
			
			addGiftCardRow(map);

		}




	}

	/**
	 * Builds one gift-card row from the map's "name" (shown as HTML) and "imgUrl", plus a
	 * ViewPager whose pages are that card's Deals. Tapping a page starts processPayout.
	 */
	private void addGiftCardRow(LinkedHashMap<String,Object> map){
		final ArrayList<Deal> deals = (ArrayList<Deal>)map.get("value");

		View row = ((Activity)context).getLayoutInflater().inflate(R.layout.custom_giftcard_row, null);
		ViewPager pager = (ViewPager)row.findViewById(R.id.payoutPager);
		// The page margin reuses the platform action-bar padding dimension, so the gap between
		// price cards follows that resource.
		pager.setPageMargin((int)context.getResources().getDimension(R.dimen.abc_action_bar_default_padding_material));

		PayoutPagerAdapter adapter = new PayoutPagerAdapter(deals);
		pager.setAdapter(adapter);
		TextView nameTV = (TextView)row.findViewById(R.id.giftcardNameTV);		

		ImageView imgView = (ImageView)row.findViewById(R.id.giftcardImgIV);
		ImageLoader.getInstance().displayImage((String)map.get("imgUrl"),imgView,imageOptions);
		
		nameTV.setText(Html.fromHtml((String)map.get("name")));
		giftcardContainer.addView(row);
	}

	/**
	 * RecyclerView adapter for the products tab over the list it was given, which is
	 * filteredGiftCards. Each item shows the first deal's goalType as HTML and the card image.
	 * Tapping the image opens showOfferDialog for that entry.
	 */
	class GiftCardAdapter extends RecyclerView.Adapter<OfferViewHolder>{
		private ArrayList<LinkedHashMap<String, Object>> giftCards;

		public GiftCardAdapter(ArrayList<LinkedHashMap<String, Object>> giftCards) {
			super();
			// Builds image options before the outer initViews assigns its own identical set, which
			// replaces this one.
			imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();
			this.giftCards = giftCards;
		}
		
		/**
		 * Reuses the settings_dialog layout as an offer picker. The settings entries are hidden,
		 * and the image opens the first deal's offerUrl in a viewer activity. The two option texts
		 * pick deals[0] and deals[1] and are labelled with the get_this_free and fifty_off
		 * strings. Each option records pendingAction 3 and selectedPlan, and goes straight to
		 * payWithGiftcard only when DealRedeemer.checkRedeemable returns 0. The dialog closes
		 * after either tap, even when the list is too short for that option.
		 */
		private void showOfferDialog(final ArrayList<Deal> deals,LinkedHashMap<String,Object> object){
			final Dialog dialog = new CampaignDialog(context,WindowManager.LayoutParams.WRAP_CONTENT,R.color.white,false);
			View row = ((Activity)context).getLayoutInflater().inflate(R.layout.settings_dialog, null);
			LinearLayout contentFrame = (LinearLayout)dialog.findViewById(R.id.content_frame);
			contentFrame.addView(row);

			TextView tvChangePass, tvChangeName,tvSecurePayout,titleTV,freeOptionTV,halfOffOptionTV;
			ImageView imgView;
			tvChangePass = (TextView)dialog.findViewById(R.id.tvChangePassword);
			tvChangeName = (TextView)dialog.findViewById(R.id.tvChangeName);
			tvSecurePayout = (TextView)dialog.findViewById(R.id.tvSecurePayout);

			titleTV = (TextView)dialog.findViewById(R.id.textTitle);
			imgView = (ImageView)dialog.findViewById(R.id.dialogIV);
			freeOptionTV = (TextView)dialog.findViewById(R.id.tvUpdateAge);
			halfOffOptionTV = (TextView)dialog.findViewById(R.id.tvUpdateReferer);


			tvChangePass.setVisibility(View.GONE);
			tvChangeName.setVisibility(View.GONE);
			tvSecurePayout.setVisibility(View.GONE);

			((TableRow)dialog.findViewById(R.id.tr)).setVisibility(View.VISIBLE);
			dialog.setTitle(context.getString(R.string.payout_options));
			// A fresh session for the redeemability checks in this dialog's listeners.
			final UserSession userSession = new UserSession(context);
			
			
			freeOptionTV.setText(context.getString(R.string.get_this_free));
			halfOffOptionTV.setText(context.getString(R.string.fifty_off));
			// A failed launch, such as a null or unparseable URL or no matching activity, is
			// caught and only printed.
			imgView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						String offerUrl = deals.get(0).offerUrl;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(offerUrl));					    
						context.startActivity(intent);

						dialog.dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			});


			String url = (String)object.get("imgUrl");




			if(url != null && url.trim().length() > 0)
				ImageLoader.getInstance().displayImage(url, imgView,imageOptions);


			titleTV.setText(Html.fromHtml(deals.get(0).title));
			// A click starts a five-second window in which the free option stays disabled, which
			// absorbs repeated taps while the dialog closes.
			freeOptionTV.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(deals.size() > 0){
						final Deal deal = deals.get(0);

						freeOptionTV.setEnabled(false);
						freeOptionTV.postDelayed(new Runnable() {

							@Override
							public void run() {
								freeOptionTV.setEnabled(true);
							}
						}, 5000);

						pendingAction = 3;
						selectedPlan = deal;
						if(DealRedeemer.checkRedeemable(context, userSession, RechargePayoutController.this) == 0){
							payWithGiftcard(deal);
						}
					}

					dialog.dismiss();
				}
			});



			halfOffOptionTV.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The second option exists only when the card has at least two deals. With a
					// single deal, a tap just closes the dialog.
					if(deals.size() > 1){
						final Deal deal = deals.get(1);

						freeOptionTV.setEnabled(false);
						freeOptionTV.postDelayed(new Runnable() {

							@Override
							public void run() {
								freeOptionTV.setEnabled(true);
							}
						}, 5000);
						pendingAction = 3;
						selectedPlan = deal;
						if(DealRedeemer.checkRedeemable(context, userSession, RechargePayoutController.this) == 0){
							payWithGiftcard(deal);
						}


					}
					dialog.dismiss();
				}
			});
			
			dialog.show();
		}

		@Override
		public OfferViewHolder onCreateViewHolder(ViewGroup viewGroup, int index) {
			View view = ((Activity)context).getLayoutInflater().inflate(R.layout.gift_pager_row, viewGroup, false);
			return new OfferViewHolder(view);
		}

		@Override
		public void onBindViewHolder(OfferViewHolder holder, int index) {
			// The item is captured final so the click listener opens the offer that was bound, not
			// whatever index the holder later shows.
			final LinkedHashMap<String, Object> item = giftCards.get(index); 

			holder.offerImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					showOfferDialog((ArrayList<Deal>)item.get("value"),item);
				}
			});		

			holder.descText.setText(Html.fromHtml(((ArrayList<Deal>)item.get("value")).get(0).goalType));

			String url = (String)item.get("imgUrl");

			if(url != null && url.trim().length() > 0)
				ImageLoader.getInstance().displayImage(url, holder.offerImage,imageOptions);


		}

		@Override
		public int getItemCount() {
			return giftCards.size();
		}

	}



	/**
	 * Holds the image and description views of one gift_pager_row item, looked up once per holder.
	 */
	static class OfferViewHolder extends RecyclerView.ViewHolder{
		ImageView offerImage;
		TextView descText;



		public OfferViewHolder(View itemView) {
			super(itemView);
			offerImage = (ImageView)itemView.findViewById(R.id.offerIV);
			descText = (TextView)itemView.findViewById(R.id.descTV);

		}
	}


	/**
	 * Pager over one card's deals, with pages built in code rather than inflated: each page is a
	 * CardView holding a centred price. A tap records pendingAction 2 and the deal, then calls
	 * processPayout only when DealRedeemer.checkRedeemable returns 0.
	 */
	class PayoutPagerAdapter extends PagerAdapter{
		private ArrayList<Deal> plans;

		public PayoutPagerAdapter(ArrayList<Deal> offerdata) {
			super();
			plans = offerdata;
		}


		@Override
		public int getCount() {
			return plans.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final Deal deal = plans.get(position);
			CardView card = new CardView(context);
			LinearLayout textLayout = new LinearLayout(context);
			textLayout.setGravity(Gravity.CENTER);
			TextView priceTV = new TextView(context);
			priceTV.setGravity(Gravity.CENTER);
			priceTV.setSingleLine();
			priceTV.setTextSize(context.getResources().getDimension(R.dimen.abc_text_size_eleven));
			priceTV.setCompoundDrawablePadding(8);

			// An empty or "mojo" currency shows a coin icon before the plain amount, in the same
			// way as the data-plan rows.
			if(userSession.getCurrencyCode().equalsIgnoreCase("mojo") || userSession.getCurrencyCode().equals("")){

				priceTV.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.menu_coin), null, null, null);
				priceTV.setText(deal.amount + "");

			}
			else{
				// A non-empty iconText on the deal replaces the session's currency code in front
				// of the amount. Both forms are rendered as HTML.
				if(deal.iconText.length() > 0){
					priceTV.setText(Html.fromHtml(deal.iconText + deal.amount));
				}
				else{
					priceTV.setText(Html.fromHtml("<big>" + userSession.getCurrencyCode() + "</big> " + deal.amount));
				}
			}


			TextViewUtils.applyBold(priceTV, context);
			textLayout.addView(priceTV);



			// The text layout fills the card, so the whole card area is the tap target set just
			// below.
			card.addView(textLayout,new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			textLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					pendingAction = 2;
					selectedPlan = deal;
					if(DealRedeemer.checkRedeemable(context, userSession, RechargePayoutController.this) == 0){
						processPayout(deal);
					}


				}
			});

			// The card is both added to the container and returned as the page key, so
			// isViewFromObject matches pages by identity.
			container.addView(card, 0);
			return card;
		}



		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Each page takes 0.3 of the pager's width, so about three prices show side by side.
		 */
		@Override
		public float getPageWidth(int position) {

			return 0.3f;
		}






		/**
		 * Returns POSITION_NONE when the label is null or negative, otherwise the label parsed as
		 * the position. A non-numeric label throws NumberFormatException.
		 */
		@Override
		public int getItemPosition(Object object) {
			String label = ((DealFragment)object).getLabel();
			int index = POSITION_NONE;

			if(label != null){
				index = Integer.parseInt(label);
				if(index < 0)
					return POSITION_NONE;
			}

			return index;
		}


	}


	/**
	 * Routes a deal to its payout form once the wallet covers deal.amount. For example, a balance
	 * of 40 against an amount of 50 shows the insufficient-balance message. Checks run in order:
	 * payType "paypal", goalType "Paytm", payType "giftcard", payType "coupon", and otherwise an
	 * update-app message. The paypal, Paytm and gift-card forms all reuse the password_change
	 * layout and submit through submitPaypalRequest. Coupon goes to the two-step showPayoutForm
	 * instead.
	 */
	public void processPayout(Deal deal){

		if(context != null){
			((MainFragmentActivity)context).hideProgressDialog();




			if(userSession.getWalletBalance() >= deal.amount){

				if(deal.payType.equals("paypal")){
					final Dialog dialog = new CampaignDialog(context,WindowManager.LayoutParams.WRAP_CONTENT,R.color.white,false);

					View row = ((Activity)context).getLayoutInflater().inflate(R.layout.password_change, null);
					LinearLayout contentFrame = (LinearLayout)dialog.findViewById(R.id.content_frame);
					contentFrame.addView(row);
					dialog.setTitle(context.getString(R.string.payment_details));

					final EditText textBox1, textBox2;
					final TextView textView1,textView2;

					textBox1 = (EditText)dialog.findViewById(R.id.etoldPass);
					textBox2 = (EditText)dialog.findViewById(R.id.etnewPass);
					textView2 = (TextView)dialog.findViewById(R.id.tvnewpass);
					textView1 = (TextView)dialog.findViewById(R.id.tvoldpass);
					textView1.setText(context.getString(R.string.paypal_email));

					// The first box takes an email address and is prefilled with the saved paypal
					// email.
					textBox1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					textBox2.setText("");

					textBox1.setText(userSession.getPaypalEmail());
					textView2.setText(context.getString(R.string.mojo_password));
					final Button submitButton = (Button)dialog.findViewById(R.id.btChange);
					Button cancelButton = (Button)dialog.findViewById(R.id.btCancel);
					submitButton.setText(context.getString(R.string.payout));

					// Without a password requirement, the password row is hidden and an empty
					// password is posted.
					if(!userSession.isPasswordRequired()){
						textView2.setVisibility(View.GONE);
						textBox2.setVisibility(View.GONE);
					}

					submitButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Map<String, String> params = new LinkedHashMap<String, String>();
							params.put("userId", userSession.getUserId());
							params.put("token", userSession.getToken());
							params.put("auth_token", userSession.getAuthToken());
							// pay_mode repeats the deal's payType, and goalType and goalId tell
							// the server which deal is being paid out.
							params.put("pay_mode", deal.payType);
							params.put("paypal_email", textBox1.getText().toString());
							params.put("password", textBox2.getText().toString());
							params.put("goalType", deal.goalType);
							params.put("goalId", deal.goalId + "");
							params.put("mailVerifedCode", userSession.getEmailVerifyCode());
							params.put("mobile_verified", userSession.getMobileVerified());
							params.put("emailVerified", userSession.getEmailVerified());
							params.put("mobile_code", userSession.getMobileCode());
							submitPaypalRequest(params);
							dialog.dismiss();
						}


					});

					cancelButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					dialog.show();
				}
				else if(deal.goalType.equals("Paytm")){
					// The Paytm branch is chosen by goalType, not payType, so a deal passes here
					// only if its payType is not "paypal".
					final Dialog dialog = new CampaignDialog(context,WindowManager.LayoutParams.WRAP_CONTENT,R.color.white,false);

					View row = ((Activity)context).getLayoutInflater().inflate(R.layout.password_change, null);
					LinearLayout contentFrame = (LinearLayout)dialog.findViewById(R.id.content_frame);
					contentFrame.addView(row);
					dialog.setTitle(context.getString(R.string.payment_details));

					// Paytm uses the etoldPassPaytm box inside the paytmSpl container in place of
					// the plain first box, which is hidden.
					dialog.findViewById(R.id.etoldPass).setVisibility(View.GONE);
					dialog.findViewById(R.id.paytmSpl).setVisibility(View.VISIBLE);
					final EditText textBox1, textBox2;
					final TextView textView1,textView2;

					textBox1 = (EditText)dialog.findViewById(R.id.etoldPassPaytm);
					textBox2 = (EditText)dialog.findViewById(R.id.etnewPass);
					textView2 = (TextView)dialog.findViewById(R.id.tvnewpass);
					textView1 = (TextView)dialog.findViewById(R.id.tvoldpass);
					textView1.setText(context.getString(R.string.paytm_email));

					textBox1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					textBox2.setText("");

					textBox1.setText(userSession.getPaypalEmail());
					textView2.setText(context.getString(R.string.mojo_password));
					final Button submitButton = (Button)dialog.findViewById(R.id.btChange);
					Button cancelButton = (Button)dialog.findViewById(R.id.btCancel);
					submitButton.setText(context.getString(R.string.payout));

					if(!userSession.isPasswordRequired()){
						textView2.setVisibility(View.GONE);
						textBox2.setVisibility(View.GONE);
					}

					final TextView numberTV = (TextView)dialog.findViewById(R.id.numberTV);

					textBox1.addTextChangedListener(new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start, int before,
								int count) {
							// a numeric entry is treated as a phone number
							if(StringUtils.isNumeric(s)){
								numberTV.setVisibility(View.VISIBLE);
							}
							else{
								numberTV.setVisibility(View.GONE);
							}
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {

						}

						@Override
						public void afterTextChanged(Editable s) {

						}
					});

					submitButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Map<String, String> params = new LinkedHashMap<String, String>();
							params.put("userId", userSession.getUserId());
							params.put("token", userSession.getToken());
							params.put("auth_token", userSession.getAuthToken());
							// The user id is sent under both userId and user_id, and pay_mode is
							// fixed to "paytm" whatever the deal's payType.
							params.put("user_id", userSession.getUserId());
							params.put("pay_mode", "paytm");
							params.put("paypal_email", textBox1.getText().toString());
							params.put("password", textBox2.getText().toString());
							params.put("goalType", deal.goalType);
							params.put("goalId", deal.goalId + "");
							params.put("emailVerified", userSession.getEmailVerified());
							params.put("mailVerifedCode", userSession.getEmailVerifyCode());
							params.put("mobile_verified", userSession.getMobileVerified());
							params.put("mobile_code", userSession.getMobileCode());
							submitPaypalRequest(params);
							dialog.dismiss();
						}


					});

					cancelButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					dialog.show();
				}
				else if(deal.payType.equals("giftcard")){
					// Gift-card payout needs only the app password, so the first label and box are
					// hidden.
					final Dialog dialog = new CampaignDialog(context,WindowManager.LayoutParams.WRAP_CONTENT,R.color.white,false);

					View row = ((Activity)context).getLayoutInflater().inflate(R.layout.password_change, null);
					LinearLayout contentFrame = (LinearLayout)dialog.findViewById(R.id.content_frame);
					contentFrame.addView(row);
					dialog.setTitle(context.getString(R.string.payment_details));

					
					dialog.findViewById(R.id.etoldPass).setVisibility(View.GONE);
					dialog.findViewById(R.id.tvoldpass).setVisibility(View.GONE);


					final EditText textBox2;
					final TextView textView2;

					
					textBox2 = (EditText)dialog.findViewById(R.id.etnewPass);
					textView2 = (TextView)dialog.findViewById(R.id.tvnewpass);
					
					textView2.setText(context.getString(R.string.enter_mojo_password));
					final Button submitButton = (Button)dialog.findViewById(R.id.btChange);
					Button cancelButton = (Button)dialog.findViewById(R.id.btCancel);

					submitButton.setText(context.getString(R.string.payout));

					
					
					submitButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// An empty password box blocks the submit with a toast and keeps the
							// dialog open.
							if(!textBox2.getText().toString().equals("")){
								Map<String, String> params = new LinkedHashMap<String, String>();
								params.put("userId", userSession.getUserId());
								params.put("token", userSession.getToken());
								params.put("auth_token", userSession.getAuthToken());
								params.put("pay_mode", deal.payType);
								params.put("goalType", deal.goalType);
								params.put("password", textBox2.getText().toString());
								params.put("goalId", deal.goalId + "");
								params.put("emailVerified", userSession.getEmailVerified());
								params.put("mailVerifedCode", userSession.getEmailVerifyCode());
								params.put("mobile_verified", userSession.getMobileVerified());
								params.put("mobile_code", userSession.getMobileCode());
								submitPaypalRequest(params);
								dialog.dismiss();
							}
							else{
								Toast.makeText(context, context.getString(R.string.enter_valid_password),Toast.LENGTH_LONG).show();
							}
							
						}


					});

					cancelButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					// When no password is needed, the form becomes a confirmation prompt: the
					// title and label change, and the hidden box is set to "1" so the empty check
					// above passes.
					if(userSession.isPasswordRequired()){
						dialog.show();
					}
					else{
						((TextView)dialog.findViewById(R.id.dialogTitle)).setText(context.getString(R.string.information));
						textView2.setText(context.getString(R.string.want_payout));
						textBox2.setText("1");
						textBox2.setVisibility(View.GONE);
						dialog.show();
					}
					
				}
				else if(deal.payType.equals("coupon")){

					// dialogTitle and the coupon form views are found by initLabels, so this
					// branch relies on the other-payouts layout loaded by showOtherPayouts.
					dialogTitle.setText(context.getString(R.string.coupon_payout));
					showPayoutForm(deal);
				}
				else{
					DialogUtils.showMessageDialog(context, context.getString(R.string.update_app_avail_service_msg), true);
				}
			}
			else{
				DialogUtils.showMessageDialog(context, context.getString(R.string.sufficient_mojo_msg), false);
			}
		}
	}

	/**
	 * Gift-card path used by the offer dialog, mirroring processPayout's gift-card branch with the
	 * same balance check, password form and confirmation-prompt fallback. Any payType other than
	 * "giftcard" shows the update-app message. Unlike processPayout, it reads context without a
	 * null check.
	 */
	public void payWithGiftcard(Deal deal){
		((MainFragmentActivity)context).hideProgressDialog();

		if(userSession.getWalletBalance() >= deal.amount){

			// Only gift-card deals can be paid here; other types fall to the update-app message.
			if(deal.payType.equals("giftcard")){
				final Dialog dialog = new CampaignDialog(context,WindowManager.LayoutParams.WRAP_CONTENT,R.color.white,false);

				View row = ((Activity)context).getLayoutInflater().inflate(R.layout.password_change, null);
				LinearLayout contentFrame = (LinearLayout)dialog.findViewById(R.id.content_frame);
				contentFrame.addView(row);
				dialog.setTitle(context.getString(R.string.payment_details));


				dialog.findViewById(R.id.etoldPass).setVisibility(View.GONE);
				dialog.findViewById(R.id.tvoldpass).setVisibility(View.GONE);


				final EditText textBox2;
				final TextView textView2;


				textBox2 = (EditText)dialog.findViewById(R.id.etnewPass);
				textView2 = (TextView)dialog.findViewById(R.id.tvnewpass);

				textView2.setText(context.getString(R.string.enter_mojo_password));
				final Button submitButton = (Button)dialog.findViewById(R.id.btChange);
				Button cancelButton = (Button)dialog.findViewById(R.id.btCancel);

				submitButton.setText(context.getString(R.string.payout));



				submitButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if(!textBox2.getText().toString().equals("")){
							Map<String, String> params = new LinkedHashMap<String, String>();
							params.put("userId", userSession.getUserId());
							params.put("token", userSession.getToken());
							params.put("auth_token", userSession.getAuthToken());
							params.put("pay_mode", deal.payType);
							params.put("goalType", deal.goalType);
							params.put("password", textBox2.getText().toString());
							params.put("goalId", deal.goalId + "");
							params.put("emailVerified", userSession.getEmailVerified());
							params.put("mailVerifedCode", userSession.getEmailVerifyCode());
							params.put("mobile_verified", userSession.getMobileVerified());
							params.put("mobile_code", userSession.getMobileCode());
							submitPaypalRequest(params);
							dialog.dismiss();
						}
						else{
							Toast.makeText(context, context.getString(R.string.enter_valid_password),Toast.LENGTH_LONG).show();
						}

					}


				});

				cancelButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				if(userSession.isPasswordRequired()){
					dialog.show();
				}
				else{
					((TextView)dialog.findViewById(R.id.dialogTitle)).setText(context.getString(R.string.information));
					textView2.setText(context.getString(R.string.want_payout));
					textBox2.setText("1");
					textBox2.setVisibility(View.GONE);
					dialog.show();
				}

			}
			else{
				DialogUtils.showMessageDialog(context, context.getString(R.string.update_app_avail_service_msg), true);
			}
		}
		else{
			DialogUtils.showMessageDialog(context, context.getString(R.string.sufficient_mojo_msg), false);
		}
	}

	/**
	 * Drives the two-step coupon form inside otpRow, with the state chosen by otpSent. Step one
	 * asks for a mobile number, prefilled from the account, and the app password. Step two hides
	 * the number box, shows pendingMobile and asks for the OTP. The confirm button posts step one
	 * to submitPayoutRequest. It posts step two to submitGiftcardRequest for mrupee or to
	 * submitPayoutConfirm for other types.
	 */
	private void showPayoutForm(Deal deal){
		otpRow.setVisibility(View.VISIBLE);
		mobileLabel.setVisibility(View.GONE);
		secondaryField.setText("");
		primaryField.setText("");

		// Both fields were just emptied, so each step starts blank apart from the account mobile
		// prefilled below.
		if(!otpSent){


			secondaryLabel.setText(context.getString(R.string.mojo_password));


			primaryField.setHint(context.getString(R.string.ten_digit_mob));
			secondaryField.setHint(context.getString(R.string.mojo_password));
			secondaryField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			primaryField.setText(userSession.getAccountMobile());



			primaryField.setVisibility(View.VISIBLE);
			primaryLabel.setVisibility(View.VISIBLE);

			secondaryField.setVisibility(View.VISIBLE);
			secondaryLabel.setVisibility(View.VISIBLE);

			// The label depends on whether the number is the account mobile: a matching non-empty
			// number gets enter_mobile_number, and anything else gets enter_otp_msg.
			if(primaryField.getText().toString().equals(userSession.getAccountMobile()) && primaryField.getText().toString().length() > 0){
				primaryLabel.setText(context.getString(R.string.enter_mobile_number));
			}
			else{
				primaryLabel.setText(context.getString(R.string.enter_otp_msg));

			}

			// Keeps that label in step with edits. Unlike the check above, an empty field that
			// matches an empty account mobile gets enter_mobile_number here.
			primaryField.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {

					if(primaryField.getText().toString().equals(userSession.getAccountMobile())){
						primaryLabel.setText(context.getString(R.string.enter_mobile_number));
					}
					else{
						primaryLabel.setText(context.getString(R.string.enter_otp_msg));

					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});



			// With no password required, the hidden field holds "1" so the non-empty check on
			// confirm passes.
			if(!userSession.isPasswordRequired()){
				secondaryField.setVisibility(View.GONE);
				secondaryField.setText("1");
				secondaryLabel.setVisibility(View.GONE);
			}

		}
		else{
			// The OTP step keeps the number out of reach: the primary box is hidden and the stored
			// pendingMobile is only displayed.
			secondaryLabel.setText(context.getString(R.string.enter_recieved_otp));
			mobileLabel.setText(context.getString(R.string.mobile_hash) + pendingMobile);
			secondaryField.setHint(context.getString(R.string.six_digit_otp));
			secondaryField.setInputType(InputType.TYPE_CLASS_TEXT);
			secondaryField.setVisibility(View.VISIBLE);
			secondaryLabel.setVisibility(View.VISIBLE);
			mobileLabel.setVisibility(View.VISIBLE);

			primaryField.setVisibility(View.GONE);
			primaryLabel.setVisibility(View.GONE);

		}

		// The listener is replaced on every call and reads otpSent when tapped, so the step sent
		// always matches the current flag.
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {


				if(otpSent){
					if(!secondaryField.getText().toString().equals("")){
						Map<String, String> params = new LinkedHashMap<String, String>();
						params.put("userId", userSession.getUserId());
						params.put("token", userSession.getToken());
						params.put("auth_token", userSession.getAuthToken());
						params.put("mobile", pendingMobile);
						params.put("otp", secondaryField.getText().toString());
						params.put("goalId", deal.goalId + "");
						params.put("emailVerified", userSession.getEmailVerified());
						params.put("mailVerifedCode", userSession.getEmailVerifyCode());
						params.put("mobile_verified", userSession.getMobileVerified());
						params.put("mobile_code", userSession.getMobileCode());

						// mrupee OTPs go to the gift-card payout path, and all other coupon types
						// go to the mojo payout path.
						if(deal.payType.equals("mrupee")){
							submitGiftcardRequest(params);
						}
						else{
							submitPayoutConfirm(params);
						}

					}
					else{
						Toast.makeText(context, context.getString(R.string.fields_compulsary_msg), Toast.LENGTH_LONG).show();
					}

				}
				else{
					if(!secondaryField.getText().toString().equals("") && !primaryField.getText().toString().equals("")){
						// Stored before the request so the OTP step shows, sends and on success
						// saves the same number.
						pendingMobile = primaryField.getText().toString();
						Map<String, String> params = new LinkedHashMap<String, String>();
						params.put("userId", userSession.getUserId());
						params.put("token", userSession.getToken());
						params.put("auth_token", userSession.getAuthToken());

						params.put("pay_mode", deal.payType);
						params.put("mobile", primaryField.getText().toString());
						params.put("password", secondaryField.getText().toString());
						params.put("goalId", deal.goalId + "");
						params.put("emailVerified", userSession.getEmailVerified());
						params.put("mailVerifedCode", userSession.getEmailVerifyCode());
						params.put("mobile_verified", userSession.getMobileVerified());
						params.put("mobile_code", userSession.getMobileCode());

						submitPayoutRequest(deal,params);
					}
					else{
						Toast.makeText(context, context.getString(R.string.fields_compulsary_msg), Toast.LENGTH_LONG).show();
					}
				}

			}


		});

		// Cancel only hides the row; otpSent and pendingMobile keep their values.
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				otpRow.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Looks up the shared coupon form views in the other-payouts layout and sets their starting
	 * state: a centred label, a phone-type primary box capped at 10 characters, and a hidden
	 * secondary box. showPayoutForm later switches these same views between its two steps.
	 */
	private void initLabels(View dialog){
		dialogTitle = (TextView)dialog.findViewById(R.id.dialogTitle);
		mobileLabel = (TextView)dialog.findViewById(R.id.mobileTV);
		primaryLabel = (TextView)dialog.findViewById(R.id.tvoldpass);
		primaryLabel.setGravity(Gravity.CENTER);
		((LinearLayout)primaryLabel.getParent()).setGravity(Gravity.CENTER);
		primaryField = (EditText)dialog.findViewById(R.id.etoldPass);
		// Phone input type and the length filter apply to every later use of this box, including
		// the mobile step.
		primaryField.setInputType(InputType.TYPE_CLASS_PHONE);
		primaryField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
		secondaryLabel = (TextView)dialog.findViewById(R.id.tvnewpass);
		secondaryLabel.setVisibility(View.GONE);
		secondaryField = (EditText)dialog.findViewById(R.id.etnewPass);
		secondaryField.setVisibility(View.GONE);
		secondaryField.setInputType(InputType.TYPE_CLASS_TEXT);
		otpRow = (TableRow)dialog.findViewById(R.id.otpTR);
		cancelButton = (Button)dialog.findViewById(R.id.btCancel);
		confirmButton = (Button)dialog.findViewById(R.id.btChange);
		confirmButton.setText(context.getString(R.string.submit));
		cancelButton.setText(context.getString(R.string.cancel));

	}

	/**
	 * Handles the recharge button and the contact-picker icon of the recharge layout. Other views
	 * that point here only get the three-second disable.
	 */
	@Override
	public void onClick(View v) {
		// block repeated taps for three seconds
		v.setEnabled(false);
		final View view = v;
		v.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(view != null)
				view.setEnabled(true);
			}
		}, 3000);
		switch(v.getId()){
		case R.id.rechargeTV:
			// Unrated users who have not chosen to be reminded later get the rating prompt instead
			// of a recharge.
			if(userSession.isAppRated() || MainFragmentActivity.remindRateLater){
				if(userSession.isInternational()){
					if(intMobileField.getText().length() == 0){
						AnimationUtils2.showError(context, v, context.getString(R.string.enter_valid_number));
						return;
					}
					else if(operatorSpinner.getSelectedItemPosition() <= 0){
						AnimationUtils2.showError(context, v, context.getString(R.string.select_valid_operator));
						return;
					}
					else if(circleSpinner.getSelectedItemPosition() < 0){
						AnimationUtils2.showError(context, v, context.getString(R.string.enter_valid_amount));
						return;
					}
				}
				else{
					// A domestic number must be exactly 10 characters. International numbers only
					// need to be non-empty, plus a real operator rather than the placeholder and a loaded amount.
					if(mobileField.getText().length() != 10){
						// Circle mode also takes this branch, so it is held to the 10-character
						// number and needs the free amount field.
						AnimationUtils2.showError(context, v, context.getString(R.string.enter_valid_number));
						return;
					}
					else if(amountField.getText().length() <= 0){
						AnimationUtils2.showError(context, v, context.getString(R.string.enter_valid_amount));
						return;
					}
				}

				if(userSession.isPasswordRequired()){

					if(passwordField.getText().length() <= 0){
						AnimationUtils2.showError(context, v, context.getString(R.string.enter_valid_password));
						return;
					}
				}

				// pendingAction 1 records a recharge before the redeemability check, and
				// submitRecharge runs at once only when the check returns 0.
				pendingAction = 1;
				if(DealRedeemer.checkRedeemable(context, userSession, RechargePayoutController.this) == 0){
					submitRecharge();
				}
			}
			else{
				appRater.checkAndPrompt(true);
			}

			break;

		case R.id.pickContactIV:
			try{
				// Request code 1003 brings the picked contact back through handleActivityResult. A
				// failure to start the picker is caught and shows no_data_found.
				Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
				intent.setType(CommonDataKinds.Phone.CONTENT_TYPE);
				((Activity)context).startActivityForResult(intent,1003);
			}
			catch(Exception e){
				AnimationUtils2.showError(context, v, context.getString(R.string.no_data_found));
			}


			break;
		}

	}

	/**
	 * Expects the host activity to pass its results in. Apart from the account picker's cancel
	 * toast, only RESULT_OK is acted on, and codes 1001 and 1002 are both handed to
	 * accountHelper.handleResult.
	 */
	public void handleActivityResult(int reqCode,int result, Intent data){
		// 1000: account picker, 1001/1002: account authorization, 1003: contact picker
		if (reqCode==1000 ){
			if (result == Activity.RESULT_OK) {
				// Stores the picked account name, saves it through the helper and mirrors it to
				// the session. The progress dialog shown afterwards is not hidden by this method.
				accountHelper.accountName = data.getStringExtra(
						AccountManager.KEY_ACCOUNT_NAME);


				accountHelper.saveAccount(context);
				userSession.setGoogleAccount(accountHelper.accountName);
				((MainFragmentActivity)context).showProgressDialog();		              
			} else if (result == Activity.RESULT_CANCELED) {
				Toast.makeText(context, "You must pick an account",Toast.LENGTH_SHORT).show();
			}		          

		}
		else if(reqCode == 1001){
			if(result == Activity.RESULT_OK){
				accountHelper.handleResult(result,data);
			}
		}
		else if(reqCode == 1002){
			if(result == Activity.RESULT_OK){
				accountHelper.handleResult(result,data);
			}
		}
		else if(reqCode == 1003){
			if(result == Activity.RESULT_OK){
				Uri contactData = data.getData();
			    String phoneColumn[]={CommonDataKinds.Phone.NUMBER};
			    CursorLoader loader = new CursorLoader(context, contactData, phoneColumn, null, null, null);
			    // loadInBackground runs the query on the calling thread. The first row's number is
			    // read and the cursor closed.
			    Cursor c = loader.loadInBackground();            
			    c.moveToFirst();

			    String contact = c.getString(c.getColumnIndex(CommonDataKinds.Phone.DATA1));
			    c.close();
			    
			    // International numbers are normalised against the shown country prefix, and
			    // domestic ones with an empty prefix.
			    if(userSession.isInternational()){
			    	intMobileField.setText(AnimationUtils2.normalizeNumber(contact, countryCodeLabel.getText().toString()));	
			    }
			    else{
			    	mobileField.setText(AnimationUtils2.normalizeNumber(contact, ""));
			    }
			    
			}
		}
	}

	/**
	 * Entry point for the other-payouts dialog. The dialog is shown first, then the session, rater
	 * and account helper are set before initViews, because the listeners wired there read them.
	 */
	public void showOtherPayouts(Context context){
		this.context = context;
		final CampaignDialog dialog = new CampaignDialog(context,0.6f,R.color.gray_e,true);
		View row = ((Activity)context).getLayoutInflater().inflate(R.layout.other_payout_layout, null);

		LinearLayout contentFrame = (LinearLayout)dialog.findViewById(R.id.content_frame);
		contentFrame.addView(row);
		dialog.init();
		dialog.show();




		// Set after the dialog is shown but before initViews, which is the first code here to read
		// them.
		userSession = new UserSession(context);
		appRater = new AppRater(context);

		accountHelper = AccountHelper.attach(this);
		initViews(row);



	}
	
	/** Binds the controller to a screen without a dialog, for the deal pager's pages that redeem through it. */
	public void attach(Context context){
		this.context = context;
		userSession = new UserSession(context);
		appRater = new AppRater(context);
		accountHelper = AccountHelper.attach(this);
	}

	/**
	 * Shows the recharge layout in a dialog, then sets the session, rater and account helper
	 * before initRechargeViews, whose mode choice and title read the session.
	 */
	public void showRechargeDialog(Context context, String title){
		this.context = context;
		final Dialog dialog = new CampaignDialog(context,WindowManager.LayoutParams.WRAP_CONTENT,R.color.white,true);
		View row = ((Activity)context).getLayoutInflater().inflate(R.layout.recharge_layout, null);

		LinearLayout contentFrame = (LinearLayout)dialog.findViewById(R.id.content_frame);
		contentFrame.addView(row);
		dialog.show();
		// Recreated on every opening, so mode and balance reflect the session's current values.
		userSession = new UserSession(context);
		appRater = new AppRater(context);
		accountHelper = AccountHelper.attach(this);
		initRechargeViews(row,dialog);
	}
	
	/**
	 * Shows one balance in a wallet dialog. isDataWallet picks between the data balance in MB with
	 * a 100 MB note, and the wallet balance as HTML with the session's minimum balance. The link
	 * labelled recharge only closes the dialog.
	 */
	public void showWalletDialog(Context context, boolean isDataWallet){
		this.context = context;
		final Dialog dialog = new CampaignDialog(context,WindowManager.LayoutParams.WRAP_CONTENT,R.color.white,true);
		View row = ((Activity)context).getLayoutInflater().inflate(R.layout.wallet_layout, null);

		LinearLayout contentFrame = (LinearLayout)dialog.findViewById(R.id.content_frame);
		contentFrame.addView(row);
		dialog.show();
		userSession = new UserSession(context);
		appRater = new AppRater(context);
		accountHelper = AccountHelper.attach(this);
		
		
		
		
		TextView amountTV,rechargeTV,messageTV;
		amountTV = (TextView)dialog.findViewById(R.id.amountTV);
		rechargeTV = (TextView)dialog.findViewById(R.id.rechargeTV);
		messageTV = (TextView)dialog.findViewById(R.id.walletMsgTV);
		
		
		// The data note gives a fixed 100 MB minimum, while the wallet note takes its minimum from
		// the session.
		if(isDataWallet){
			dialog.setTitle(context.getString(R.string.data));
			amountTV.setText(userSession.getDataBalanceMb() + " MB");
			messageTV.setText("You must have minimum 100 MB to redeem data balance to your wallet.");
		}
		else{
			dialog.setTitle(context.getString(R.string.wallet));
			amountTV.setText(Html.fromHtml(userSession.getBalanceHtml()));
			messageTV.setText("You need to have a minimum balance of Rs." + userSession.getMinBalance() + " in your wallet to com.lanbefen.freemobile.");
		}
		
		
		
		// Closes the dialog only; no recharge form is opened from here.
		rechargeTV.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		TextViewUtils.applyFont(amountTV,context);
	}

	/**
	 * Sets only context and userSession, which are all that fetchDataWallet and its plan rows
	 * read; appRater and accountHelper keep their earlier values.
	 */
	public void openDataWallet(MainFragmentActivity activity){
		context = activity;
		userSession = new UserSession(context);		
		fetchDataWallet(activity);
	}	
	
	/**
	 * Reads the recharge form and posts a recharge. In circle and domestic modes, the operator and
	 * circle codes come from string arrays indexed by spinner position. International mode instead
	 * takes the operator id and the amount and currency from the loaded lists, ignoring the typed
	 * amount. Example: with operator position 2 and amount position 0, the request carries
	 * operators[2].id and rechargeValues[0].operatorValue.
	 */
	public void submitRecharge(){

		if(context != null){
			((MainFragmentActivity)context).showProgressDialog();

			String password,amount,mobile,circle,operator,currencyCode,countryCode,intMobile;
			password = passwordField.getText().toString();
			amount = amountField.getText().toString();
			mobile = mobileField.getText().toString();
			countryCode =countryCodeLabel.getText().toString();
			intMobile = intMobileField.getText().toString();
			
			int pos = 0,circlePos = 0,circleOperatorPos = 0;

			// Only the positions each mode uses are read; the others stay 0.
			if(userSession.isCircleMode()){
				circleOperatorPos = circleOperatorSpinner.getSelectedItemPosition();
				circlePos = circleSpinner.getSelectedItemPosition();
			}
			else if(userSession.isInternational()){
				circlePos = circleSpinner.getSelectedItemPosition();
				pos = operatorSpinner.getSelectedItemPosition();
			}
			else{
				pos = operatorSpinner.getSelectedItemPosition();
			}


			// Without a password requirement, an empty password is sent whatever was typed.
			if(userSession.isPasswordRequired()){

				if(password == null){
					password = "";
				}
			}
			else{
				password = "";
			}
			// Circle and operator codes share positions with the spinners' entries, so the code
			// arrays must list the same items in the same order.
			if(userSession.isCircleMode()){
				operator = context.getResources().getStringArray(R.array.acharya_operator_code)[circleOperatorPos];
				circle = context.getResources().getStringArray(R.array.acharya_circle_code)[circlePos];

				
				
				if(mobile == null){
					mobile = "";
				}

				currencyCode = "";
			}
			else if(userSession.isInternational()){
				// The typed amount is replaced by the chosen recharge value, and its currency is
				// sent as currency_code.
				operator = operators.get(pos).id;
				amount = rechargeValues.get(circlePos).operatorValue;
				currencyCode = rechargeValues.get(circlePos).currency;
				
				if(countryCode == null)
					mobile = "";
				else
					mobile = intMobile;
				circle = "";
				
			}
			else{
				operator = context.getResources().getStringArray(R.array.operator_code)[pos];
				currencyCode = "";
				circle = "";

				if(mobile == null){
					mobile = "";
				}

			}


			// Circle and domestic modes send empty currency_code values, and domestic and
			// international modes send an empty circle.
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("userId", userSession.getUserId());
			params.put("token", userSession.getToken());
			params.put("auth_token", userSession.getAuthToken());
			params.put("pay_mode", "com.lanbefen.freemobile");
			params.put("password", password);
			params.put("mobile", mobile);
			params.put("amount", amount);
			params.put("currency_code", currencyCode);
			params.put("operator", operator);
			params.put("circle", circle);
			params.put("emailVerified", userSession.getEmailVerified());
			params.put("mailVerifedCode", userSession.getEmailVerifyCode());
			params.put("mobile_verified", userSession.getMobileVerified());
			params.put("mobile_code", userSession.getMobileCode());   

			ApiClient.getInstance(context).post(userSession.getBaseUrl() + userSession.getRechargePath(), params, new ApiCallback() {

				@Override
				public void onResponse(String response) {

					if(context != null){
						if(response == null){
							try {
								DialogUtils.showNoInternetDialog(context);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						else{
							try{
								JSONObject json = new JSONObject(response);
								String msg = json.optString("message");
								String status = json.optString("status");

								// Status "0" and "3" show the message and store the payout
								// verification type. "3" also clears accountHelper.accountName for
								// provider "1" or calls aa.b().c() for provider "2".
								if(status.equals("2")){
									DialogUtils.showSessionExpiredDialog(context);
								}
								else if(status.equals("0")){
									DialogUtils.showMessageDialog(context, msg, false);
									userSession.setPayoutVerificationType(json.optString("payoutVerificationType"));
								}
								else if(status.equals("3")){
									DialogUtils.showMessageDialog(context, msg, true);
									userSession.setPayoutVerificationType(json.optString("payoutVerificationType"));
									if(userSession.getAccountProvider().equals("1")){
										accountHelper.accountName = null;
									}
									else if(userSession.getAccountProvider().equals("2")){
										aa.b().c();
									}

								}
								else{
									// Any other status shows the message, and status "1" also
									// stores the verification type and the new wallet balance from
									// "amount".
									DialogUtils.showMessageDialog(context, msg, true);
									if(status.equals("1")){

										userSession.setPayoutVerificationType(json.optString("payoutVerificationType"));
										userSession.setWalletBalance(json.getString("amount"));
									}
								}





							}
							catch(Exception e){
							}
						}

						((MainFragmentActivity)context).hideProgressDialog();
					}
				}
			});
		}


	}
	
	
	
	/**
	 * Spinner adapter over rechargeValues that shows each value's operatorValue. It holds the same
	 * list object the controller clears and refills.
	 */
	class RechargeValueAdapter extends BaseAdapter{
		private ArrayList<RechargeValue> values;
		

		public RechargeValueAdapter(ArrayList<RechargeValue> values) {
			super();
			this.values = values;
		}



		public RechargeValue getValue(int pos){
			return values.get(pos);
		}

		@Override
		public int getCount() {
			return values.size();
		}

		@Override
		public Object getItem(int pos) {
			return getValue(pos);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
		/**
		 * Dropdown rows are inflated fresh for every position, so each always shows its own value.
		 */
		@Override
		public View getDropDownView(int pos, View convertView, ViewGroup parent) {
			View view  = ((Activity)context).getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null);
			RechargeValue data = getValue(pos);
			
			TextView textView1 = (TextView)view.findViewById(android.R.id.text1);
			textView1.setPadding(7, 7, 7, 7);
			textView1.setText(data.operatorValue);

			return view;
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {



			// The text is set only when a view is inflated here; a passed-in view is returned as
			// it is.
			if(convertView == null){

				convertView  = ((Activity)context).getLayoutInflater().inflate(R.layout.custom_spinner, null);

				RechargeValue data = getValue(pos);
				TextView textView1 = (TextView)convertView.findViewById(R.id.text1);
				textView1.setPadding(7, 7, 7, 7);
				textView1.setText(data.operatorValue);
			}

			return convertView;


		}
	}
	
	/**
	 * Spinner adapter over operators that shows each operator's name, with the "Select Any"
	 * placeholder first once loaded.
	 */
	class OperatorSpinnerAdapter extends BaseAdapter{
		private ArrayList<Operator> operators;

		public OperatorSpinnerAdapter(ArrayList<Operator> operators) {
			super();
			this.operators = operators;
		}



		public Operator getOperator(int pos){
			return operators.get(pos);
		}

		@Override
		public int getCount() {
			return operators.size();
		}

		@Override
		public Object getItem(int pos) {
			return getOperator(pos);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
		@Override
		public View getDropDownView(int pos, View convertView, ViewGroup parent) {
			View view  = ((Activity)context).getLayoutInflater().inflate(android.R.layout.simple_spinner_dropdown_item, null);
			Operator op = getOperator(pos);
			
			TextView textView1 = (TextView)view.findViewById(android.R.id.text1);
			textView1.setPadding(7, 7, 7, 7);
			textView1.setText(op.name);

			return view;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {



			if(convertView == null){

				convertView  = ((Activity)context).getLayoutInflater().inflate(R.layout.custom_spinner, null);

				Operator op = getOperator(pos);
				TextView textView1 = (TextView)convertView.findViewById(R.id.text1);
				textView1.setPadding(7, 7, 7, 7);
				textView1.setText(op.name);
			}

			return convertView;


		}
	}
	
	/**
	 * One operator as sent by the server, with every field a string. The fields default to empty,
	 * so the placeholder has an empty id.
	 */
	class Operator{
		String id  = "",name = "",countryId = "",checkMobileAccepted = "";
	}
	
	/**
	 * One recharge amount for an operator. operatorValue is both shown in the spinner and sent as
	 * the amount, and currency is sent as currency_code.
	 */
	class RechargeValue{
		String operatorId = "",checkMobileAccepted = "",currency = "",operatorValue = "";
	}
}
