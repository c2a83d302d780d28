/*
 * Moves an ad view into a translucent full-screen dialog, centred at the given pixel size, with an
 * optional close button at the top right. Any dismissal of the dialog reaches the adapter set
 * through setAdsMogoAdapter, if one is set. The adapter can be set before or after
 * showFullAdDialog, because the listener reads the field only when the dialog closes.
 */
package com.adsmogo.adview;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.adsmogo.adapters.AdsMogoAdapter;

/**
 * Shows an interstitial's view in a full-screen dialog with a close button. Closing the dialog,
 * by the button or by back, tells the adapter.
 */
public class ShowFullScreenDialog {

	private final Activity activity;
	/**
	 * Optional; while it is null, dismissals are not reported to anyone.
	 */
	private AdsMogoAdapter adapter;

	public ShowFullScreenDialog(Activity activity) {
		this.activity = activity;
	}

	public void setAdsMogoAdapter(AdsMogoAdapter adapter) {
		this.adapter = adapter;
	}

	public void showFullAdDialog(View view, boolean showClose, int width, int height) {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		final FrameLayout layout = new FrameLayout(activity);
		// A view can have only one parent, so it is first taken out of its current parent; without
		// this, addView below would throw.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		layout.addView(view, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
		if (showClose) {
			final Button close = new Button(activity);
			// The button's label is the Chinese word for "close".
			close.setText("关闭");
			close.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Dismissing, rather than hiding, runs the dismiss listener below, so the
					// close button and the back key both take the same path to the adapter.
					dialog.dismiss();
				}
			});
			layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		}
		dialog.setContentView(layout);
		// The field is read when the dismissal happens, so the adapter that is current at that
		// moment is the one told.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (adapter != null) {
					adapter.sendMogoCloseed();
				}
			}
		});
		dialog.show();
	}
}
