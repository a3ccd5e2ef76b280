/*
 * Shows a DatePicker inside a dialog fragment and reports the result through
 * DateSelectionListener. The picker starts at the Calendar passed under "current_time" in the
 * arguments, when arguments exist. OK builds a Calendar from the picked day, month and year and
 * passes it to onDateSelected. Cancel calls onCancel. Both buttons dismiss the dialog afterwards.
 * If setListener was not called before a button is pressed, the choice is dropped and the dialog
 * simply closes.
 */
package com.jalbebex.smartNursery.audioMonitoring.soundLog.datepicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartnursery.R;

import java.util.Calendar;

/**
 * Date picker dialog wrapped in a dialog fragment, this class uses callback to Date Selection listener interface
 * to notify callers.
 *
 */
public class DatePickerFragment extends DialogFragment {

    /**
     * Notifies listeners about date selection and cancellation events
     */
    public interface DateSelectionListener{
        /**
         * Called with the picked date when OK is pressed, before the dialog is dismissed.
         */
        void onDateSelected(Calendar date);
        void onCancel();
    }

    private TextView okView;

    private TextView cancelView;

    private DatePicker datePicker;

    /**
     * Left package-private, so code in the same package can assign it without setListener.
     */
    DateSelectionListener listener;

    public void setListener(DateSelectionListener listener){
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("AudioDeviceListActivity","onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.date_picker_fragment, container, false);

        datePicker = (DatePicker) view.findViewById(R.id.date_fragment_date_picker);
        okView = (TextView) view.findViewById(R.id.date_fragment_tv_ok);
        cancelView = (TextView) view.findViewById(R.id.date_fragment_tv_cancel);

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    // getInstance starts from the current moment, so only the date fields change
                    // and the time of day stays the present time.
                    Calendar date = Calendar.getInstance();
                    date.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                    // DatePicker and Calendar both number months from zero, so the value passes
                    // through unchanged.
                    date.set(Calendar.MONTH, datePicker.getMonth());
                    date.set(Calendar.YEAR, datePicker.getYear());

                    listener.onDateSelected(date);
                }

                // The dialog is dismissed whether or not a listener is set.
                dismiss();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onCancel();
                }

                dismiss();
            }
        });

        // When arguments are present, "current_time" must hold a Calendar, because it is read
        // without a null check.
        Bundle b = getArguments();
        if(b != null){
            Calendar currentDate = (Calendar) b.getSerializable("current_time");
            datePicker.updateDate(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
        }

        return view;
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("AudioDeviceListActivity","onDestroy");
        super.onDestroy();
    }
}
