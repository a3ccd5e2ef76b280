/*
 * Shows a terms-of-service consent dialog, sends the user's choice to the consent service through
 * GDPRViewModel and saves the result locally. newInstance stores the API key and email as
 * arguments, and onCreate reads them back. onCreateView sets up the texts, picks the email wording
 * by country and wires the checkboxes and the continue button. Pressing continue with the terms
 * box checked sends one ConsentRecord; on success or error, sendFeatures saves it as an entity
 * before the dialog is dismissed. Rx subscriptions are kept in disposables and disposed in
 * onDestroy.
 */
package com.jalbebex.smartNursery.gdpr.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.logging.SdkPreferences;
import com.jalbebex.smartNursery.gdpr.model.consent.ConsentRecord;
import com.jalbebex.smartNursery.gdpr.model.local.ConsentEntity;
import com.jalbebex.smartNursery.gdpr.viewmodel.GDPRViewModel;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GdprDialogFragment extends DialogFragment {

    private static final String TAG = GdprDialogFragment.class.getSimpleName();
    private String apiKey;
    private String email;
    private GDPRViewModel viewModel;
    private TextView continueButton;
    private CheckBox termsCheckBox;
    private CheckBox emailCheckBox;
    /**
     * Collects the subscription made by each continue press, so onDestroy can cancel requests that
     * are still pending.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private boolean termsAccepted = true;

    /**
     * The values are stored in a Bundle so they survive when the system recreates the fragment;
     * the keys must match the ones read in onCreate.
     */
    public static GdprDialogFragment newInstance(String api, String email) {
        GdprDialogFragment frag = new GdprDialogFragment();
        Bundle args = new Bundle();
        args.putString("API_KEY", api);
        args.putString("EMAIL", email);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This requires the fragment to have been created through newInstance; otherwise
        // getArguments returns null.
        apiKey = getArguments().getString("API_KEY");
        email = getArguments().getString("EMAIL", null);
    }

    public void dismissDialog() {
        // Allowing state loss lets the dialog close even when a network callback arrives after the
        // activity has saved its state.
        dismissAllowingStateLoss();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A transparent window background means only the layout's own drawn background is visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gdpr_layout, container, false);
        // Scoping the view model to this fragment lets the click handler and sendFeatures use the
        // same instance.
        viewModel = ViewModelProviders.of(this)
                .get(GDPRViewModel.class);
        TextView termsMsg = view.findViewById(R.id.terms_msg);
        // fromHtml turns the anchor tags in the resource string into URLSpans, and
        // LinkMovementMethod makes them clickable.
        termsMsg.setText(Html.fromHtml(getString(R.string.updated_terms_of_service_msg)));
        termsMsg.setMovementMethod(LinkMovementMethod.getInstance());
        TextView termsAgreeMsg = view.findViewById(R.id.terms_agree_msg);
        termsAgreeMsg.setText(Html.fromHtml(getString(R.string.terms_condition)));
        termsAgreeMsg.setMovementMethod(LinkMovementMethod.getInstance());
        TextView agreeEmailText = view.findViewById(R.id.agree_email_text);
        // The country is read from SdkPreferences under "Country". When it is missing, the
        // consent wording is shown and termsAccepted keeps its default of true.
        String country = SdkPreferences.getInstance().getString("Country", null);
        // Countries in the GDPR list get the consent wording, all others the opt-out wording
        if (country != null) {
            // The country is uppercased with the ENGLISH locale, so "fr" becomes "FR" whatever the
            // device locale. Entries in the gdpr_country array must therefore be uppercase to
            // match.
            List<String> gdprCountries = Arrays.asList(getResources().getStringArray(R.array.gdpr_country));
            if (gdprCountries
                    .contains(country.toUpperCase(Locale.ENGLISH))) {
                agreeEmailText.setText(getResources().getString(R.string.offer_hubble_condition));
                termsAccepted = true;
            } else {
                agreeEmailText.setText(getResources().getString(R.string.offer_hubble_opt_out));
                termsAccepted = false;
            }
        } else {
            agreeEmailText.setText(getResources().getString(R.string.offer_hubble_condition));
        }
        // This must run after the fromHtml texts are set, because linkifyUrls reads the URLSpans
        // from the current text.
        termsMsg.setText(linkifyUrls(termsMsg.getText()));
        termsAgreeMsg.setText(linkifyUrls(termsAgreeMsg.getText()));
        continueButton = view.findViewById(R.id.continue_button);
        termsCheckBox = view.findViewById(R.id.terms_agree);
        // The checkbox only switches the button background; whether the terms are accepted is
        // checked again on click.
        termsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                continueButton.setBackgroundResource(R.drawable.continue_bg_enabled);
            } else {
                continueButton.setBackgroundResource(R.drawable.continue_bg);
            }
        });
        emailCheckBox = view.findViewById(R.id.agree_email);
        continueButton.setOnClickListener(v -> {
            // If the box is unchecked, only a toast is shown and nothing is sent.
            if (!termsCheckBox.isChecked()) {
                Toast.makeText(getActivity(), getString(R.string.agree_terms_err_msg), Toast.LENGTH_SHORT).show();
            } else {
                ConsentRecord cr = new ConsentRecord();
                cr.setFeature("SmartNursery_TermsOfService");
                // The value is always true here, because this branch runs only when the box is
                // checked.
                cr.setConsent(termsCheckBox.isChecked());
                ConsentRecord[] crList = {cr};
                // The request runs on the IO scheduler, and its callbacks come back on the main
                // thread, so saving and dismissing happen there.
                viewModel.updateConsent(apiKey, crList)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(response -> {
                            AppLog.debug(TAG, "GDPR response: " + response.toString());
                            // After a response, the record is saved as not dirty.
                            sendFeatures(crList, false);
                            dismissDialog();
                        }, throwable -> {
                            Log.d(TAG, String.valueOf(throwable.getLocalizedMessage()));
                            // Saved as dirty so it can be sent again later
                            sendFeatures(crList, true);
                            dismissDialog();
                        }, () -> {
                            Log.d(TAG, "Completed");
                        }, disposable -> {
                            disposables.add(disposable);
                        });

            }
        });
        return view;
    }

    private void sendFeatures(ConsentRecord[] features, boolean isDirty) {
        // A null array only logs a warning, and nothing is saved.
        if (features == null) {
            AppLog.warn(TAG, "feature null");
        } else {
            ArrayList<ConsentEntity> consentList = new ArrayList<>();
            for (ConsentRecord consentRecord : features) {
                AppLog.debug(TAG, "feature: " + consentRecord.describe());
                ConsentEntity entity = new ConsentEntity();
                entity.setFeature(consentRecord.getFeature());
                entity.setConsent(consentRecord.getConsent());
                // The entity takes its API key from SharedPreferenceManager, not from the apiKey
                // argument that was used for the request.
                entity.setApiKey(SharedPreferenceManager.getInstance().getApiKey());
                entity.setDirty(isDirty);
                consentList.add(entity);
            }
            // All entities go to the view model in one call.
            viewModel.saveLocalConsentList(consentList);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing cancels any request still in flight, so its callbacks don't run after the
        // fragment is destroyed.
        disposables.dispose();
    }

    // Replaces every URL span with one that is drawn without underline
    private Spannable linkifyUrls(CharSequence text) {
        // Copying the text into a SpannableString keeps its spans, so getSpans can find the
        // URLSpans.
        SpannableString s = new SpannableString(text);
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new Util.URLSpanNoUnderline(span.getURL());
            // The new span is placed over the same start and end, so the linked text and the URL
            // stay the same.
            s.setSpan(span, start, end, 0);
        }
        return s;
    }
}
