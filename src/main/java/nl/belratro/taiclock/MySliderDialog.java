/*
 * Builds the date or time slider dialog for a dialog id, starting at a millisecond time passed in
 * through the fragment arguments. newInstance packs the id and time into a Bundle. onCreateDialog
 * reads them back into a UTC calendar and picks the slider class. Each slider gets the static
 * listeners and range calendars held by TAIClock, so those statics must already be set when the
 * dialog is built.
 */
package nl.belratro.taiclock;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.TimeZone;

import nl.belratro.taiclock.dateslider.DateSlider;
import nl.belratro.taiclock.dateslider.DefaultDateSlider;
import nl.belratro.taiclock.dateslider.TimeSlider;
import nl.belratro.taiclock.dateslider.YearDayOfYearSlider;

public class MySliderDialog extends DialogFragment {

    DateSlider.OnDateSetListener mlistener;
    private Calendar cDialog;
    private Calendar cminTime;
    private Calendar cmaxTime;

    /**
     * Create a new instance of MySliderDialog, providing the dialog id
     * and the initial time as arguments.
     */
    public static MySliderDialog newInstance(int dialogid, long time) {
        MySliderDialog f = new MySliderDialog();

        // Supply dialog id and time as arguments.
        Bundle args = new Bundle();
        // Arguments live in the fragment's Bundle, so the id and time are still there when the
        // system recreates the fragment, for example after rotation.
        args.putInt("dialogid", dialogid);
        args.putLong("time", time);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The calendar is in UTC, so the slider fields show UTC wall-clock values; a TAI time is
        // shown the same way, as milliseconds on the same scale.
        cDialog = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int dialogid = getArguments().getInt("dialogid");
        cDialog.setTimeInMillis(getArguments().getLong("time"));

        // Only the TAI time slider is bounded by cTAImax; the others stop at cUTCmax.
        switch (dialogid) {
            case TAIClock.DATE_DIALOG_ID:
                return new DefaultDateSlider(getActivity(), TAIClock.mDateSetListener, cDialog, TAIClock.cTAIzero, TAIClock.cUTCmax);
            case TAIClock.DATE1_DIALOG_ID:
                return new YearDayOfYearSlider(getActivity(), TAIClock.mDateSetListener, cDialog, TAIClock.cTAIzero, TAIClock.cUTCmax);
            case TAIClock.UTCTIME_DIALOG_ID:
                return new TimeSlider(getActivity(), TAIClock.mTimeSetListener, cDialog, TAIClock.cTAIzero, TAIClock.cUTCmax);
            case TAIClock.TAITIME_DIALOG_ID:
                TimeSlider TAITimeDialog = new TimeSlider(getActivity(), TAIClock.mTimeSetListener, cDialog, TAIClock.cTAIzero, TAIClock.cTAImax);
                TAITimeDialog.setTAITitle();
                return TAITimeDialog;
        }
        // Any id without a slider, such as ABOUT_DIALOG_ID, reaches here.
        return null;
    }
}
