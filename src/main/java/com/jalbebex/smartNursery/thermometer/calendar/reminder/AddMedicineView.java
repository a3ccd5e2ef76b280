/*
 * Provides one editable medicine row with name, dose and unit fields, kept in step with a Medicine
 * model as the user types. Text watchers copy each field into the model. The dose watcher also
 * rejects input that is too long, restoring the last accepted dose or cutting the text.
 * setMedicine swaps in a caller's model and fills the fields, validate reports the first problem
 * as a message, and the delete icon hands this view to a removal listener.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.views.CustomEditText;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartNursery.widgets.SimpleTextWatcher;
import com.jalbebex.smartnursery.R;

public class AddMedicineView extends RelativeLayout {
    /**
     * Starts as a fresh Medicine, and setMedicine replaces it with the caller's object, which the
     * watchers then keep updating.
     */
    private Medicine medicine = new Medicine();
    private CustomEditText nameInput;
    private CustomEditText unitInput;
    private CustomEditText doseInput;
    private ImageView deleteButton;

    private OnMedicineRemoveListener removeListener;

    public AddMedicineView(Context context) {
        super(context);
        initView(context);
    }

    public AddMedicineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AddMedicineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * All three constructors end here, so every instance inflates the same layout and wires the
     * same listeners.
     */
    private void initView(Context context) {
        // Skipped in the layout editor preview; at runtime the id is the creation time in
        // milliseconds.
        if (!isInEditMode()) {
            medicine.setId(System.currentTimeMillis());
        }
        inflate(context, R.layout.layout_add_medicine, this);
        nameInput = (CustomEditText) findViewById(R.id.edt_name);
        doseInput = (CustomEditText) findViewById(R.id.edt_dose);
        unitInput = (CustomEditText) findViewById(R.id.edt_unit);

        deleteButton = (ImageView) findViewById(R.id.imv_delete_medicine);
        // Passes this view so the listener knows which row to remove, and clicks do nothing until
        // a listener is set.
        deleteButton.setOnClickListener(view -> {
            if (removeListener != null) {
                removeListener.onMedicineRemove(this);
            }
        });
        unitInput.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The unit and name watchers store trimmed text on every change.
                medicine.setUnit(getUnit());
            }
        });
        nameInput.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                medicine.setName(getName());
            }
        });
        doseInput.getEditText().addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String textZoom = s.toString();
                // a decimal point allows one extra character
                int maxLength = 7;
                // Example: "12345678" is 8 characters, over 7, so it is rejected; "1234.567" is
                // also 8 characters but has a point, so it passes the limit of 8.
                if (textZoom.contains(".")) {
                    maxLength += 1;
                }
                if (textZoom.length() > maxLength) {
                    ToastUtils.showToast(getContext(), getContext().getString(R.string.dose_number_digit));
                    // Restores the last accepted dose if it still fits, or else cuts the typed
                    // text to maxLength, so "12345678" becomes "1234567".
                    if (medicine.getDose().length() <= maxLength)
                        doseInput.setText(medicine.getDose());
                    else
                        doseInput.setText(textZoom.substring(0, maxLength));
                    // Puts the cursor after the last character of the corrected text.
                    doseInput.getEditText().setSelection(doseInput.getText().length());
                } else {
                    // A blank field stores "0", because getDose returns "0" for empty input.
                    medicine.setDose(getDose());
                }

            }
        });

    }

    /**
     * The model is replaced first, so the setters below write into the new object as well as into
     * the fields.
     */
    public void setMedicine(Medicine medicine) {
        this.medicine = medicine;
        setDose(medicine.getDose());
        setUnit(medicine.getUnit());
        setName(medicine.getName());
    }

    public String getName() {
        return nameInput != null ? nameInput.getText().trim() : "";
    }

    public void setName(String name) {
        if (nameInput != null) {
            nameInput.setText(name);
            this.medicine.setName(name);
        }
    }

    /**
     * Returns "0" for blank or missing input, while validate reads the field directly, so a blank
     * dose still fails validation.
     */
    public String getDose() {
        if (doseInput != null) {
            if (TextUtils.isEmpty(doseInput.getText().trim())) {
                return "0";
            }
            return doseInput.getText().trim();
        }
        return "0";
    }

    public void setDose(String dose) {
        if (doseInput != null) {
            try {
                // Parseable numbers are rewritten with the pattern "#.######". Text that
                // Double.parseDouble rejects, including null or empty, falls to the catch and is
                // kept as given.
                dose = CommonUtils.formatNumber(Double.parseDouble(dose), "#.######");
            } catch (Exception e) {
                e.printStackTrace();
            }
            doseInput.setText(dose);
            this.medicine.setDose(dose);
        }
    }

    public String getUnit() {
        return unitInput != null ? unitInput.getText().trim() : "";
    }

    public void setUnit(String unit) {
        if (unitInput != null) {
            unitInput.setText(unit);
            this.medicine.setUnit(unit);
        }
    }

    /**
     * Returns an empty string when every check passes. Otherwise it returns the message for the
     * first failure, checked in order: blank fields, then name and unit content, then dose.
     */
    public String validate() {
        String message = "";
        if (TextUtils.isEmpty(nameInput.getText().trim())) {
            message = getContext().getString(R.string.please_enter_all_fields);
        } else if (TextUtils.isEmpty(doseInput.getText().trim())) {
            message = getContext().getString(R.string.please_enter_all_fields);
        } else if (TextUtils.isEmpty(unitInput.getText().trim())) {
            message = getContext().getString(R.string.please_enter_all_fields);
        } else if (!nameInput.getText().trim().matches(".{1,}+")) {
            message = getContext().getString(R.string.medicine_message, nameInput.getEditText().getHint());
        } else if (!unitInput.getText().trim().matches(".{1,}+")) {
            message = getContext().getString(R.string.medicine_message, unitInput.getEditText().getHint());
        } else {
            try {
                // The dose must lie in (0, 9999999]: "0" or "-2" gives the greater-than-zero
                // message, and "abc" throws and reports the dose field's hint.
                double dose = Double.parseDouble(doseInput.getText().trim());
                if (dose <= 0 || dose > 9999999) {
                    message = getContext().getString(R.string.input_dose_greater_than_0);
                }
            } catch (Exception e) {
                AppLog.debug("AddMedicineView", e.getMessage());
                message = getContext().getString(R.string.medicine_message, doseInput.getEditText().getHint());
            }

        }
        return message;
    }

    public void setShowIcon(boolean showIcon) {
        // INVISIBLE keeps the button's space in the layout, so rows stay aligned whether or not
        // the icon shows.
        this.deleteButton.setVisibility(showIcon ? VISIBLE : INVISIBLE);
    }

    /**
     * @param listener {@link OnMedicineRemoveListener}
     */
    public void setOnViewClickListener(OnMedicineRemoveListener listener) {
        this.removeListener = listener;
    }

    public interface OnMedicineRemoveListener {
        /**
         * action when remove medicine
         *
         * @param medicineView : the removed {@link AddMedicineView}
         */
        void onMedicineRemove(AddMedicineView medicineView);
    }
}
