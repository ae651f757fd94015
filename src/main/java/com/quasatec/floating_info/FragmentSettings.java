/*
 * Shows the app's stored preferences in seek bars, radio buttons, check boxes and number fields,
 * and writes them back to the shared preferences file named by C.PREF. onCreateView inflates the
 * layout, and onActivityCreated then finds each control and attaches its listeners. loadSettings
 * fills the controls on every resume, and saveSettings commits them on every pause, just before a
 * RESTART_WINDOWS broadcast goes out. While the user types, each number field is checked against
 * its own maximum, and a value above that maximum is cleared; when saving, text that cannot be
 * parsed is stored as 5.
 */
package com.quasatec.floating_info;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.quasatec.floating_info.utils.C;
import com.quasatec.floating_info.utils.FragmentNavigationDrawer;
import com.quasatec.floating_info.utils.AppHandler;

public class FragmentSettings extends Fragment {

    /**
     * Set to the host activity in onCreateView and used for preferences, toasts, error logging and
     * the broadcast in onPause.
     */
    private Context context;
    private View viewMain;
    private Handler handler = new Handler();
    /**
     * Calls the host's list click listener with the arguments 2 and 1; onPause removes any pending
     * post of it from handler.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            listener.listOnClick(2, 1);
        }
    };
    /**
     * Assigned in onAttach by casting the host activity to ActivityMain.
     */
    private FragmentNavigationDrawer.ListOnClickListener listener;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    /**
     * Read once in onActivityCreated from the "cToolsOk" preference, defaulting to false.
     */
    private boolean cBoxFloatingOk;

    /**Bars*/
    private SeekBar sBarWindowOpacity, sBarCollapsedIconOpacity;

    /**Radio Buttons*/
    private RadioButton rBtnCollapseLeft, rBtnCollapseRight;

    /**CheckBoxes*/
    private LinearLayout lytCollapseFullIcon, lytExtraStability, lytClockerHide;
    private CheckBox cBoxCollapseFullIcon, cBoxExtraStability,  cBoxClockerHide;

    /**Texts*/
    private EditText eTextShortcutInactiveTime, eTextRecentInactiveTime,
                     eTextWidgetInactiveTime, eTextRecentMaxNumber,
                     eTextBttyChartTime, eTextCpuChartTime, eTextNetChartTime, eTextRamChartTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getActivity();
        viewMain = inflater.inflate(R.layout.fragment_settings, container, false);
        return viewMain;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must be an ActivityMain; any other activity is logged and then fails with a
            // rethrown ClassCastException.
            listener = (ActivityMain) activity;
        } catch (ClassCastException e) {
            new AppHandler(context).saveErrorLog(null, e);
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Both objects use the same private preferences file; the editor buffers each put
            // until the commit in saveSettings.
            prefs = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE);
            editor = context.getSharedPreferences(C.PREF, Context.MODE_PRIVATE).edit();
            // prefs is opened just above, so this read must come after it.
            cBoxFloatingOk = prefs.getBoolean("cToolsOk", false);

            // These lookups must finish before onClick() attaches listeners and before onResume
            // calls loadSettings, because both use these fields directly.
            sBarWindowOpacity = (SeekBar) viewMain.findViewById(R.id.sBarWindowOpacity);
            sBarCollapsedIconOpacity = (SeekBar) viewMain.findViewById(R.id.sBarCollapsedIconOpacity);
            rBtnCollapseLeft = (RadioButton) viewMain.findViewById(R.id.rBtnCollapseLeft);
            rBtnCollapseRight = (RadioButton) viewMain.findViewById(R.id.rBtnCollapseRight);
            lytCollapseFullIcon = (LinearLayout) viewMain.findViewById(R.id.lytCollapseFullIcon);
            lytExtraStability = (LinearLayout) viewMain.findViewById(R.id.lytExtraStability);
            lytClockerHide = (LinearLayout) viewMain.findViewById(R.id.lytClockerHide);
            cBoxCollapseFullIcon = (CheckBox) viewMain.findViewById(R.id.cBoxCollapseFullIcon);
            cBoxExtraStability = (CheckBox) viewMain.findViewById(R.id.cBoxExtraStability);
            cBoxClockerHide = (CheckBox) viewMain.findViewById(R.id.cBoxClockerHide);
            eTextShortcutInactiveTime = (EditText) viewMain.findViewById(R.id.eTextShortcutInactiveTime);
            eTextRecentInactiveTime = (EditText) viewMain.findViewById(R.id.eTextRecentInactiveTime);
            eTextRecentMaxNumber = (EditText) viewMain.findViewById(R.id.eTextRecentMaxNumber);
            eTextWidgetInactiveTime = (EditText) viewMain.findViewById(R.id.eTextWidgetInactiveTime);
            eTextBttyChartTime = (EditText) viewMain.findViewById(R.id.eTextBttyChartTime);
            eTextCpuChartTime = (EditText) viewMain.findViewById(R.id.eTextCpuChartTime);
            eTextNetChartTime = (EditText) viewMain.findViewById(R.id.eTextNetChartTime);
            eTextRamChartTime = (EditText) viewMain.findViewById(R.id.eTextRamChartTime);

            //Click Events
            onClick();

            ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch(Exception e) {
            // Any setup failure is logged and swallowed, so a failed lookup can leave later fields
            // null.
            new AppHandler(context).saveErrorLog(null, e);
        }
    }

    /**Load the saved settings*/
    private void loadSettings() {
        // Opacity is stored as seek bar progress, and the seek listeners show it times ten, so the
        // default 8 reads as 80% and 10 reads as 100%.
        sBarWindowOpacity.setProgress(prefs.getInt("sBarWindowOpacity", 8));
        sBarCollapsedIconOpacity.setProgress(prefs.getInt("sBarCollapsedIconOpacity", 10));
        // The defaults leave right checked and left unchecked; after that, the click listeners in
        // onClick keep the two buttons exclusive.
        rBtnCollapseLeft.setChecked(prefs.getBoolean("rBtnCollapseLeft", false));
        rBtnCollapseRight.setChecked(prefs.getBoolean("rBtnCollapseRight", true));
        cBoxCollapseFullIcon.setChecked(prefs.getBoolean("cBoxCollapseFullIcon", true));
        cBoxExtraStability.setChecked(prefs.getBoolean("cBoxExtraStability", false));
        cBoxClockerHide.setChecked(prefs.getBoolean("cBoxClockerHide", false));
        // setText fires the TextWatchers added in onClick, so each loaded value also passes
        // through checkMaxTime. For example, the default 30 in a chart field stays because it is
        // within 99.
        eTextShortcutInactiveTime.setText("" + prefs.getInt("eTextShortcutInactiveTime", 5));
        eTextRecentInactiveTime.setText("" + prefs.getInt("eTextRecentInactiveTime", 5));
        eTextRecentMaxNumber.setText("" + prefs.getInt("eTextRecentMaxNumber", 5));
        eTextWidgetInactiveTime.setText("" + prefs.getInt("eTextWidgetInactiveTime", 0));
        eTextBttyChartTime.setText("" + prefs.getInt("eTextBttyChartTime", 30));
        eTextCpuChartTime.setText("" + prefs.getInt("eTextCpuChartTime", 30));
        eTextNetChartTime.setText("" + prefs.getInt("eTextNetChartTime", 30));
        eTextRamChartTime.setText("" + prefs.getInt("eTextRamChartTime", 30));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes the controls reflect the committed values each time the
        // fragment comes back.
        loadSettings();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving comes first so that the RESTART_WINDOWS broadcast goes out only after commit has
        // written the new values.
        saveSettings();
        handler.removeCallbacks(runnable);
        context.sendBroadcast(new Intent(C.RESTART_WINDOWS));
    }

    /**Save the settings*/
    private void saveSettings() {
        //bars
        editor.putInt("sBarWindowOpacity", sBarWindowOpacity.getProgress());
        // Only the raw progress is stored; the percentage exists only in the toast.
        editor.putInt("sBarCollapsedIconOpacity", sBarCollapsedIconOpacity.getProgress());
        //radio buttons
        editor.putBoolean("rBtnCollapseLeft", rBtnCollapseLeft.isChecked());
        // Both flags are stored separately, so readers of these keys see left and right as two
        // booleans.
        editor.putBoolean("rBtnCollapseRight", rBtnCollapseRight.isChecked());
        //check boxes
        editor.putBoolean("cBoxCollapseFullIcon", cBoxCollapseFullIcon.isChecked());
        editor.putBoolean("cBoxExtraStability", cBoxExtraStability.isChecked());
        editor.putBoolean("cBoxClockerHide", cBoxClockerHide.isChecked());
        //text boxes
        editor.putInt("eTextShortcutInactiveTime", saveMaxTime(eTextShortcutInactiveTime));
        editor.putInt("eTextRecentInactiveTime", saveMaxTime(eTextRecentInactiveTime));
        editor.putInt("eTextRecentMaxNumber", saveMaxTime(eTextRecentMaxNumber));
        // The widget field loads with a default of 0, but if it is empty when saved it becomes 5,
        // not 0.
        editor.putInt("eTextWidgetInactiveTime", saveMaxTime(eTextWidgetInactiveTime));
        editor.putInt("eTextBttyChartTime", saveMaxTime(eTextBttyChartTime));
        editor.putInt("eTextCpuChartTime", saveMaxTime(eTextCpuChartTime));
        editor.putInt("eTextNetChartTime", saveMaxTime(eTextNetChartTime));
        editor.putInt("eTextRamChartTime", saveMaxTime(eTextRamChartTime));

        // commit writes synchronously before onPause goes on to the broadcast; its boolean result
        // is not checked.
        editor.commit();//Save all changes
    }

    /**Set-up the On Click events*/
    private void onClick() {
        /**Window Opacity Bar Seek*/
        sBarWindowOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Shows the released position as a percentage; progress 8 displays "80%".
                Toast.makeText(context, seekBar.getProgress()*10 + "%", Toast.LENGTH_SHORT).show();
            }
        });
        /**Collapsed Icon Opacity Bar Seek*/
        sBarCollapsedIconOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Uses the same progress times ten display as the window opacity bar.
                Toast.makeText(context, seekBar.getProgress()*10 + "%", Toast.LENGTH_SHORT).show();
            }
        });
        /**RadioButton Collapse Left*/
        rBtnCollapseLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking left unchecks right, so at most one collapse side stays checked.
                rBtnCollapseRight.setChecked(false);
            }
        });
        /**RadioButton Collapse Right*/
        rBtnCollapseRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the left button's listener by unchecking left.
                rBtnCollapseLeft.setChecked(false);
            }
        });
        /**CheckBox Collapse Full Icon*/
        lytCollapseFullIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the surrounding row forwards to the check box's performClick, which
                // toggles it just like a direct tap.
                cBoxCollapseFullIcon.performClick();
            }
        });
        /**CheckBox Extra Stab*/
        lytExtraStability.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same row to check box forwarding as the full icon row.
                cBoxExtraStability.performClick();
            }
        });

        /**CheckBox Clocker Hide*/
        lytClockerHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same row to check box forwarding for the hide option.
                cBoxClockerHide.performClick();
            }
        });
        /**Shortcut Inactive Time Maximum*/
        eTextShortcutInactiveTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The shortcut inactive time allows up to 30, and the toast labels the limit with
                // the seconds string.
                checkMaxTime(eTextShortcutInactiveTime, 30, getString(R.string.time_seconds));
            }
        });
        /**Recent Apps Inactive Time Maximum*/
        eTextRecentInactiveTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The recent apps inactive time uses the same 30 limit as the shortcut field.
                checkMaxTime(eTextRecentInactiveTime, 30, getString(R.string.time_seconds));
            }
        });
        /**Recent Apps Maximum #*/
        eTextRecentMaxNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This field holds a count, not a time, so its limit is 10 and the unit text is
                // empty; the toast then ends in a trailing space.
                checkMaxTime(eTextRecentMaxNumber, 10, "");
            }
        });
        /**Widget Tool Inactive Time Maximum*/
        eTextWidgetInactiveTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The widget inactive time is capped at 30 seconds, like the other inactive times.
                checkMaxTime(eTextWidgetInactiveTime, 30, getString(R.string.time_seconds));
            }
        });

        /**Battery Chart Time Maximum*/
        eTextBttyChartTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The chart time fields allow up to 99, which fits the two-digit defaults of 30.
                checkMaxTime(eTextBttyChartTime, 99, getString(R.string.time_seconds));
            }
        });

        /**CPU Chart Time Maximum*/
        eTextCpuChartTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same 99 limit as the battery chart field.
                checkMaxTime(eTextCpuChartTime, 99, getString(R.string.time_seconds));
            }
        });

        /**Network Chart Time Maximum*/
        eTextNetChartTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same 99 limit as the other chart fields.
                checkMaxTime(eTextNetChartTime, 99, getString(R.string.time_seconds));
            }
        });


        /**RAM Chart Time Maximum*/
        eTextRamChartTime.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The RAM chart field closes the set of four chart limits, all 99.
                checkMaxTime(eTextRamChartTime, 99, getString(R.string.time_seconds));
            }
        });
    }

    /**Check the maximum amount of time allowed*/
    private void checkMaxTime(EditText editText, int maxTime, String maxText) {
        try {
            // Skipping empty text stops a loop: setText("") below fires afterTextChanged again,
            // and this check then sees empty text and does nothing. Text that cannot be parsed as
            // an int, such as a value beyond the int range, throws; it is logged and left in
            // place. For example, "45" with maxTime 30 shows the toast and clears the field.
            if(!editText.getText().toString().equals("") && Integer.parseInt(editText.getText().toString())>maxTime) {
                Toast.makeText(context, (getString(R.string.maximum) + " " + maxTime + " " + maxText), Toast.LENGTH_SHORT).show();
                // Clearing the field makes saveMaxTime store 5 for it unless the user types a new
                // value.
                editText.setText("");
            }
        } catch(NumberFormatException e) {
            // Text that is not a number is not cleared here; it is handled later by saveMaxTime's
            // fallback.
            new AppHandler(context).saveErrorLog(null, e);
        }
    }

    /**Save the maximum amount of time allowed*/
    private int saveMaxTime(EditText editText) {
        // This fallback of 5 is returned whenever parsing fails, including for an empty field,
        // whatever that field's loaded default was.
        int time = 5;
        try {
            time = Integer.parseInt(editText.getText().toString());
        } catch(NumberFormatException e) {
            // The failure is only logged; the method still returns 5, so saving continues with the
            // other fields.
            new AppHandler(context).saveErrorLog(null, e);
        }
        return time;
    }
}
