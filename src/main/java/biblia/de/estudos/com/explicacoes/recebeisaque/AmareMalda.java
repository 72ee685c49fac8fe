/*
 * Settings screen that places a preference fragment, built from res/xml/pref.xml, over the whole
 * content area. The fragment is added only on a first creation. After a recreation, the fragment
 * manager restores the existing fragment, so a second copy is not stacked on it.
 */
package biblia.de.estudos.com.explicacoes.recebeisaque;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import biblia.de.estudos.com.explicacoes.BaseActivity;
import biblia.de.estudos.com.explicacoes.R;

/**
 * Settings: the preferences of res/xml/pref.xml.
 */
public class AmareMalda extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new Preferences()).commit();
        }
    }

    public static class Preferences extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref, rootKey);
            final EditTextPreference verTime = findPreference("verTime");
            // When verTime has no saved value, it is given AppHelper's default of 8:00, the H:mm
            // form that scheduleAlarm splits on the colon.
            if (verTime.getText() == null) verTime.setText(AppHelper.INSTANCE.getDefaultVerseTime());
        }
    }
}
