package ca.valvinor.heathealth.activity;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.R;

/**
 * Shows the page named by the Constants.CONTENT_URL argument (the temperature or the AQHI info
 * page) in a web view, with a close button. The other info dialogs extend it for its dialog
 * window and close button.
 */
public class InfoFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		return new Dialog(getActivity(), R.style.Dialog);
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);

		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflateWithCloseButton(inflater, container, R.layout.info_fragment);

		// The arguments survive re-creation by the system, so the same page is shown again.
		WebView webView = (WebView) view.findViewById(R.id.webView);
		webView.setHorizontalScrollBarEnabled(false);
		webView.loadUrl(getArguments().getString(Constants.CONTENT_URL));

		return view;
	}

	/**
	 * Inflates the layout, whose close_button dismisses the dialog.
	 */
	protected View inflateWithCloseButton(LayoutInflater inflater, ViewGroup container, int layoutId) {
		View view = inflater.inflate(layoutId, container, false);

		ImageView closeButton = (ImageView) view.findViewById(R.id.close_button);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		return view;
	}
}
