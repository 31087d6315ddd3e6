/*
 * Shows a list of social-sharing deals and rewards the user once a share finishes. The list is
 * backed by the shared UserSession.deals list, which loadDeals clears and refills from the server
 * on every resume. Each row's share button dispatches on the static loginType: Facebook share
 * dialog, Twitter login then tweet composer, Google+ share on a worker thread, or a direct claim.
 * Results come back through SDK callbacks or onActivityResult and end in claimReward, which posts
 * the deal id saved in dealId at click time. The Google client is built in onCreateView, connected
 * in onStart and disconnected in onStop, and mSignInProgress with mSignInClicked tracks its
 * sign-in across those callbacks.
 */
package com.lanbefen.freemobile.deal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.DealItem;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.ResponseParser;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class SocialDealFragment extends CleanupFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<People.LoadPeopleResult> {
    /**
     * Assigned in onCreateView and assigned again on every getView call; every request builder
     * reads its user id, tokens and endpoint paths from whichever instance is current.
     */
    UserSession session;
    /**
     * Static, so the value is shared by every instance of this fragment. The share switch treats 1
     * as Facebook, 2 as Twitter, 3 as Google and 4 as a direct claim; any other value makes the
     * share button do nothing but lock itself for five seconds.
     */
    public static int loginType;
    /**
     * Sent as "type" when loading deals and as "socialType" when claiming or submitting a profile.
     * The value "facebook" turns on Facebook setup in onCreateView, and a null or empty value
     * makes onResume leave the page instead of loading.
     */
    public static String socialType;
    private ListView dealList;
    private DealAdapter adapter;
    private TextView emptyView;
    /**
     * Static hand-off between a row click and shareWithPhoto, which may run only after a Google
     * sign-in round trip; whichever row was clicked last wins.
     */
    private static String shareTitle;
    /**
     * Used by shareWithPhoto both as the address of the image to download and, if building the
     * image share fails, as the link to share.
     */
    private static String shareLink;
    /**
     * Written from the clicked item's id on every share click, so claimReward always refers to the
     * most recently clicked row, even when the claim arrives later through a callback.
     */
    private String dealId;
    /**
     * Remembers the Twitter button of the clicked row so onActivityResult can forward results to
     * it; it stays null until a Twitter share is started.
     */
    private TwitterLoginButton twitterButton;
    /* Request code used to invoke sign in user interactions. */
    private static final int RC_SIGN_IN = 5533;
    /* Client used to interact with Google APIs. */
    private GoogleApiClient mGoogleApiClient;
    /* Resolution intent and error code from the last onConnectionFailed callback, used to resolve the failure
             * when the user clicks sign-in.
             */
    private PendingIntent mSignInIntent;
    /**
     * Error code from the last connection failure, read by createPlayServicesDialog to decide
     * between the Play services dialog and the plain alert.
     */
    private int mSignInError;
    /* Current sign-in state: STATE_DEFAULT, STATE_SIGN_IN or STATE_IN_PROGRESS. */
    private int mSignInProgress;
    /* Request code of the Google+ share intent. */
    private static final int RC_PLUS_SHARE = 5534;
    /**
     * Set when the user asks for Google sign-in and cleared when acted on: onConnected submits the
     * profile and RC_SIGN_IN success starts the pending share. It is set again before the
     * reconnect in onActivityResult, so the next onConnected submits the profile.
     */
    private boolean mSignInClicked = false;
    /**
     * Created only by initFacebook, so it stays null unless socialType is "facebook"; every use is
     * null-checked.
     */
    private CallbackManager callbackManager;
    /**
     * Created together with callbackManager in initFacebook; its share callback is what claims the
     * reward after a Facebook share.
     */
    private ShareDialog shareDialog;

    /**
     * Binds deal rows over the list passed in, which onCreateView gives as UserSession.deals
     * itself, so notifyDataSetChanged picks up changes made to that shared list.
     */
    class DealAdapter extends ArrayAdapter<DealItem> {
        /**
         * Memory and disk caching with EXIF orientation honoured and a 300 ms fade-in, shared by
         * every row of this adapter.
         */
        private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        public DealAdapter(Context context, ArrayList<DealItem> dealsArrayList) {
            super(context, R.layout.list_row_social_layout, dealsArrayList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Replaces the fragment's session field on each bind, so submitSocialProfile and
            // claimReward use the instance made by the latest getView.
            session = new UserSession(getActivity());
            final DealItem item = getItem(position);
            // Final because the anonymous click listeners and runnables below capture the holder.
            final
            ViewHolder viewHolder;
            // A new row view is inflated only when none is recycled; the looked-up children are
            // kept in the tag so reused rows skip findViewById.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_row_social_layout, parent, false);
                viewHolder.title = (TextView) convertView.findViewById(R.id.tvApp);
                viewHolder.rewardText = (TextView) convertView.findViewById(R.id.tvreward);
                viewHolder.detailsText = (TextView) convertView.findViewById(R.id.tvDetails);
                viewHolder.selectButton = (TextView) convertView.findViewById(R.id.btSelect);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.row_icon);
                viewHolder.difficultyText = (TextView) convertView.findViewById(R.id.tvDifficulty);
                viewHolder.difficultyText.setVisibility(View.GONE);
                viewHolder.googleButton = (SignInButton) convertView.findViewById(R.id.sign_in_button);
                viewHolder.facebookButton = (LoginButton) convertView.findViewById(R.id.login_button);
                viewHolder.twitterButton = (TwitterLoginButton) convertView.findViewById(R.id.twitter_login_button);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }


            // Hidden again on every bind, not only at inflation, so a recycled row never shows the
            // difficulty label.
            viewHolder.difficultyText.setVisibility(View.GONE);
            viewHolder.title.setText(item.title);
            viewHolder.detailsText.setText(item.details);


            viewHolder.selectButton.setText(getString(R.string.share_txt));
            // When the currency name matches the compared literal ignoring case, or is empty, a
            // coin icon precedes the bare reward; any other name is written before the reward and
            // the combined text is parsed as HTML.
            if ((session.getCurrencyName()
                    .equalsIgnoreCase("mojo"))
                    || (session.getCurrencyName().equals(
                    ""))) {
                viewHolder.rewardText
                        .setCompoundDrawablesWithIntrinsicBounds(
                                getResources()
                                        .getDrawable(
                                                R.drawable.menu_coin),
                                null, null, null);
                viewHolder.rewardText.setText(item.reward);
            } else {
                viewHolder.rewardText
                        .setText(Html.fromHtml(session
                                .getCurrencyName() + " " + item.reward));
            }
            // Google (3) with a disconnected client shows the Google sign-in button, and Facebook
            // (1) without a current access token shows the Facebook login button, each in place of
            // the share button. In every other case all sign-in buttons are hidden and share is
            // shown. The first two branches leave the other buttons as the layout or an earlier
            // bind set them, and any exception is only printed, leaving the row's visibility as it
            // was.
            try {
                if (loginType == 3 && !mGoogleApiClient.isConnected()) {
                    viewHolder.googleButton.setVisibility(View.VISIBLE);
                    viewHolder.selectButton.setVisibility(View.GONE);
                } else if (loginType == 1 && AccessToken.getCurrentAccessToken() == null) {
                    viewHolder.facebookButton.setVisibility(View.VISIBLE);
                    viewHolder.selectButton.setVisibility(View.GONE);
                } else {
                    viewHolder.googleButton.setVisibility(View.GONE);
                    viewHolder.facebookButton.setVisibility(View.GONE);
                    viewHolder.twitterButton.setVisibility(View.GONE);
                    viewHolder.selectButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Locks the login button and shows the progress dialog for five seconds. The timer is
            // posted on the share button's view, and the hide is skipped if the fragment has no
            // activity by then.
            viewHolder.facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disable the button for five seconds
                    viewHolder.facebookButton.setEnabled(false);
                    ((MainFragmentActivity) getActivity()).showProgressDialog();
                    viewHolder.selectButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.facebookButton.setEnabled(true);
                            if (getActivity() != null)
                                ((MainFragmentActivity) getActivity()).hideProgressDialog();
                        }
                    }, 5000);

                }
            });
            // Registered on every bind; without callbackManager, which only exists for the
            // Facebook type, the login result would not reach facebookLoginCallback.
            if (callbackManager != null)
                viewHolder.facebookButton.registerCallback(callbackManager, facebookLoginCallback);
            // Same five-second lock as the Facebook button, after which sign-in is started only
            // when the client is neither connecting nor connected.
            viewHolder.googleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disable the button for five seconds
                    viewHolder.googleButton.setEnabled(false);
                    ((MainFragmentActivity) getActivity()).showProgressDialog();
                    viewHolder.selectButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewHolder.googleButton.setEnabled(true);
                            if (getActivity() != null)
                                ((MainFragmentActivity) getActivity()).hideProgressDialog();
                        }
                    }, 5000);
                    // While a connection attempt is running a toast is shown instead; if the
                    // client is already connected the click does nothing beyond the lock.
                    if (!mGoogleApiClient.isConnecting()) {
                        if (!mGoogleApiClient.isConnected()) {
                            // Saves this row's share data so the share started after sign-in
                            // succeeds (RC_SIGN_IN in onActivityResult) uses the item that was
                            // clicked.
                            shareTitle = item.shareTitle;
                            shareLink = item.shareUrl;
                            // Set a flag to true to resolve the connection after the sign-in intent flow completes in onActivityResult
                            mSignInClicked = true;
                            // Starts a second five-second disable of the same button, overlapping
                            // the first timer; the button comes back when either timer fires.
                            viewHolder.googleButton.setEnabled(false);

                            viewHolder.googleButton.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    viewHolder.googleButton.setEnabled(true);
                                }
                            }, 5000);

                            // Begin sign-in process
                            startGoogleSignIn();
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.connecting_google_plus_msg), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Runs after the Twitter login started by the share button's performClick. On success
            // it asks for the user's details and submits them as a profile. It then opens the
            // tweet composer with the item's title and URL under request code 141, which
            // onActivityResult answers by claiming on RESULT_OK. Both failure callbacks do
            // nothing.
            viewHolder.twitterButton.setCallback(new com.twitter.sdk.android.core.e<com.twitter.sdk.android.core.u>() {
                @Override
                public void a(com.twitter.sdk.android.core.k<com.twitter.sdk.android.core.u> result) {
                    new com.twitter.sdk.android.core.n(result.a).c()
                            .show(result.a.a(), false, false, false, new com.twitter.sdk.android.core.e<com.twitter.sdk.android.core.a.i>() {
                        @Override
                        public void a(com.twitter.sdk.android.core.k<com.twitter.sdk.android.core.a.i> result) {
                            // The four values read here are passed on as the profile's name,
                            // email, friend count and location; dob and gender are sent as empty
                            // strings.
                            String name = result.a.z.d;
                            String email = result.a.z.a;
                            // Concatenating with "" turns the count into the String that the
                            // request parameters need.
                            String friendsCount = "" + result.a.z.b;
                            String location = result.a.z.c;
                            submitSocialProfile(name, "", email, friendsCount, "", location);
                        }

                        @Override
                        public void a(com.twitter.sdk.android.core.r exception) {

                        }
                    });
                    try {
                        // An invalid share URL throws MalformedURLException before the composer
                        // starts, so nothing is tweeted and no reward is claimed; the profile
                        // request above has already been sent.
                        Intent tweetIntent = new com.twitter.sdk.android.tweetcomposer.o.a_2(getActivity())
                                .a(item.shareTitle)
                                .a(new URL(item.shareUrl))
                                .a();
                        startActivityForResult(tweetIntent, 141);
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void a(com.twitter.sdk.android.core.r exception) {

                }
            });
            // Locks the share button for five seconds and shows progress. When the timer fires,
            // progress is hidden only for types other than 1 and 2, so Facebook and Twitter shares
            // keep the dialog until something else hides it, such as claimReward's reply or
            // onPause.
            viewHolder.selectButton
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // Disable the button for five seconds
                            viewHolder.selectButton.setEnabled(false);
                            ((MainFragmentActivity) getActivity()).showProgressDialog();
                            viewHolder.selectButton.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (loginType != 2 && loginType != 1 && getActivity() != null)
                                        ((MainFragmentActivity) getActivity()).hideProgressDialog();
                                    viewHolder.selectButton.setEnabled(true);
                                }
                            }, 5000);
                            // Recorded before dispatching so any later claim, whether direct or
                            // from a callback, sends this row's id.
                            dealId = "" + item.id;
                            switch (loginType) {
                                case 1: //facebook
                                    try {
                                        shareViaFacebook();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 2://twitter

                                    // Kept before the click so the Twitter login result, delivered
                                    // through onActivityResult, can be forwarded to the button
                                    // that started it.
                                    twitterButton = viewHolder.twitterButton;
                                    viewHolder.twitterButton.performClick();
                                    break;
                                case 3://Google
                                    // Stored in the static fields because shareWithPhoto takes no
                                    // arguments and reads them from there.
                                    shareTitle = item.shareTitle;
                                    shareLink = item.shareUrl;
                                    // shareWithPhoto downloads a file and writes to storage, so it
                                    // runs on its own thread instead of the main thread.
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            shareWithPhoto();
                                        }
                                    });
                                    thread.start();
                                    break;
                                // No external share is needed for this type, so the reward is
                                // claimed straight away.
                                case 4:
                                    claimReward();
                                    break;
                            }

                        }
                    });
            // An image is requested only when the row has an icon view and a non-blank URL;
            // otherwise the view keeps whatever it showed before, including a recycled row's icon.
            if (viewHolder.iconView != null && item.iconUrl != null && item.iconUrl.trim().length() > 0)
                ImageLoader.getInstance().displayImage(item.iconUrl, viewHolder.iconView, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        super.onLoadingStarted(s, view);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        super.onLoadingComplete(s, view, bitmap);
                        // Bounds are adjusted only after a successful load, so the loaded bitmap
                        // sizes the view by its aspect ratio.
                        viewHolder.iconView.setAdjustViewBounds(true);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        super.onLoadingFailed(s, view, failReason);
                    }
                });
            return convertView;
        }

        private class ViewHolder {
            TextView title, rewardText, detailsText, selectButton, difficultyText;
            ImageView iconView;
            SignInButton googleButton;
            LoginButton facebookButton;
            TwitterLoginButton twitterButton;
        }
    }

    /**
     * Posts the signed-in social profile with the session credentials and the current socialType.
     * Fields a network does not supply are passed as empty strings by the callers, and the server
     * reply is ignored.
     */
    private void submitSocialProfile(String name, String dob, String email, String friendsCount, String gender, String location) {
        // LinkedHashMap keeps the parameters in the order they are put, which is the order
        // ApiClient receives them.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("userId", session.getUserId());
        params.put("token", session.getToken());
        params.put("auth_token", session.getAuthToken());
        params.put("socialType", socialType);
        params.put("fullName", name);
        params.put("email", email);
        params.put("friendsCount", friendsCount);
        params.put("gender", gender);
        params.put("location", location);
        params.put("dob", dob);

        ApiClient
                .getInstance(getActivity())
                .post(session.getBaseUrl()
                                + session.getSocialProfilePath(),
                        params, new ApiCallback() {

                            @Override
                            public void onResponse(String response) {

                            }
                        });
    }

    /**
     * Receives the result of the row's Facebook login button. On success it fetches the user's own
     * profile and submits it; cancel and error only show a toast, and nothing is claimed in any
     * branch.
     */
    private FacebookCallback<LoginResult> facebookLoginCallback = new FacebookCallback<LoginResult>() {

        private void handleLoginResult(LoginResult result) {
            GraphRequest request = GraphRequest.newMeRequest(
                    result.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {

                            // optString gives an empty string for a field the reply lacks, such as
                            // an email the user did not grant, so the profile is still submitted
                            // with that field empty.
                            String name = object.optString("name");
                            String email = object.optString("email");
                            String gender = object.optString("gender");
                            String birthday = object.optString("birthday");
                            submitSocialProfile(name, birthday, email, "", gender, "");

                        }
                    });
            Bundle parameters = new Bundle();
            // Limits the profile request to these fields; the birthday field is what fills dob.
            parameters.putString("fields", "id,name,email,gender, birthday");
            request.setParameters(parameters);
            request.executeAsync();

        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            handleLoginResult(loginResult);

        }

        @Override
        public void onCancel() {
            Toast.makeText(getActivity(), "Facebook login cancelled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(FacebookException error) {
            Toast.makeText(getActivity(), "Facebook login failed. Try Again", Toast.LENGTH_SHORT).show();
        }
    };


    /**
     * Only DIALOG_PLAY_SERVICES_ERROR gets a real dialog: a recoverable mSignInError gets the Play
     * services error dialog, which reports back with RC_SIGN_IN, and any other error gets a plain
     * alert. Cancelling the first or closing the second returns mSignInProgress to STATE_DEFAULT
     * so a later failure is not resolved automatically. Other ids get a bare Dialog.
     */
    private Dialog createPlayServicesDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_PLAY_SERVICES_ERROR:
                if (GooglePlayServicesUtil.isUserRecoverableError(mSignInError)) {
                    dialog = GooglePlayServicesUtil.getErrorDialog(mSignInError, getActivity(), RC_SIGN_IN,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    Log.e(TAG, "Google Play services resolution cancelled");
                                    mSignInProgress = STATE_DEFAULT;
                                }
                            });
                } else {
                    dialog = new AlertDialog.Builder(getActivity())
                            .setMessage("Google Play services is not available.  This application will close.")
                            .setPositiveButton(getString(R.string.close),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.e(TAG, "Google Play services error could not be resolved: " + mSignInError);
                                            mSignInProgress = STATE_DEFAULT;
                                        }
                                    }).create();
                }
                break;
            default:
                dialog = new Dialog(getActivity());
        }
        return dialog;
    }

    private static final String TAG = "Morgan";
    /**
     * The sign-in states: DEFAULT means no sign-in wanted, SIGN_IN means keep resolving failures,
     * IN_PROGRESS means a resolution intent is on screen and must not be replaced.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_SIGN_IN = 1;
    private static final int STATE_IN_PROGRESS = 2;
    private static final int DIALOG_PLAY_SERVICES_ERROR = 0;

    /**
     * Shows progress, empties the shared deal list and posts the user id, socialType and tokens to
     * the social deals endpoint. The reply handler treats null as no connection and status "2" as
     * an expired session, and otherwise refreshes the adapter. It then shows the empty message
     * when the list has no deals and hides progress.
     */
    private void loadDeals() {
        ((MainFragmentActivity) getActivity())
                .showProgressDialog();
        // removeAll with the list itself empties it; the adapter is not notified here, so the old
        // rows stay on screen until the reply calls notifyDataSetChanged.
        UserSession.deals.removeAll(UserSession.deals);


        Map<String, String> params = new LinkedHashMap<>();
        params.put("userId", session.getUserId());
        params.put("type", socialType);
        params.put("token", session.getToken());
        params.put("auth_token", session.getAuthToken());
        ApiClient
                .getInstance(getActivity())
                .post(session.getBaseUrl()
                                + session.getSocialDealsPath(),
                        params, new ApiCallback() {

                            @Override
                            public void onResponse(String response) {
                                // A reply that comes after the page was left is dropped.
                                if (getActivity() == null)
                                    return;
                                if (response == null) {
                                    try {
                                        DialogUtils.showNoInternetDialog(getActivity());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {

                                    // After parsing, only the status string is read here; the rows
                                    // themselves are whatever UserSession.deals holds once parse
                                    // returns.
                                    ResponseParser parser = new ResponseParser();
                                    if (getActivity() != null) {
                                        parser.parse(getActivity(), response);
                                        if (parser.status
                                                .equals("2")) {

                                            DialogUtils.showSessionExpiredDialog(getActivity());

                                        } else if (parser.status
                                                .equals("1")) {
                                            adapter.notifyDataSetChanged();


                                        } else {

                                            adapter.notifyDataSetChanged();
                                        }

                                        // Also runs after an expired-session reply, so an emptied
                                        // list shows the no-task message behind that dialog.
                                        if (UserSession.deals
                                                .size() <= 0) {
                                            emptyView
                                                    .setText(getString(R.string.notask_available));
                                            emptyView
                                                    .setVisibility(View.VISIBLE);
                                        } else {
                                            emptyView
                                                    .setVisibility(View.GONE);
                                        }
                                    }
                                }

                                ((MainFragmentActivity) getActivity())
                                        .hideProgressDialog();

                            }
                        });
    }



    /**
     * Hides any progress dialog left by a pending request or a share lock, so it does not remain
     * while the page is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((MainFragmentActivity) getActivity())
                .hideProgressDialog();
    }


    /**
     * Builds the page in code: a grey RelativeLayout holding a padded, divider-spaced ListView and
     * a centred empty-message TextView above it. The padding uses the same dimension on the left,
     * top and right and zero at the bottom.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RelativeLayout layout = new RelativeLayout(getActivity());
        layout.setBackgroundColor(getResources()
                .getColor(R.color.light_grey));
        dealList = new ListView(getActivity());
        session = new UserSession(getActivity());
        // A cache color hint of 0 is transparent, so the grey background stays visible while the
        // list scrolls.
        dealList.setCacheColorHint(0);
        adapter = new DealAdapter(getActivity(), UserSession.deals);
        dealList.setAdapter(adapter);
        dealList.setBackgroundColor(getResources().getColor(R.color.light_grey));
        dealList.setCacheColorHint(0);
        dealList.setDivider(getActivity().getResources().getDrawable(
                android.R.color.transparent));
        dealList.setDividerHeight((int) getResources()
                .getDimension(
                        R.dimen.abc_action_bar_icon_vertical_padding_material));
        dealList.setSelector(android.R.color.transparent);
        dealList.setPadding(
                (int) getResources()
                        .getDimension(
                                R.dimen.abc_action_bar_icon_vertical_padding_material),
                (int) getResources()
                        .getDimension(
                                R.dimen.abc_action_bar_icon_vertical_padding_material),
                (int) getResources()
                        .getDimension(
                                R.dimen.abc_action_bar_icon_vertical_padding_material),
                0);
        layout.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.FILL_PARENT));
        layout.addView(dealList, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.FILL_PARENT));

        emptyView = new TextView(getActivity());
        emptyView.setLayoutParams(new TableLayout.LayoutParams(
                TableLayout.LayoutParams.FILL_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
        emptyView.setGravity(Gravity.CENTER);
        emptyView
                .setTextColor(getResources().getColor(R.color.app_text_color));
        emptyView.setVisibility(View.GONE);
        layout.addView(emptyView);
        // Load sign in state if available

        if (savedInstanceState != null) {
            // Restores the sign-in state saved under "sign_in_progress", defaulting to
            // STATE_DEFAULT when the key is absent.
            mSignInProgress = savedInstanceState.getInt("sign_in_progress", STATE_DEFAULT);
        }
        // Built here so it exists before onStart calls connect and before rows check isConnected.
        mGoogleApiClient = buildGoogleApiClient();
        // Facebook objects are set up only for that type; for other types callbackManager and
        // shareDialog stay null.
        if (socialType != null && socialType.equals("facebook")) {
            initFacebook();
        }
        return layout;
    }

    /**
     * Initializes the Facebook SDK, creates callbackManager and registers the share dialog's
     * callback with it. The callback fires only if onActivityResult forwards results to
     * callbackManager; a successful share claims the reward for the current dealId.
     */
    private void initFacebook() {
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(getActivity());
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                claimReward();
            }

            @Override
            public void onCancel() {
                Toast.makeText(getActivity(), "Facebook sharing cancelled.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(getActivity(), "Sharing on Facebook failed. Try Again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shares a fixed app link with a fixed title and description, not the clicked item's link; the
     * outcome arrives through the share dialog callback set in initFacebook.
     */
    private void shareViaFacebook() {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(getString(R.string.app_name))
                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.com.recharge.freemobile.freemobile.deal"))
                .setContentDescription("Earn recharges on the go.").build();
        shareDialog.show(content);
    }

    /**
     * Handles the tweet composer (141), Google sign-in resolution (RC_SIGN_IN) and Google+ share
     * (RC_PLUS_SHARE); a success claims the reward, any other result shows a message. After the
     * switch every result, whatever its code, is also forwarded to the Twitter button and the
     * Facebook callback manager so their own login and share flows complete.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 141:
                if (resultCode == Activity.RESULT_OK) {
                    claimReward();
                } else
                    Toast.makeText(getActivity(), getString(R.string.sharing_failed), Toast.LENGTH_LONG).show();
                break;
            case RC_SIGN_IN:
                if (resultCode == Activity.RESULT_OK) {
                    // If the error resolution was successful we should continue
                    // processing errors.
                    mSignInProgress = STATE_SIGN_IN;

                    // The pending share runs on a worker thread for the same reason as the share
                    // button's Google branch: shareWithPhoto does network and file work.
                    if (mSignInClicked) {
                        // Share the pending item now that sign-in succeeded.
                        mSignInClicked = false;
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                shareWithPhoto();
                            }
                        });
                        thread.start();
                    }
                } else {
                    // If the error resolution was not successful or the user canceled,
                    // we should stop processing errors.
                    mSignInProgress = STATE_DEFAULT;
                }

                // Reconnects after any sign-in result, successful or not, as long as no attempt is
                // running. Setting mSignInClicked here makes the next onConnected submit the
                // profile.
                if (!mGoogleApiClient.isConnecting()) {
                    // If Google Play services resolved the issue with a dialog then
                    // onStart is not called so we need to re-attempt connection here.
                    mSignInClicked = true;
                    mGoogleApiClient.connect();
                }
                break;
            case RC_PLUS_SHARE:
                if (resultCode == Activity.RESULT_OK)
                    claimReward();
                else
                    Toast.makeText(getActivity(), getString(R.string.msg_not_posted), Toast.LENGTH_LONG).show();
                break;
        }
        if (twitterButton != null)
            twitterButton.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    //Initializes Google Play Services client
    private GoogleApiClient buildGoogleApiClient() {
        // Requests the Plus API and routes connection, suspension and failure callbacks to this
        // fragment.
        return new GoogleApiClient.Builder(this.getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API, Plus.PlusOptions.builder().build()).build();
    }

    /**
     * Starts the resolution intent stored by the last failed connect() call,
     * or builds the Play services error dialog when there is none.
     */
    private void startGoogleSignIn() {
        // Moving to STATE_IN_PROGRESS first stops onConnectionFailed from replacing mSignInIntent
        // while the resolution is on screen; the intent is launched through the hosting activity
        // with RC_SIGN_IN.
        if (mSignInIntent != null) {
            try {
                mSignInProgress = STATE_IN_PROGRESS;
                getActivity().startIntentSenderForResult(mSignInIntent.getIntentSender(),
                        RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.  Stay in the sign-in
                // state and attempt to connect to get an updated ConnectionResult.
                Log.i(TAG, "Sign in intent could not be sent: " + e.getLocalizedMessage());
                // Back in STATE_SIGN_IN, the next connection failure calls startGoogleSignIn again
                // with a fresh resolution.
                mSignInProgress = STATE_SIGN_IN;
                mGoogleApiClient.connect();
            }
        } else {
            // Google Play services wasn't available for some reason. Show generic error dialog.
            Dialog dialog = createPlayServicesDialog(DIALOG_PLAY_SERVICES_ERROR);
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * Shows progress and posts the session tokens, socialType and dealId to the claim endpoint.
     * Status "2" shows the expired-session dialog and status "0" shows the message, or the app
     * name when it is empty. Any other status with a non-empty "link" offers a share dialog;
     * without one it shows the message. A JSON error is only printed; progress is hidden unless
     * the fragment had already lost its activity.
     */
    public void claimReward() {
        ((MainFragmentActivity) getActivity())
                .showProgressDialog();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("userId", session.getUserId());
        params.put("token", session.getToken());
        params.put("auth_token", session.getAuthToken());
        params.put("socialType", socialType);
        params.put("id", dealId);
        ApiClient
                .getInstance(getActivity())
                .post(session.getBaseUrl()
                                + session.getSocialClaimPath(),
                        params, new ApiCallback() {

                            @Override
                            public void onResponse(final String response) {
                                // A reply that comes after the page was left is dropped.
                                if (getActivity() == null)
                                    return;
                                if (response != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        if (jsonObject.getString("status").equals("2")) {
                                            DialogUtils.showSessionExpiredDialog(getActivity());
                                        } else {
                                            String message = jsonObject.getString("message");
                                            if (jsonObject.getString("status").equals("0")) {
                                                if (message.equals(""))
                                                    message = getString(R.string.app_name);
                                                DialogUtils.showMessageDialog(getActivity(), message, true);
                                            } else {
                                                // optString returns an empty string when "link" is
                                                // missing, so a reply without it takes the plain
                                                // message branch instead of throwing.
                                                if (!jsonObject.optString("link").equals("")) {
                                                    String link = jsonObject.getString("link");
                                                    // The shared text is the reply's text, a newline and
                                                    // the link; for text "Join" and link "L" it is
                                                    // "Join\nL".
                                                    final String text = jsonObject.getString("text") + "\n" + link;
                                                    if (message.equals(""))
                                                        message = "MojoTheApp " + getString(R.string.share_txt) + ": " + link;
                                                    // The returned list is read as the dialog at index
                                                    // 0, the OK button at 1 and the cancel button at 2;
                                                    // a null list leaves the buttons unwired.
                                                    ArrayList<Object> list = DialogUtils.showInfoDialog(getActivity(), message + "\n" + link);
                                                    if (list != null) {
                                                        final Dialog dialog = (Dialog) list.get(0);
                                                        Button okButton = (Button) list.get(1);
                                                        Button cancelButton = (Button) list.get(2);
                                                        okButton.setVisibility(View.VISIBLE);
                                                        okButton.setText(getString(R.string.share_txt));
                                                        cancelButton.setVisibility(View.VISIBLE);
                                                        cancelButton.setText(getString(R.string.cancel));
                                                        // Sends the text to any app that accepts plain text,
                                                        // then closes the dialog; cancel only closes it.
                                                        okButton.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                Intent sendIntent = new Intent();
                                                                sendIntent.setAction(Intent.ACTION_SEND);
                                                                sendIntent.setType("text/plain");
                                                                sendIntent.putExtra(
                                                                        android.content.Intent.EXTRA_TEXT,
                                                                        text);
                                                                sendIntent.putExtra(
                                                                        android.content.Intent.EXTRA_SUBJECT,
                                                                        "MojoTheApp");
                                                                startActivity(sendIntent);
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        cancelButton.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                } else
                                                    DialogUtils.showMessageDialog(getActivity(), message, true);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    DialogUtils.showNoInternetDialog(getActivity());
                                }

                                ((MainFragmentActivity) getActivity())
                                        .hideProgressDialog();

                            }
                        });
    }


    /**
     * Reads the current person when one is available and starts a people load whose result comes
     * back in onResult. If the user had asked for sign-in, the profile is submitted once with name
     * and friend count, the other fields empty. The state ends at STATE_DEFAULT, so later failures
     * are stored but not resolved automatically.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // onConnected indicates that an account was selected on the device, that the selected
        // account has granted any requested permissions to our app and that we were able to
        // establish a service connection to Google Play services.
        Log.i(TAG, "onConnected");

        // Stays 0 when no current person is returned, so the profile is then sent with an empty
        // name and a friend count of "0".
        int friendsCount = 0;


        String name = "";
        String dob = "";
        String email = "";
        String gender = "";
        String location = "";
        // The two values read from the person fill name and friendsCount for the profile.
        if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
            Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
            name = person.f();
            friendsCount = person.e();
        }
        // Request the visible people; the result arrives in onResult.
        PendingResult<People.LoadPeopleResult> result = Plus.PeopleApi
                .a(mGoogleApiClient,
                        null);
        result.setResultCallback(this);
        // Cleared before submitting so a later reconnect, such as the one in onStart, does not
        // send the profile again.
        if (mSignInClicked) {

            mSignInClicked = false;
            submitSocialProfile(name, dob, email, friendsCount + "", gender, location);

        }

        // Indicate that the sign in process is complete.
        mSignInProgress = STATE_DEFAULT;
    }

    /**
     * Any suspension triggers a new connect; a failure then arrives in onConnectionFailed with a
     * result that may be resolvable.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason.
        // We call connect() to attempt to re-establish the connection or get a
        // ConnectionResult that we can attempt to resolve.
        mGoogleApiClient.connect();
    }

    /**
     * Failures are recorded only when no resolution is on screen, so an intent being shown is
     * never swapped out. In STATE_SIGN_IN the stored resolution is started at once; otherwise it
     * waits for the sign-in button.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
        // onConnectionFailed.
        Log.i(TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = " + result.getErrorCode());

        if (mSignInProgress != STATE_IN_PROGRESS) {
            // We do not have an intent in progress so we should store the latest
            // error resolution intent for use when the sign in button is clicked.
            mSignInIntent = result.getResolution();
            mSignInError = result.getErrorCode();
            if (mSignInProgress == STATE_SIGN_IN) {
                // STATE_SIGN_IN indicates the user already clicked the sign in button
                // so we should continue processing errors until the user is signed in
                // or they click cancel.
                startGoogleSignIn();
            }
        }
    }

    /**
     * Hides the progress dialog; any exception, for example when no activity is attached, is
     * ignored.
     */
    @Override
    public void cleanup() {
        try {
            ((MainFragmentActivity) getActivity())
                    .hideProgressDialog();
        } catch (Exception e) {
        }
    }

    /**
     * Branches on a status value read from the people result: zero takes the first branch, any
     * other value is logged with the status.
     */
    @Override
    public void onResult(People.LoadPeopleResult peopleResult) {
        if (peopleResult.b().f() == 0) {
            peopleResult.c().c();

        } else {
            Log.e(TAG, "Error requesting visible circles: " + peopleResult.b());
        }
    }

    /**
     * Every start connects the client; the outcome arrives in onConnected or onConnectionFailed.
     */
    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    /**
     * Disconnects only a connected client; an attempt still in progress is left alone.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Hides the activity's main views and reloads deals when socialType is set. Without a
     * socialType the page has nothing to load, so it is popped when the back stack holds at least
     * one entry. The adapter is refreshed in both cases.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainFragmentActivity) getActivity())
                .hideMainViews();
        if (socialType != null && (!socialType.equals(""))) {
            loadDeals();
        } else {
            MainFragmentActivity activity = (MainFragmentActivity) getActivity();
            if (activity.getSupportFragmentManager()
                    .getBackStackEntryCount() >= 1)
                activity.popBackStackFragment();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs off the main thread. It downloads shareLink into attachment.jpeg at the root of
     * external storage, replacing any earlier file, then starts a Google+ share with
     * RC_PLUS_SHARE. With a non-empty file it shares the image; if that builder throws it shares
     * shareLink as text; if the download failed it shares only the title. An error outside those
     * fallbacks is shown as a message posted to the list's UI thread.
     */
    public void shareWithPhoto() {
        Uri uri = null;
        FileOutputStream out = null;
        File newFile = null;
        try {

            // Any failure here, such as missing storage access or a bad URL, is caught, and uri
            // stays null so the text-only share is used.
            File root = Environment.getExternalStorageDirectory();
            newFile = new File(root, "attachment" + ".jpeg");
            if (newFile.exists())
                newFile.delete();
            newFile.createNewFile();
            out = new FileOutputStream(newFile);
            URL url = new URL(shareLink.trim());
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // Copies in 1 KB chunks until read returns no more bytes; a response of 0 bytes leaves
            // an empty file, which the check below treats like a failed download.
            while ((len = inputStream.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.close();
            uri = Uri.fromFile(newFile);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Falls back to a fixed title when no row has set shareTitle yet.
            if (shareTitle == null)
                shareTitle = "Mojo : TheApp";
            getActivity().getContentResolver();
            // For example, if the connection throws after createNewFile, the file exists with
            // length 0 and uri is null, so only the title is shared as plain text.
            if ((newFile == null) || (newFile.length() <= 0) || (uri == null)) {
                startActivityForResult(new PlusShare.Builder(getActivity()).a("text/plain").a((CharSequence) shareTitle).a(), RC_PLUS_SHARE);
            } else {
                try {

                    PlusShare.Builder builder = new PlusShare.Builder(getActivity());
                    builder.a((CharSequence) shareTitle);
                    builder.b(uri);
                    builder.a("image/jpg");
                    startActivityForResult(builder.a(), RC_PLUS_SHARE);

                } catch (Exception ex) {
                    ex.printStackTrace();
                    PlusShare.Builder builder = new PlusShare.Builder(getActivity());
                    builder.a((CharSequence) shareTitle);
                    builder.c(Uri.parse(shareLink));
                    builder.a("text/plain");
                    startActivityForResult(builder.a(), RC_PLUS_SHARE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The message dialog must be shown from the UI thread, so it is posted through the
            // list view instead of shown from this worker thread.
            dealList.post(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.showMessageDialog(getActivity(), getString(R.string.sharing_failed), true);
                }
            });
        }

    }

}
