/*
 * Builds the help screen, with three tappable rows that open a Zendesk knowledge base, a choice
 * between a new ticket and ticket history, or a Zopim live chat. onCreateView creates the user
 * session before initZendesk, because the anonymous Zendesk identity is built from that session's
 * email and phone. Each option reads session fields or writes the shared ZendeskConfig singleton
 * before starting the matching SDK activity.
 */
package com.lanbefen.freemobile.deal;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbefen.freemobile.deal.utils.AppLogger;
import com.lanbefen.freemobile.deal.utils.CleanupFragment;
import com.lanbefen.freemobile.deal.utils.DialogUtils;
import com.lanbefen.freemobile.deal.utils.UserSession;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;

public class HelpFragment extends CleanupFragment implements OnClickListener {

	private TextView knowledgeBaseLabel, requestsLabel, liveChatLabel;
	/**
	 * Created in onCreateView and read by initZendesk and openLiveChat, so it is null until the
	 * view has been created.
	 */
	private UserSession userInfo;

	private void initZendesk() {
		ZendeskConfig
				.INSTANCE
				.init(getActivity(), getString(R.string.zd_url),
						getString(R.string.zd_appid),
						getString(R.string.zd_oauth),
						new ZendeskCallback() {

							public void logSuccess(String result) {
								AppLogger.log("Success" + result);
							}

							@Override
							public void onError(ErrorResponse arg0) {
								// Logs the status, response body, body type and the HTTP,
								// conversion and network error flags as one line, with separator
								// strings between them.
								AppLogger
										.log("Error" + arg0.getStatus()
												+ "======"
												+ arg0.getResponseBody()
												+ "=g====="
												+ arg0.getResponseBodyType()
												+ "=dd====="
												+ arg0.isHTTPError()
												+ "====sds====="
												+ arg0.isConversionError()
												+ "==s==="
												+ arg0.isNetworkError());
							}

							@Override
							public void onSuccess(Object arg0) {
								// The cast expects the init result to be a String; any other
								// result type throws ClassCastException here.
								logSuccess((String) arg0);
							}
						});

		Identity identity = new AnonymousIdentity.Builder()
				.withEmailIdentifier(
						userInfo.getEmail() + "-" + userInfo.getPhone() + "-"
								+ getString(R.string.mojo_clone_number))
				.withExternalIdentifier(
						userInfo.getPhone() + "-"
								+ getString(R.string.mojo_clone_number))
				.build();
		ZendeskConfig.INSTANCE.setIdentity(identity);

	}

	/**
	 * Sets the subject-providing contact configuration before the support screen opens, so that a
	 * request sent from there gets the subject from SubjectFeedbackConfig.
	 */
	private void openKnowledgeBase() {
		ZendeskConfig.INSTANCE.setContactConfiguration(new SubjectFeedbackConfig());
		new SupportActivity.Builder().show(getActivity());
	}

	private void openTickets() {
		ArrayList<Object> dialogParts = DialogUtils
				.showInfoDialog(getActivity(),
						"Do you want to create a new ticket or want to check your previous ones?");
		if (dialogParts != null) {
			// showInfoDialog returns the dialog at index 0, its OK button at 1 and its hidden cancel
			// button at 2; null means no dialog was built, and nothing happens.
			final Dialog ticketsDialog = (Dialog) dialogParts.get(0);
			Button createButton = (Button) dialogParts.get(1);
			Button historyButton = (Button) dialogParts.get(2);
			historyButton.setVisibility(View.VISIBLE);
			// The OK button is relabeled to open a new ticket, and the cancel button opens ticket
			// history, so neither of them simply closes the dialog.
			createButton.setText("Create New");
			// Dismisses the dialog and then starts the Zendesk contact screen to write a new
			// ticket.
			createButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					ticketsDialog.dismiss();
					Intent intent = new Intent(getActivity(),
							ContactZendeskActivity.class);
					getActivity().startActivity(intent);
				}
			});
			historyButton.setText("History");
			// Dismisses the dialog and then starts the Zendesk request list, where earlier tickets
			// are shown.
			historyButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ticketsDialog.dismiss();
					Intent intent = new Intent(getActivity(),
							RequestActivity.class);
					startActivity(intent);
				}
			});
			ticketsDialog.setCancelable(true);
			ticketsDialog.show();

			// This runs right after show() returns, which is before either button can be tapped,
			// so a ticket created from the dialog gets the subject.
			ZendeskConfig.INSTANCE.setContactConfiguration(new SubjectFeedbackConfig());

		}

	}

	/**
	 * Passes name, email and phone to Zopim, with the phone suffixed by mojo_clone_number as in
	 * the Zendesk identity. The chat department is set to the app name.
	 */
	private void openLiveChat() {
		VisitorInfo visitorInfo = new VisitorInfo.Builder()
				.email(userInfo.getEmail())
				.name(userInfo.getName())
				.phoneNumber(
						userInfo.getPhone() + "-"
								+ getString(R.string.mojo_clone_number))
				.build();
		ZopimChat.setVisitorInfo(visitorInfo);
		ZopimChat.SessionConfig config = new ZopimChat.SessionConfig()
				.department(getString(R.string.app_name));
		ZopimChatActivity.startActivity(getActivity(), config);

	}

	/**
	 * An inner (non-static) class, so getString resolves through the enclosing fragment. For an
	 * app named "X", the subject is "Request processed on X".
	 */
	class SubjectFeedbackConfig extends BaseZendeskFeedbackConfiguration {
		@Override
		public String getRequestSubject() {
			return "Request processed on " + getString(R.string.app_name);
		}
	}

	@Override
	public void onClick(View v) {
		// Compares the clicked view's id with the three row ids; a click from any other view does
		// nothing.
		if (v.getId() == R.id.kbRL) {
			openKnowledgeBase();
		} else if (v.getId() == R.id.rtRL) {
			openTickets();
		} else if (v.getId() == R.id.lcRL) {
			openLiveChat();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.help_fragment, null);
		// Must come before initZendesk, which reads the email and phone from this session.
		userInfo = new UserSession(getActivity());

		initZendesk();

		// One variable is reused for all three rows, and each row sends its clicks to this
		// fragment's onClick.
		RelativeLayout parentLayout = (RelativeLayout) view
				.findViewById(R.id.kbRL);
		parentLayout.setOnClickListener(this);

		parentLayout = (RelativeLayout) view.findViewById(R.id.rtRL);
		parentLayout.setOnClickListener(this);

		parentLayout = (RelativeLayout) view.findViewById(R.id.lcRL);
		parentLayout.setOnClickListener(this);

		knowledgeBaseLabel = (TextView) view.findViewById(R.id.kbTV);
		requestsLabel = (TextView) view.findViewById(R.id.rtTV);
		liveChatLabel = (TextView) view.findViewById(R.id.lcTV);

		((MainFragmentActivity) getActivity()).menuController.showMenuButton();

		return view;
	}

	/**
	 * Each time the fragment resumes, it tells the host activity to hide its main views. The cast
	 * expects the host to be a MainFragmentActivity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((MainFragmentActivity) getActivity()).hideMainViews();

	}

	@Override
	public void cleanup() {
	}

}
