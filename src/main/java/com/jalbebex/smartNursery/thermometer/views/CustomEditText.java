/*
 * Compound form field that shows either an editable EditText or a read-only TextView with a
 * dropdown icon, together with a Spinner of string values. init inflates the layout, reads
 * styleable attributes by index and wires three paths: a spinner selection copies the chosen
 * string into both text views, a click on the layout opens the spinner or goes to an outside click
 * listener, and an optional watcher rejects edits past maxLength. setText keeps both views equal,
 * so getText, which reads only the EditText, works in either style. setSelection sets
 * ignoreNextSelection, which decides whether the next selection is acted on.
 */
package com.jalbebex.smartNursery.thermometer.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalbebex.smartNursery.AppStyleables;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartNursery.widgets.SimpleTextWatcher;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;

public class CustomEditText extends RelativeLayout {
    private EditText editText;
    private ImageView dropdownIcon;
    private TextView textView;
    private Spinner spinner;
    private View divider;
    private DropdownAdapter adapter;
    private SimpleItemSelectedListener itemSelectedListener;
    /**
     * Row highlighted in the dropdown. Only setSelectedPosition changes it; a spinner selection
     * does not.
     */
    private int selectedPosition = 0;
    /**
     * Last string picked through the spinner. It stays empty until a selection passes the
     * ignoreNextSelection check.
     */
    private String selectedValue = "";
    /**
     * List shared by reference with the adapter. setDropDownValues refills it in place, so
     * assigning a new list to this field would leave the adapter showing the old one.
     */
    private List<String> dropDownValues = new ArrayList<>();
    /**
     * Default used when there are no attributes. When attributes are present it is replaced by the
     * styleable value, which may be 0, meaning unset.
     */
    private int textColor = Color.parseColor("#666666");
    private int disabledTextColor = Color.parseColor("#c2c2c2");
    private boolean spinnerDisabled;
    private View.OnClickListener viewClickListener;
    private float textSize;

    // When false, the next spinner selection is skipped and the flag is set back to true.
    private boolean ignoreNextSelection = true;

    private int maxLength;

    public CustomEditText(Context context) {
        super(context);
        init(context, null);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Read from attributes and used by DropdownAdapter to draw a divider under each row except the
     * last.
     */
    private boolean showDividers = false;

    private void init(final Context context, AttributeSet attrs) {
        // The views found below come from this layout, and spinner is used at once, so its id must
        // be present.
        inflate(context, R.layout.layout_custom_edit_text, this);

        this.editText = (EditText) findViewById(R.id.edit_text);
        this.dropdownIcon = (ImageView) findViewById(R.id.imv_triangle);
        this.textView = (TextView) findViewById(R.id.text_view);
        this.spinner = (Spinner) findViewById(R.id.spn_values);
        this.divider = findViewById(R.id.v_divider);

        spinner.setOnItemSelectedListener(new SimpleItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skipping returns before both the listener and setText, so a programmatic
                // selection made with false changes neither the shown text nor selectedValue.
                if (!CustomEditText.this.ignoreNextSelection) {
                    CustomEditText.this.ignoreNextSelection = true;
                    return;
                }
                // The outside listener runs before selectedValue is updated, so calling
                // getSelectedValue inside it returns the previous choice.
                if (itemSelectedListener != null) {
                    itemSelectedListener.onItemSelected(parent, view, position, id);
                }
                if (parent != null) {
                    // The adapter's items are Strings, so toString returns the row text itself.
                    selectedValue = parent.getSelectedItem().toString();
                    // Keeps the edit text and the text view in sync.
                    setText(selectedValue);
                }
            }
        });

        if (attrs != null) {
            // Attributes are read by their index in the styleable array, so these indices must
            // match the declared attribute order.
            TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.Attrs.CustomEditText);
            String text = a.getString(9);
            String hint = a.getString(1);
            textColor = a.getColor(11, 0);
            int hintColor = a.getColor(2, 0);
            int style = a.getInt(0, 1);
            int inputType = a.getInt(3, 1);
            boolean showDivider = a.getBoolean(8, true);
            int paddingLeft = a.getDimensionPixelSize(6, 0);
            int paddingRight = a.getDimensionPixelSize(7, 0);
            textSize = a.getDimensionPixelSize(12, 0);
            int textGravity = a.getInt(10, 1);
            showDividers = a.getBoolean(4, false);
            maxLength = a.getInt(5, 0);
            if (maxLength > 0) {
                InputFilter[] filters = new InputFilter[1];
                // With maxLength 10 the filter lets an 11th character in, so the watcher below
                // sees 11 > 10, shows a toast and puts the 10-character text back. A longer paste
                // is first cut to 11 characters.
                filters[0] = new InputFilter.LengthFilter(maxLength + 1/* this is needed to show error for exceed length */);
                editText.setFilters(filters);
                editText.addTextChangedListener(new SimpleTextWatcher() {
                    private String previousText;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // Captured before every change so that onTextChanged can restore it.
                        previousText = s.toString();
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String string = s.toString();
                        Log.d("CustomEditText", "Length: " + string.length());

                        if (string.length() > maxLength) {
                            ToastUtils.showToast(context, context.getString(R.string.max_chars, editText.getHint(), maxLength));
                            // Restoring the text fires this watcher again with the shorter text,
                            // and the cursor goes back to where the rejected change began.
                            editText.setText(previousText);
                            editText.setSelection(start);
                        }
                    }
                });
            }

            // A gravity value of 2 right-aligns both views; any other value keeps the layout's
            // alignment.
            if (textGravity == 2) {
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }

            if (textSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            if (inputType == 2) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }

            if (textColor != 0) {
                textView.setTextColor(textColor);
                editText.setTextColor(textColor);
            }

            if (hintColor != 0) {
                textView.setHintTextColor(hintColor);
                editText.setHintTextColor(hintColor);
            }

            // Style 1 shows the editable EditText; any other value shows the TextView with the
            // icon. Only one view is visible, but the other keeps receiving text through setText.
            if (style == 1) {
                editText.setHint(hint);
                editText.setText(text);
                dropdownIcon.setVisibility(GONE);
                textView.setVisibility(GONE);
                editText.setVisibility(VISIBLE);
            } else {
                textView.setHint(hint);
                textView.setText(text);
                dropdownIcon.setVisibility(VISIBLE);
                editText.setVisibility(GONE);
                textView.setVisibility(VISIBLE);
            }

            divider.setVisibility(showDivider ? VISIBLE : INVISIBLE);
            // A padding of 0 falls back to the TextView's current padding, and both views also
            // take the TextView's top and bottom padding.
            paddingLeft = paddingLeft == 0 ? textView.getPaddingLeft() : paddingLeft;
            paddingRight = paddingRight == 0 ? textView.getPaddingRight() : paddingRight;
            textView.setPadding(paddingLeft, textView.getPaddingTop(), paddingRight, textView.getPaddingBottom());
            editText.setPadding(paddingLeft, textView.getPaddingTop(), paddingRight, textView.getPaddingBottom());

            a.recycle();
        }

        adapter = new DropdownAdapter(dropDownValues);
        spinner.setAdapter(adapter);

        setOnClickListener(v -> {
            if (spinnerDisabled) {
                if (viewClickListener != null) {
                    viewClickListener.onClick(v);
                }
            } else {
                spinner.performClick();
            }
        });
    }

    public void setShowDropdownIcon(boolean showDropdownIcon) {
        if (dropdownIcon != null) {
            dropdownIcon.setVisibility(showDropdownIcon ? VISIBLE : INVISIBLE);
        }
    }

    public void setDropdownImage(int resourceId) {
        if (dropdownIcon != null) {
            dropdownIcon.setImageResource(resourceId);
        }
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;

        // A value of 0 is stored but never reaches the views. setEnabled then falls back to
        // #666666 for it.
        if (textColor != 0) {
            textView.setTextColor(textColor);
            editText.setTextColor(textColor);
        }
    }

    public void setDropDownValues(List<String> values) {
        // A null list leaves the current values untouched, while an empty list clears them.
        if (values != null) {
            dropDownValues.clear();
            dropDownValues.addAll(values);
            adapter.notifyDataSetChanged();
        }
    }

    public String getText() {
        // Reads the EditText even in dropdown style, where setText has filled it with the selected
        // value. Surrounding spaces are dropped.
        return editText.getText().toString().trim();
    }

    public void setText(String text) {
        editText.setText(text);
        textView.setText(text);
    }

    public void setError(String error) {
        // The error goes to whichever view is shown. If the field itself is hidden, neither view
        // counts as shown and the error is dropped.
        if (editText.isShown()) {
            editText.setError(error);
        } else if (textView.isShown()) {
            textView.setError(error);
        }
    }

    public void setOnItemSelectedListener(SimpleItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    /**
     * Passing false makes the selection event that follows be ignored. An out-of-range position
     * leaves the spinner alone, but the flag is still set.
     */
    public void setSelection(int position, boolean ignoreNextSelection) {
        this.ignoreNextSelection = ignoreNextSelection;
        if ((position >= 0) && (position < dropDownValues.size())) {
            spinner.setSelection(position);
        }
    }

    public void setSelection(int position) {

        // Always re-arms the flag, so this selection reaches the listener and updates the text.
        ignoreNextSelection = true;
        if ((position >= 0) && (position < dropDownValues.size())) {
            spinner.setSelection(position);
        }

    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        // Redraws the rows so the new position is highlighted. The spinner's own selection does
        // not change.
        this.selectedPosition = selectedPosition;
        adapter.notifyDataSetChanged();
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public void setShowDivider(boolean showDivider) {
        if (divider != null) {
            divider.setVisibility(showDivider ? VISIBLE : INVISIBLE);
        }
    }

    public void setOnViewClickListener(View.OnClickListener viewClickListener) {
        this.viewClickListener = viewClickListener;
    }

    public void setDisableSpinner(boolean disableSpinner) {
        this.spinnerDisabled = disableSpinner;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Enabled text uses textColor, or #666666 when that is 0. Disabled text uses
        // disabledTextColor along with the grey dropdown image.
        if (isEnabled()) {
            int enabledColor = textColor != 0 ? textColor : Color.parseColor("#666666");
            textView.setTextColor(enabledColor);
            editText.setTextColor(enabledColor);
            dropdownIcon.setImageResource(R.drawable.dropdown_blue);
        } else {
            textView.setTextColor(disabledTextColor);
            editText.setTextColor(disabledTextColor);
            dropdownIcon.setImageResource(R.drawable.dropdown_grey);
        }
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Adapter over the outer class's shared value list. getView also draws the open dropdown,
     * because BaseAdapter's getDropDownView delegates to it.
     */
    private class DropdownAdapter extends BaseAdapter {

        private List<String> values;
        private LayoutInflater inflater;

        public DropdownAdapter(List<String> values) {
            this.values = values;
            this.inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getCount() {
            return values != null ? values.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getItemText(position);
        }

        public String getItemText(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_reminder_spinner, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.text_view);
            // A divider appears between rows only when showDividers is set, and never under the
            // last row.
            convertView.findViewById(R.id.view_divider).setVisibility(showDividers && position != getCount() - 1 ? View.VISIBLE : View.GONE);

            if (textColor > 0) {
                textView.setTextColor(textColor);
            }

            if (textSize > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }

            textView.setText(getItemText(position));

            // Both branches set color and typeface because convertView may be a recycled row
            // styled for another position. This color also replaces any color set above.
            if (position == selectedPosition) {
                textView.setTextColor(inflater.getContext().getResources().getColor(R.color.main_blue));
                textView.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                textView.setTextColor(inflater.getContext().getResources().getColor(R.color.mode_text));
                textView.setTypeface(Typeface.DEFAULT);
            }

            return convertView;
        }
    }
}
