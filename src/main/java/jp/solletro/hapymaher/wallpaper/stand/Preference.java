/*
 * Builds the settings screen from the preference XML resource and keeps each list setting's
 * summary showing the label of its chosen entry. onCreate attaches this object as the change
 * listener on three list preferences and runs onPreferenceChange once per list, so summaries are
 * filled before any edit. The main mode choice also enables the standing pattern list only when
 * its value is 0. Clicking the info text item opens a web page through a view intent.
 */
package jp.solletro.hapymaher.wallpaper.stand;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class Preference extends PreferenceActivity
        implements android.preference.Preference.OnPreferenceChangeListener,
        android.preference.Preference.OnPreferenceClickListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                addPreferencesFromResource(R.xml.preference);
                
                final String[] list_prefs = {"pref_background_color", "pref_global_main_mode", "pref_standing_pattern"};
                for (int i = 0; i < list_prefs.length; i++) {
                        ListPreference pref = (ListPreference)findPreference(list_prefs[i]);
                        pref.setOnPreferenceChangeListener(this);
                        // Applies the stored value once, so the summary and the standing pattern's
                        // enabled state match the saved settings on first display.
                        onPreferenceChange(pref, pref.getValue());
                }
                final String[] click_prefs = {"pref_info_text"};
                for (int i = 0; i < click_prefs.length; i++) {
                        android.preference.Preference pref = findPreference(click_prefs[i]);
                        pref.setOnPreferenceClickListener(this);
                }
        }
        
        public boolean onPreferenceChange(android.preference.Preference preference, Object newValue) {
                ListPreference list_preference = (ListPreference)preference;
                // findIndexOfValue gives the value's position in the entry values, and the label
                // at that position becomes the summary.
                list_preference.setSummary(list_preference.getEntries()
                                [list_preference.findIndexOfValue(newValue.toString())]);
                
                if (list_preference.getKey().equals("pref_global_main_mode")) {
                        // Any value other than 0 disables the standing pattern list.
                        int enable = Integer.parseInt(newValue.toString());
                        findPreference("pref_standing_pattern").setEnabled(enable == 0);
                }
                // Returning true accepts the change, so the new value is stored.
                return true;
        }
        
        public boolean onPreferenceClick(android.preference.Preference preference) {
                if (preference.getKey().equals("pref_info_text")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wallpaper-vendor.example/"));
                        startActivity(intent);
                }
                return true;
        }
}
