/*
 * Shows the offer list held in the shared static UserSession.offers, fetches it from the server
 * when it is empty, and routes a tapped offer to a web fragment, an activity method or an external
 * library call according to its numeric type. onCreateView wires the list, adapter, scroll
 * listener and the floating "other offers" view, which it finds in the host activity. onResume
 * then does one of three things: it loads the special campaign when
 * MainFragmentActivity.useDefaultFragment is set, loads offers when the list is null or empty, or
 * reuses the cached list. Every selection also posts the offer's eventType to the join endpoint.
 * The two a callbacks come from the implemented interfaces and chain further library calls or show
 * toasts.
 */
package com.lanbefen.freemobile.deal;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.levelupstudio.recyclerview.ExpandableRecyclerView;
import com.lanbefen.freemobile.deal.services.ApiCallback;
import com.lanbefen.freemobile.deal.services.ApiClient;
import com.lanbefen.freemobile.deal.utils.AdConfigStore;
import com.lanbefen.freemobile.deal.utils.CampaignModel;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.Offer;
import com.lanbefen.freemobile.deal.utils.ResponseParser;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings({"deprecation", "unchecked"})
public class OffersFragment extends CleanupFragment implements View.OnClickListener,
        com.nativex.monetization.g.h, com.nativex.monetization.g.j
{
    // Built over the static offer and section lists; its selectedPosition is read when sizing the
    // list.
    private OfferListAdapter adapter;
    public ExpandableRecyclerView offersList;
    private LinearLayoutManager layoutManager;

    // Recomputed on every scroll event from getTotalItemCount.
    private int totalItemCount;

    // Holds an offer type, compared with Offer.getType(), not a list position; -1 means none pending. It
    // is static, so it outlives this fragment; loadOffers resets it to -1 after searching, whether
    // or not an offer matched.
    public static int pendingOfferType = -1;

    // Looked up in the activity's layout, not inflated here, so the same view is shared with the
    // host activity.
    public TextView otherOffersView;

    // Created in onCreateView; every request method reads ids and tokens from it, so they rely on
    // the view having been created first.
    private UserSession session;

    // Posts user id, type and tokens to base URL plus join endpoint. The response is ignored, so a
    // failed post leaves no trace.
    private void sendUserType(String type)
    {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("userId", session.getUserId());
        params.put("type", type);
        params.put("token", session.getToken());
        params.put("auth_token", session.getAuthToken());

        ApiClient.getInstance(getActivity()).post(session.getBaseUrl() + session.getJoinEndpoint(), params, new ApiCallback()
        {
            @Override
            public void onResponse(String urlResponse)
            {
            }
        });
    }

    // setOnScrollListener is the deprecated setter, which the class-level suppression covers.
    private void attachScrollListener()
    {
        offersList.setOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = getTotalItemCount();
                final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // This is last minus first, one less than the visible row count: rows 3 to 7 give
                // 4.
                final int visibleItemCount = layoutManager.findLastVisibleItemPosition() - firstVisibleItem;

                // At the top the view is shown. With 10 offers, nothing expanded, first 3 and
                // visible 4, the test is 10 - 3 = 7 < 4 + 10 = 14, so it hides. When nothing is
                // expanded, total minus first is below the offer count, so any scroll away from
                // the top hides it.
                if (firstVisibleItem == 0)
                    showOtherOffers();
                else if (totalItemCount - firstVisibleItem < visibleItemCount + UserSession.offers.size())
                    hideOtherOffers();
                else
                    showOtherOffers();
            }
        });
    }

    // Adds to the offer count the value adapter.a returns for the selected position, only when a
    // position is selected (selectedPosition >= 0). Used both by the scroll rule and as the target
    // of the other-offers tap.
    private int getTotalItemCount()
    {
        int count = UserSession.offers.size();

        if (adapter.selectedPosition >= 0)
        {
            count += adapter.a(adapter.selectedPosition);
        }

        return count;
    }

    // Shows the activity's progress dialog and clears the special-campaign flag before posting, so
    // later reads see a normal offer load.
    private void loadOffers()
    {
        ((MainFragmentActivity) getActivity()).showProgressDialog();
        session.setSpecialCamp(false);

        Map<String, String> params = new LinkedHashMap<String, String>();

        params.put("userId", session.getUserId());
        params.put("token", session.getToken());
        params.put("auth_token", session.getAuthToken());

        ApiClient.getInstance(getActivity()).post(session.getBaseUrl() + session.getOffersPath(), params, new ApiCallback()
        {
            @Override
            public void onResponse(String urlResponse)
            {
                // When the fragment is detached, nothing runs, including hiding the progress
                // dialog.
                if (getActivity() != null)
                {
                    if (urlResponse == null)
                    {
                        try
                        {
                            // A null response is treated as no connection. Exceptions from showing
                            // the dialog are printed and swallowed, so the progress dialog is
                            // still hidden below.
                            DialogUtils.showNoInternetDialog(getActivity());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        ResponseParser res = new ResponseParser();

                        if (urlResponse != null)
                        {
                            if (getActivity() != null)
                            {
                                res.parseOffers(urlResponse, getActivity());

                                // After parseOffers, status "2" means session expired and "0"
                                // shows the message the session holds. Any other value is treated
                                // as success.
                                if(res.status.equals("2"))
                                    DialogUtils.showSessionExpiredDialog(getActivity());
                                else if(res.status.equals("0"))
                                    DialogUtils.showMessageDialog(getActivity(), session.getMessage(), false);
                                else
                                {
                                    boolean notify = true;

                                    // The adapter was built over UserSession.offers, so this shows
                                    // whatever the list now holds.
                                    adapter.notifyDataSetChanged();

                                    // Walks offers in list order and opens the first whose type
                                    // matches. For example, types [4, 13, 21] with pending 13
                                    // select index 1. A match also skips the delayed step below.
                                    if (pendingOfferType >= 0)
                                    {
                                        int index = 0;

                                        for(Offer offer : UserSession.offers)
                                        {
                                            if(pendingOfferType == offer.getType())
                                            {
                                                notify = false;

                                                onOfferSelected(UserSession.offers, index);
                                                break;
                                            }
                                            else
                                                index++;
                                        }

                                        pendingOfferType = -1;
                                    }

                                    if(notify)
                                    {
                                        // Runs 1.5 s later, only when no pending offer was opened.
                                        offersList.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                offersList.a(0);

                                                otherOffersView.setVisibility(View.VISIBLE);
                                            }
                                        }, 1500);
                                    }
                                }
                            }
                        }
                        else
                        {
                            try
                            {
                                DialogUtils.showNoInternetDialog(getActivity());
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    ((MainFragmentActivity) getActivity()).hideProgressDialog();
                }
            }
        });
    }

    // The user id is sent under "ciruserId" and the campaign id comes from the static
    // LoginActivity.campId.
    private void loadSpecialCamp()
    {
            Map<String, String> params = new LinkedHashMap<String, String>();

            params.put("ciruserId", session.getUserId());
            params.put("campId", LoginActivity.campId);
            params.put("token", session.getToken());
            params.put("auth_token", session.getAuthToken());

            ApiClient.getInstance(getActivity()).post(session.getBaseUrl() + "mojo/special_camp.json", params, new ApiCallback()
            {
                @Override
                public void onResponse(String urlResponse)
                {
                    ResponseParser res = new ResponseParser();

                    if (getActivity() != null)
                    {
                        // parseSpecialCamp's result picks the outcome: 1 opens the campaign, 0
                        // shows the session message, and any other value shows the
                        // already-completed text.
                        int success = res.parseSpecialCamp(urlResponse, getActivity());

                        if (success == 1)
                        {
                            // Copies values that the session getters and UserSession statics hold
                            // after parsing. The campaign is then wrapped in a NavigationTarget
                            // and shown with the flag true.
                            CampaignModel campaign = new CampaignModel();

                            campaign.imageUrl = session.getSpecialImageUrl();
                            campaign.appName = session.getSpecialAppName();
                            campaign.reward = "" + session.getSpecialReward();
                            campaign.description = session.getSpecialDescription();
                            campaign.clickUrl = session.getSpecialClickUrl();
                            campaign.packageName = UserSession.specialPackage;
                            campaign.campaignId = UserSession.specialCampId;
                            campaign.campaignKey = UserSession.specialCampKey;
                            campaign.buttonText = UserSession.specialButtonText;
                            campaign.showDetails = true;

                            NavigationTarget target = new NavigationTarget();

                            target.campaign = campaign;

                            ((MainFragmentActivity) getActivity()).showFragment(target, true);
                        }
                        else if (success == 0)
                        {
                            Toast.makeText(getActivity(), session.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        else
                            Toast.makeText(getActivity(), getString(R.string.sorry_task_already_completed), Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }

    // Fades out over 500 ms and only sets GONE when the animation ends, so the view keeps its
    // space until then. onCreateView calls this so the view starts hidden.
    public void hideOtherOffers()
    {
        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                otherOffersView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        otherOffersView.startAnimation(fadeOut);
    }

    // Shows the view at once, with no animation.
    public void showOtherOffers()
    {
        otherOffersView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.otherOffersTV:
                // Targets the position equal to the total item count, that is, the end of the list
                // including any expanded children.
                offersList.smoothScrollToPosition(getTotalItemCount());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.task_frag, null);

        session = new UserSession(getActivity());

        offersList = (ExpandableRecyclerView) view.findViewById(R.id.list1);
        layoutManager = new LinearLayoutManager(getActivity());

        offersList.setLayoutManager(layoutManager);

        // The lists are passed by reference, so later notifyDataSetChanged calls reflect changes
        // made to UserSession.offers.
        adapter = new OfferListAdapter(this, UserSession.offers, UserSession.offerSections);

        offersList.setExpandableAdapter(adapter);

        // The activity layout must contain otherOffersTV; findViewById returns null otherwise and
        // the next call throws.
        otherOffersView = (TextView) getActivity().findViewById(R.id.otherOffersTV);

        hideOtherOffers();

        otherOffersView.setOnClickListener(this);

        attachScrollListener();

        // On Lollipop and later, enables nested scrolling and sets an 8-pixel bottom margin on the
        // params object the list already holds. The cast assumes the list's parent is a
        // LinearLayout.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            offersList.setNestedScrollingEnabled(true);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) offersList.getLayoutParams();

            layoutParams.setMargins(0, 0, 0, 8);
        }

        return view;
    }

    // View pagers call this when a page becomes current. Becoming visible shows the floating view;
    // becoming invisible leaves it as it is.
    @Override
    public void setMenuVisibility(boolean visible)
    {
        super.setMenuVisibility(visible);

        if (visible && otherOffersView != null)
            otherOffersView.setVisibility(View.VISIBLE);
    }

    // Shows the progress dialog and disables the list first, so repeated taps are blocked while
    // the selected action starts.
    public void onOfferSelected(final ArrayList<Offer> offers, final int position)
    {
        ((MainFragmentActivity) getActivity()).showProgressDialog();
        offersList.setEnabled(false);

        // Re-enable the list after a delay, except for offer type 13 which stays locked
        offersList.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity() != null)
                {
                    if(offers.get(position).getType() != 13)
                    {
                        ((MainFragmentActivity) getActivity()).hideProgressDialog();
                        offersList.setEnabled(true);
                    }
                }
            }
        }, 5000);

        // Reports the offer's eventType to the server before dispatching. A type with no case
        // below, such as 5, gets only this report and the lock.
        sendUserType(offers.get(position).eventType);

        MainFragmentActivity activity = (MainFragmentActivity) getActivity();
        AdConfigStore adConfig = new AdConfigStore(getActivity());

        // Several cases build the id as user id, "-", then the mojo_clone_number string. For user
        // 42 that is "42-" followed by that string.
        switch (offers.get(position).getType())
        {
            case 20:
                com.nativex.monetization.b_2.a(getActivity().getApplicationContext(), adConfig.getNativexAppId(), session.getUserId()+"-"+getActivity().getString(R.string.mojo_clone_number), this);
                break;

            // Calls an activity method, then starts a library request whose result callback takes
            // no action on any outcome.
            case 11:
                activity.showAarkiOffers();

                com.aarki.a_2.a(getActivity(), adConfig.getAarkiPlacementId(), new com.aarki.a_2.a_3()
                {
                    @Override
                    public void a(com.aarki.a_2.d result)
                    {
                        if (result == com.aarki.a_2.d.OK)
                        {

                        }
                        else if (result == com.aarki.a_2.d.AppNotRegistered)
                        {

                        }
                        else
                        {

                        }
                    }
                });
                break;

            // Calls u.a twice, first with null and then with the configured id and user id.
            case 19:
                com.woobi.u.a(getActivity(), null);
                com.woobi.u.a(getActivity(), adConfig.getWoobiAppId(), session.getUserId()+"-"+getActivity().getString(R.string.mojo_clone_number));
                break;

            case 17:
                ly.persona.sdk.a_2.a(getActivity().getApplicationContext(), adConfig.getPersonalHash(), session.getUserId()+"-"+getActivity().getString(R.string.mojo_clone_number));
                ly.persona.sdk.a_2.h();
                break;

            // Opens a web fragment at a session URL plus the user id suffix. Main views are hidden
            // before the fragment is shown. The list stays locked for this type, as the runnable
            // above skips re-enabling it.
            case 13:
                OfferWebFragment frag = new OfferWebFragment();
                frag.initialUrl = session.getAdworksUrl() + session.getUserId() + "-"+getActivity().getString(R.string.mojo_clone_number);
                frag.hasInitialUrl = true;

                activity.hideMainViews();
                activity.showFragment(frag, true);
                break;

            // Same as type 13 but with withTimeout set, and the list is re-enabled after 5 s.
            case 21:
                frag = new OfferWebFragment();
                frag.initialUrl = session.getAdscendmediaUrl() + session.getUserId() + "-"+getActivity().getString(R.string.mojo_clone_number);
                frag.hasInitialUrl = true;
                frag.withTimeout = true;
                activity.hideMainViews();
                activity.showFragment(frag, true);
                break;

            // Types 4 and 23 show the same activity view and then request different content.
            case 4:
                activity.showFyberOffers();
                activity.requestFyberInterstitial();
                break;

            case 23:
                activity.showFyberOffers();
                activity.requestFyberRewards();
                break;

            // Opens a web fragment with no initial URL set.
            case 6:
                OfferWebFragment offerWebView = new OfferWebFragment();
                activity.hideMainViews();
                activity.showFragment(offerWebView, true);
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A pending type above zero empties the shared list, which forces the reload branch below.
        // A pending type of 0 does not clear it.
        if(pendingOfferType > 0)
            UserSession.offers.removeAll(UserSession.offers);

        if(adapter != null)
            adapter.notifyDataSetChanged();

        // This static flag is consumed once: it is cleared before the special campaign loads, so
        // the next resume follows the normal path.
        if(MainFragmentActivity.useDefaultFragment)
        {
            MainFragmentActivity.useDefaultFragment = false;

            loadSpecialCamp();
        }
        else
        {
            // A null or empty list triggers a fetch. Otherwise the cached list is reused and the
            // floating view is shown only when FrontPageFragment's pager is on page 0.
            if(UserSession.offers == null)
                loadOffers();
            else if(UserSession.offers != null && UserSession.offers.size() == 0)
                loadOffers();
            else
            {
                offersList.a(0);

                if (FrontPageFragment.pager != null &&  FrontPageFragment.pager.getCurrentItem() == 0)
                    otherOffersView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Clears the image loader's memory cache on destroy. Any exception is ignored.
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try {
            ImageLoader.getInstance().clearMemoryCache();
        } catch (Exception ignored) {

        }
    }

    // Hides the progress dialog on pause. Exceptions, such as from a detached fragment, are
    // swallowed.
    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            ((MainFragmentActivity) getActivity()).hideProgressDialog();
        } catch (Exception e) { }
    }

    // Called through CleanupFragment. It does the same dialog and cache work as onPause and
    // onDestroy, swallowing any exception.
    @Override
    public void cleanup()
    {
        try
        {
            ((MainFragmentActivity) getActivity()).hideProgressDialog();
            ImageLoader.getInstance().clearMemoryCache();
        } catch (Exception ignored) {

        }
    }

    // FETCHED passes the Main_Menu_Screen placement and this listener to b_2.a. NO_AD shows a
    // fixed toast and ERROR shows the sessionId argument as the toast text, each only while
    // attached. Other codes are ignored.
    @Override
    public void a(com.nativex.monetization.f.a_2 code, com.nativex.monetization.i.a_2 adInfo, String sessionId)
    {
        switch (code)
        {
            case FETCHED:
                com.nativex.monetization.b_2.a(getActivity(), com.nativex.monetization.f.d.Main_Menu_Screen, this);
                break;
            case NO_AD:
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "No ad to show.", Toast.LENGTH_LONG).show();
                break;
            case ERROR:
                if (getActivity() != null)
                    Toast.makeText(getActivity(), sessionId, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    // Success passes the same placement to b_2.b. Failure shows a "server busy" toast, again only
    // while attached.
    @Override
    public void a(boolean success, boolean isLinked, String error)
    {
        if(getActivity() != null)
        {
            if (success)
            {
                com.nativex.monetization.b_2.b(getActivity(), com.nativex.monetization.f.d.Main_Menu_Screen, this);
            }
            else
            {
                if (getActivity() != null)
                {
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "Server busy, Please try again later.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
