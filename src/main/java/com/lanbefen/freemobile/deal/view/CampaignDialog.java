/*
 * Builds a title-less dialog from the campaign_dialog layout and sizes its window against the
 * screen. The constructor stores the size, colour and closable values, inflates the layout and
 * keeps the title view. It then calls init and setupWindow, which read those fields, so the fields
 * must be assigned before either runs. setTitle later writes HTML into the title view the
 * constructor found.
 */
package com.lanbefen.freemobile.deal.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanbefen.freemobile.deal.R;

/**
 * The app's dialog frame: an HTML title in dialogTitle above the content_frame LinearLayout that
 * callers fill. The window takes widthRatio of the screen width, and size of the screen height
 * when size is a fraction above 0; any other size (WRAP_CONTENT) wraps the content.
 */
public class CampaignDialog extends Dialog {

	/**
	 * Static, so a new ratio holds for every dialog created after it is set.
	 */
	public static float widthRatio = 0.9f;

	/**
	 * Fraction of the screen height; 0 or less makes the window wrap its content.
	 */
	private float size;
	private int backgroundColour;
	private boolean closable;
	private TextView dialogTitle;

	/**
	 * backgroundColourRes is a colour resource painted behind the title and content. closable
	 * shows a close button in the title row.
	 */
	public CampaignDialog(Context context, float size, int backgroundColourRes, boolean closable) {
		super(context);
		this.size = size;
		this.backgroundColour = backgroundColourRes;
		this.closable = closable;
		// Must come before setContentView, because Android refuses window features once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.campaign_dialog);
		dialogTitle = (TextView) findViewById(R.id.dialogTitle);
		init();
		setupWindow();
	}

	/**
	 * Paints the background and shows the close button when the dialog is closable.
	 */
	public void init() {
		findViewById(R.id.dialogRootLL).setBackgroundResource(backgroundColour);
		View closeButton = findViewById(R.id.dialogCloseIV);
		closeButton.setVisibility(closable ? View.VISIBLE : View.GONE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Sizes the window from widthRatio and size against the screen.
	 */
	public void setupWindow() {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// For example, with heightPixels 1920 and size 0.5 this gives 960; with size 0 it gives
		// WRAP_CONTENT.
		int height = size > 0 ? (int) (metrics.heightPixels * size) : WindowManager.LayoutParams.WRAP_CONTENT;
		// Truncated to whole pixels, so with 1080 px and the default 0.9 the width is 972.
		getWindow().setLayout((int) (metrics.widthPixels * widthRatio), height);
	}

	/**
	 * The title is HTML, so callers may pass tags such as br and big.
	 */
	@Override
	public void setTitle(CharSequence title) {
		// A null title is shown as empty text instead of reaching Html.fromHtml.
		dialogTitle.setText(Html.fromHtml(title == null ? "" : title.toString()));
	}
}
