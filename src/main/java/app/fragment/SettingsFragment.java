/*
 * Shows the settings screen built from the settings XML and connects each row to its action. The
 * recovery email row opens the password screen in email-change mode, the language row opens a
 * single-choice dialog, and two opposite switches plus two change rows pick or change the pattern
 * or passcode lock. setupPreferences reads current values through AppPrefs and the language store,
 * and runs on view creation and on every resume, so summaries and row visibility follow changes
 * made on other screens. onCreate must run first, because it loads the preference XML and the
 * language names that setupPreferences and the dialog index into.
 */
package app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import app.data.LockRequest;
import app.lock.ui.adapter.SingleChoiceAdapter;
import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.Constants;
import app.util.PasswordMode;

import com.dalsafen.applocker.R;
import com.dalsafen.applocker.service.NewLockService;
import com.dalsafen.applocker.ui.AppLockPatternOverLay;
import com.dalsafen.applocker.ui.PasscodeLockActivity;
import com.dalsafen.applocker.ui.PasswordActivity;
import com.dalsafen.applocker.ui.PatternLockActivity;
import com.dalsafen.applocker.ui.Splash;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    public String TAG = SettingsFragment.class.getSimpleName();
    public AlertDialog languageDialog = null;
    /**
     * Display names from the language array resource; a position in this array is the same index
     * stored under multilangcode and passed to AppUtils.getLanguageCode.
     */
    public String[] languageNames;
    /**
     * Index read from the language store by loadSelectedLanguage, 0 when nothing has been stored.
     */
    public int selectedLanguage;
    /**
     * Language store, assigned in loadSelectedLanguage and later written by the dialog's OK
     * handler, so the dialog depends on setupPreferences having run first.
     */
    public SharedPreferences prefs;
    public Preference languagePref;
    /**
     * Created anew each time the dialog opens; the OK handler reads the chosen row from it.
     */
    public SingleChoiceAdapter languageAdapter;

    @Override
    public void onResume() {
        // Preferences are set up here and again in onViewCreated, so each pass re-reads stored values such as
        // the recovery email and lock mode.
        super.onResume();
        getActivity().setTitle(R.string.settings);
        setupPreferences();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // This runs before onResume's own call, so on first display the rows are set up twice and
        // the second set of listeners replaces the first.
        setupPreferences();
    }

    /**
     * Left empty because onCreate already adds the preferences from the settings XML.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {


    }

    /**
     * Builds one LockRequest row per language name, sets locked on the row for the current
     * language, and shows the rows in a list dialog whose OK button applies the adapter's selected
     * index.
     */
    public void showLanguageDialog() {
        final ArrayList<LockRequest> listdata = new ArrayList<LockRequest>();
        for (String lngName : languageNames) {

            LockRequest lockRequest = new LockRequest(lngName, false);
            listdata.add(lockRequest);
        }


        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.alert_list,null);
        ListView listView = dialogView.findViewById(R.id.listview);
        // Maps the stored index to a code, then the chain below maps the code to a fixed row
        // position: for example "de" marks row 3, and any code not listed falls back to row 0. The
        // positions assume the language array holds at least ten entries in this order; a shorter
        // array makes listdata.get throw IndexOutOfBoundsException.
        String languageCode = AppUtils.getLanguageCode(selectedLanguage);

        LockRequest lockRequest = null;

        if (languageCode.equals("en")) {
            lockRequest = listdata.get(0);

        } else if (languageCode.equals("ar")) {
            lockRequest = listdata.get(1);

        } else if (languageCode.equals("pt")) {
            lockRequest = listdata.get(2);

        } else if (languageCode.equals("de")) {
            lockRequest = listdata.get(3);
        } else if (languageCode.equals("ru")) {

            lockRequest = listdata.get(4);
        } else if (languageCode.equals("zh")) {

            lockRequest = listdata.get(5);
        } else if (languageCode.equals("fr")) {

            lockRequest = listdata.get(6);
        } else if (languageCode.equals("es")) {

            lockRequest = listdata.get(7);
        } else if (languageCode.equals("el")) {

            lockRequest = listdata.get(8);
        } else if (languageCode.equals("hi")) {

            lockRequest = listdata.get(9);
        } else {
            lockRequest = listdata.get(0);

        }

        lockRequest.locked = true;

        languageAdapter = new SingleChoiceAdapter(listdata, 0);
        listView.setAdapter(languageAdapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_ur_choice);
        builder.setMessage(getResources().getString(R.string.app_restart_language));
        builder.setView(dialogView);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // The index is saved before the language is applied, so Splash and the next
                // loadSelectedLanguage read the new choice.
                int selectedIndex = languageAdapter.getSelectedIndex();
                Log.e(TAG,"onClick position : "+selectedIndex);
                // apply() updates the in-memory store at once and writes to disk in the
                // background, so reads in the restarted activity see the new index.
                prefs.edit().putInt("multilangcode", selectedIndex).apply();
                String languageCode = AppUtils.getLanguageCode(selectedIndex);
                Log.e(TAG,"onClick lngg: "+languageCode);
                AppUtils.changeLanguage(languageCode, getActivity());
                try {
                    // Any exception from building the overlay is only logged, so the restart below
                    // still happens.
                    new AppLockPatternOverLay(getActivity());
                }catch (Exception ex){
                    ex.printStackTrace();
                    if (Constants.debugMode){
                        Log.e(TAG,"onClick Exception : "+ex.getMessage());
                    }
                }



                NewLockService.clearLockOverlay();
                // Splash starts in a new task and, because of NO_HISTORY, is not kept on the back
                // stack once the user leaves it.
                Intent intent = new Intent(getActivity(), Splash.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Combined with NEW_TASK, CLEAR_TASK clears the target task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // On API 29 and above only the row list is cleared; below that the lock
                    // service is restarted, and only if it is already running. Exceptions here are
                    // swallowed so that Splash is still started.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Log.e(TAG,"onClick: 29 or above");
                        listdata.clear();
                    }else{
                        Log.e(TAG,"onClick: 29 below");
                        if (AppUtils.isServiceRunning(getActivity(),NewLockService.class)){
                            AppUtils.restartLockService(getActivity());
                            listdata.clear();
                            Log.e(TAG,"onClick listdata.size() : "+listdata.size());
                        }
                    }
                }catch (Exception ex){

                    if (Constants.debugMode){
                        Log.e(TAG,"onClick Exception : "+ex.getMessage());
                    }
                }
                // After Splash starts, finishAffinity closes this activity and the ones below it
                // that share its affinity.
                startActivity(intent);
                getActivity().finishAffinity();
                getActivity().finish();
            }
        });

        languageDialog = builder.create();
        languageDialog.show();


    }



    /**
     * Needs languageNames from onCreate. A stored index outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void loadSelectedLanguage() {
        // Also refreshes prefs, which the dialog's OK handler later writes through.
        prefs = AppUtils.getLanguagePrefs(getActivity());
        this.selectedLanguage = prefs.getInt("multilangcode", 0);
        languagePref.setSummary(languageNames[this.selectedLanguage]);
    }

    /**
     * Re-reads the recovery email, language and lock mode and reattaches every listener. The
     * switch handlers capture isUsePasscode as it was at this call, so they reflect a mode change
     * only after the next call, such as the next onResume.
     */
    public void setupPreferences() {
        String emailSummary;
        // findPreference returns null for a key missing from the settings XML, so every key read
        // here must exist there or the next call throws NullPointerException.
        Preference preference = findPreference("recovery_email");
        preference.setEnabled(true);
        String recoveryEmail = AppPrefs.getRecoveryEmail();

        // An empty string, which is AppPrefs' default, shows the tap-to-add hint in place of an
        // address.
        if (TextUtils.isEmpty(recoveryEmail)) {
            emailSummary = getString(R.string.taptoaddemail);

        } else {
            emailSummary = recoveryEmail;
        }
        preference.setSummary(emailSummary);
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // The permission flag is set before the password screen opens, as the language row
                // also does; returning false leaves the preference's default click handling in
                // place.
                AppPrefs.setPermissionGranted(true);
                startActivity(new Intent(getActivity(), PasswordActivity.class).putExtra("isEmailChange", true));
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return false;
            }
        });
        this.languagePref = findPreference("language_change");
        // This must follow the assignment above, because loadSelectedLanguage writes its summary
        // into languagePref.
        loadSelectedLanguage();
        this.languagePref.setEnabled(true);
        this.languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                AppPrefs.setPermissionGranted(true);
                showLanguageDialog();
                return false;
            }
        });
        boolean isUsePasscode = AppPrefs.isUsePasscode();
        final SwitchPreference patternSwitch = findPreference("pattern");
        // When passcode mode is on, the pattern row offers to create a pattern; otherwise it says
        // the lock uses a pattern.
        patternSwitch.setSummary(isUsePasscode ? R.string.tap_to_create_pattern : R.string.secured_with_pattern);
        // This switch is always the opposite of the passcode switch.
        patternSwitch.setChecked(!isUsePasscode);
        patternSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The switch is set back to its captured state. Only when passcode mode was on at
                // setup does it open a lock screen and accept the change by returning true; in
                // that case the ternary below always picks PatternLockActivity.
                patternSwitch.setChecked(!isUsePasscode);
                if (isUsePasscode) {

                    Intent intent = new Intent(getActivity(), isUsePasscode ? PatternLockActivity.class : PasscodeLockActivity.class).putExtra("isClearStorage", false).putExtra("lock_type", PasswordMode.CHANGE_PASSWORD).putExtra("isFromSettings", true);
                    // setFlags replaces any flags already set.
                    intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        final SwitchPreference passcodeSwitch = findPreference("passcode");
        passcodeSwitch.setSummary(isUsePasscode ? R.string.secured_with_passcode : R.string.tap_to_create_passcode);
        passcodeSwitch.setChecked(isUsePasscode);
        passcodeSwitch.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // The switch has already toggled by the time this click handler runs, so it is
                // reset to the captured mode first. When passcode mode is already on nothing
                // opens; otherwise the ternary picks PasscodeLockActivity in change mode.
                passcodeSwitch.setChecked(isUsePasscode);
                if (isUsePasscode) {
                    return false;
                }
                Intent intent = new Intent(getActivity(), isUsePasscode ? PatternLockActivity.class : PasscodeLockActivity.class).putExtra("isClearStorage", false).putExtra("lock_type", PasswordMode.CHANGE_PASSWORD).putExtra("isFromSettings", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                return false;
            }
        });
        // setVisible gets the captured mode, but the click handler re-reads AppPrefs.isUsePasscode() at
        // click time.
        Preference changePasscodePref = findPreference("change_passcode");
        changePasscodePref.setVisible(isUsePasscode);
        changePasscodePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Picks the screen from the mode at click time: passcode on opens
                // PasscodeLockActivity, otherwise PatternLockActivity, each with CHANGE_PASSWORD
                // and isClearStorage false.
                Intent intent = new Intent(getActivity(), AppPrefs.isUsePasscode() ? PasscodeLockActivity.class : PatternLockActivity.class);
                intent.putExtra("lock_type", PasswordMode.CHANGE_PASSWORD);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("isClearStorage", false);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return false;
            }
        });
        Preference changePatternPref = findPreference("change_pattern");
        // Shown only in pattern mode, the opposite of change_passcode, so exactly one of the two
        // change rows is visible after each call.
        changePatternPref.setVisible(!isUsePasscode);
        changePatternPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {
                // Builds the same intent as the passcode change row, so for a given mode both rows
                // open the same screen.
                Intent intent = new Intent(getActivity(), AppPrefs.isUsePasscode() ? PasscodeLockActivity.class : PatternLockActivity.class);
                intent.putExtra("lock_type", PasswordMode.CHANGE_PASSWORD);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra("isClearStorage", false);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return false;
            }
        });
    }

    /**
     * Only ListPreference rows get the label of their chosen entry as summary. Other keys,
     * including keys with no row on this screen (findPreference returns null, and instanceof is
     * false), are ignored.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        }
    }

    /**
     * Loads the settings XML and the language names before any view is built, because
     * setupPreferences and showLanguageDialog both depend on them.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.settings);
        this.languageNames = getResources().getStringArray(R.array.language_arrays);
    }

    /**
     * Removes any items already in the menu, so the settings screen shows none of them, then lets
     * the base class add its own.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // setHasOptionsMenu makes the framework call onCreateOptionsMenu above for this fragment.
        setHasOptionsMenu(true);
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }
 }
