/*
 * Builds a baby mode info dialog from a custom layout with no title bar. Back presses and outside
 * touches do not cancel it, which leaves the OK button, whose listener the caller supplies, as the
 * dialog's control.
 */
package com.jalbebex.smartNursery.humidifier.detail;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartnursery.R;

public class BabyModeInfoDialogFragment extends DialogFragment {
	
	private View.OnClickListener okClickListener;
	
	public void setOkClickListener(View.OnClickListener okClickListener) {
		this.okClickListener = okClickListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AppLog.logNavigation("BabyModeInfoDialogFragment", "onCreateDialog");
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		View view = getActivity().getLayoutInflater()
				.inflate(R.layout.fragment_humidifier_baby_mode_info, null);
		
		TextView okButton = (TextView) view.findViewById(R.id.btn_hum_baby_ok);
		// The listener is read only at this point, so setOkClickListener must be called before the
		// dialog is created; if it was never set, the button gets a null listener.
		okButton.setOnClickListener(okClickListener);
		
		dialog.setContentView(view);
		
		return dialog;
	}

	@Override
	public void onDestroy() {
		AppLog.logNavigation("BabyModeInfoDialogFragment", "onDestroy");
		super.onDestroy();
	}
}
