/*
 * Fills the summaries of a preference screen from the profile's shared preferences file. The
 * values are read in onStart, so they refresh each time the fragment becomes visible. Missing
 * values fall back to placeholder strings, and the joined date row is removed when no join time is
 * stored. The screen lock timeout is turned into localized seconds, minutes or hours plus minutes.
 */
package com.ralrotec.officevpn;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;

import app.api.ProfileUtils;

import com.ralrotec.avpn.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A fragment displaying the information about the current profile on the device.
 */
public class InformationFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name must be set before inflating, so the preferences bind to the profile file
        // rather than the default one.
        getPreferenceManager().setSharedPreferencesName(getString(R.string.profileFileName));
        addPreferencesFromResource(R.xml.information);
    }

    @Override
    public void onStart() {
        super.onStart();
        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        Preference userName = findPreference("userName");
        // The placeholder is shown only when no profile has stored a user name.
        userName.setSummary(prefs.getString("userName", getActivity().getString(R.string.infoPageNoProfile)));
        Preference adminUsername = findPreference("adminUsername");
        adminUsername.setSummary(prefs.getString("adminUsername", getActivity().getString(R.string.infoPageNoProfile)));

        try {
            Preference appVersion = findPreference("app_version");
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersion.setSummary(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            ProfileUtils.logException("com.ralrotec.officevpn.InformationFragment", e);
        }

        Preference certExpiry = findPreference("clientCertExpiry");
        // -1 is the sentinel for no certificate, and any other stored time in milliseconds is
        // formatted in the default locale.
        long expiry = prefs.getLong("clientCertExpiryMillis", -1);
        String expiryDate;
        if (expiry > -1) {
            expiryDate = DateFormat.getDateTimeInstance().format(new Date(expiry));
        } else {
            expiryDate = getActivity().getString(R.string.infoPageNoCertificate);
        }
        certExpiry.setSummary(expiryDate);

        // The numeric install time is preferred, then a preformatted string, then an empty
        // summary.
        if (prefs.contains("profileInstallTime")) {
            Preference updateDate = findPreference("lastUpdateDate");
            String updateDateStr = DateFormat.getDateTimeInstance().format(
                    new Date(prefs.getLong("profileInstallTime", 0)));
            updateDate.setSummary(updateDateStr);
        } else {
            Preference updateDate = findPreference("lastUpdateDate");
            updateDate.setSummary(prefs.getString("profileInstallTimeString", ""));
        }
        setJoinedDate(prefs);

        if (prefs.getBoolean("required", false)) {
            findPreference("policyDeviceEncryption").setSummary(getActivity().getString(R.string.required));
        } else {
            findPreference("policyDeviceEncryption").setSummary(getActivity().getString(R.string.not_required));
        }

        // Any quality above 0 counts as a required screen lock.
        if (prefs.getInt("quality", 0) > 0) {
            findPreference("policyScreenLock").setSummary(getActivity().getString(R.string.required));
        } else {
            findPreference("policyScreenLock").setSummary(getActivity().getString(R.string.not_required));
        }
        setScreenLockTimeout(prefs);
    }

    public void setJoinedDate(SharedPreferences prefs) {
        Preference joinedDate = findPreference("joinedDate");
        // Does nothing when the layout has no joinedDate row. Without a stored time, the row is
        // removed instead of showing an empty date.
        if (joinedDate != null) {
            long time = prefs.getLong("joinedAt", -1);
            if (time > -1) {
                joinedDate.setSummary(DateFormat.getDateTimeInstance().format(new Date(time)));
            } else {
                PreferenceCategory appDetailsCategory = (PreferenceCategory) findPreference("appDetails");
                if (appDetailsCategory != null) {
                    appDetailsCategory.removePreference(joinedDate);
                }
            }
        }
    }

    public void setScreenLockTimeout(SharedPreferences prefs) {
        String lockTimeoutSummary = "";
        int lockTimeout = prefs.getInt("maxLockTimeoutMS", 0);

        // A positive timeout under one minute is shown in whole seconds.
        if (lockTimeout <= 0) {
            findPreference("policyScreenLockTimeout").setSummary(getString(R.string.not_required));
            return;
        } else if (lockTimeout < 60 * 1000) {
            int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(lockTimeout);
            lockTimeoutSummary = getResources().getQuantityString(R.plurals.seconds, seconds, seconds);
        } else if ((lockTimeout >= 60 * 1000) && lockTimeout < 60 * 60 * 1000) {
            // toMinutes truncates, so 300000 ms gives 5 minutes and 90000 ms gives 1 minute.
            int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(lockTimeout);
            lockTimeoutSummary = getResources().getQuantityString(R.plurals.minutes, minutes, minutes);
        } else if (lockTimeout >= 60 * 60 * 1000) {
            // Example: 5400000 ms gives 1 hour, and the remainder of 1800000 ms then adds 30
            // minutes.
            int hours = (int) TimeUnit.MILLISECONDS.toHours(lockTimeout);
            lockTimeoutSummary = getResources().getQuantityString(R.plurals.hours, hours, hours);
            int minutes = lockTimeout % (1000 * 60 * 60);
            if (minutes > 0) {
                minutes = (int) TimeUnit.MILLISECONDS.toMinutes(minutes);
                lockTimeoutSummary = lockTimeoutSummary + " "
                        + getResources().getQuantityString(R.plurals.minutes, minutes, minutes);
            }
        }
        findPreference("policyScreenLockTimeout").setSummary(lockTimeoutSummary);
    }
}
