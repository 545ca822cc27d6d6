/*
 * Hands a single Preference to an implementer for handling.
 */
package nl.bribelix.tfnxDroid;

import android.preference.Preference;

interface PreferenceCallback {

        public void handlePreference(Preference preference);

}
