/*
 * A settings screen for map options, built from R.xml.map_settings plus a style menu made at run
 * time from an XmlRenderThemeStyleMenu passed in the intent. The folder and theme pickers run
 * through startActivityForResult, and onActivityResult stores what they return in AppPrefs. A
 * SharedPreferences listener, registered only between onResume and onPause, marks the result
 * RESULT_OK for most changed keys. It rebuilds the style options when the menu's own key changes.
 * A theme change closes the screen with a "mapTheme4Int" extra, which tells the caller to reload
 * the theme.
 */
package nl.bribelix.tfnxDroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.Window;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import nl.bribelix.tfnxDroid.base.BasePreferenceActivity;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

public class MapPreferences extends BasePreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request codes that onActivityResult uses to tell which picker returned; both start
     * FolderPicker.
     */
    private static final int SELECT_MAP_FOLDER = 104;
    private static final int SELECT_THEME_XML = 111;

    /**
     * The "renderthememenu" category that buildThemeOptions empties and refills; it is only looked
     * up when renderMenu is not null.
     */
    private PreferenceCategory category;
    /**
     * Null when the intent has no "renderthememenu" extra; then no style options are built and the
     * change listener never rebuilds them.
     */
    private XmlRenderThemeStyleMenu renderMenu;
    private SharedPreferences prefs;

    /**
     * Runs from onCreate and again whenever the preference keyed by renderMenu.getId() changes.
     * The category is emptied first so a rebuild does not add duplicates.
     */
    private void buildThemeOptions() {
        category.removeAll();
        ListPreference themeLP = new ListPreference(this);
        String currentTheme = AppPrefs.getString(renderMenu.getId(), null);
        themeLP.setKey(renderMenu.getId());
        themeLP.setTitle("Map style");
        String language = Locale.getDefault().getLanguage();
        Map<String, XmlRenderThemeStyleLayer> themeMap = renderMenu.getLayers();
        // First pass only counts entries where isVisible() is true, so both arrays are sized
        // exactly. The second pass walks the same map in the same order, which keeps entries and
        // entryValues aligned by index.
        int size = 0;
        for (XmlRenderThemeStyleLayer t : themeMap.values()) {
            if (t.isVisible()) size++;
        }
        CharSequence[] entries = new CharSequence[size];
        CharSequence[] entryValues = new CharSequence[size];
        int i = 0;
        boolean currentThemeMissing = true;
        for (XmlRenderThemeStyleLayer t : themeMap.values()) {
            if (t.isVisible()) {
                entries[i] = t.getTitle(language);
                entryValues[i] = t.getId();
                if (t.getId().equals(currentTheme)) {
                    currentThemeMissing = false;
                }
                i++;
            }
        }
        // The stored value is null or not among the listed entries, so it is reset to
        // renderMenu.getDefaultValue() and the caller is told that settings changed.
        if (currentThemeMissing) {
            AppPrefs.putString(renderMenu.getId(), renderMenu.getDefaultValue());
            setResult(RESULT_OK);
        }
        themeLP.setEntries(entries);
        themeLP.setEntryValues(entryValues);
        themeLP.setEnabled(true);
        themeLP.setPersistent(true);
        themeLP.setDefaultValue(renderMenu.getDefaultValue());
        category.addPreference(themeLP);
        String selectedTheme = themeLP.getValue();
        // Falling back to the default layer's id keeps the getLayer(selectedTheme) calls below on
        // a layer that exists in the menu.
        if (selectedTheme == null || !renderMenu.getLayers().containsKey(selectedTheme))
            selectedTheme = renderMenu.getLayer(renderMenu.getDefaultValue()).getId();
        themeLP.setSummary(renderMenu.getLayer(selectedTheme).getTitle(language));
        // One checkbox per overlay of the selected layer, keyed by the overlay id, so each
        // overlay's on/off state is stored under its own id.
        for (XmlRenderThemeStyleLayer styleOption : renderMenu.getLayer(selectedTheme).getOverlays()) {
            CheckBoxPreference baseChecker = new CheckBoxPreference(this);
            String id = styleOption.getId();
            baseChecker.setKey(id);
            baseChecker.setPersistent(true);
            baseChecker.setTitle(styleOption.getTitle(language));
            // The overlay's isEnabled() is used as the initial check state only when
            // findPreference finds no preference with that key on the screen.
            if (findPreference(id) == null) {
                baseChecker.setChecked(styleOption.isEnabled());
            }
            category.addPreference(baseChecker);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // The picker returns the chosen path in the "Folder" extra; a cancelled pick leaves
            // the stored folder unchanged.
            case SELECT_MAP_FOLDER:
                if (resultCode == RESULT_OK && intent != null) {
                    AppPrefs.setMapFolder(intent.getExtras().getString("Folder"));
                }
                break;
            case SELECT_THEME_XML:
                // "9" is stored only together with a picked file, and a cancelled pick stores "1".
                // In both cases the screen closes with the "mapTheme4Int" extra. onActivityResult
                // runs before onResume, so the change listener is not registered yet and cannot do
                // this itself.
                if (resultCode == RESULT_OK && intent != null) {
                    AppPrefs.setMapThemeInt("9");
                    AppPrefs.setMapThemePath(intent.getExtras().getString("File"));
                } else {
                    AppPrefs.setMapThemeInt("1");
                }
                intent = new Intent();
                intent.putExtra("mapTheme4Int", true);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                // Any other request code is passed on to the base class.
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and before any content is added, because Android only
        // accepts window features before content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Kept so that onResume and onPause register and unregister the same listener instance.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        addPreferencesFromResource(R.xml.map_settings);
        Preference mapFolder = findPreference("mapFolderSelect");
        mapFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getApplicationContext(), FolderPicker.class);
                // The picker opens at the currently stored map folder.
                i.putExtra("Folder", AppPrefs.getMapFolder());
                startActivityForResult(i, SELECT_MAP_FOLDER);
                return true;
            }
        });

        Preference mapThemeInt = findPreference("mapTheme4Int");
        // Returns false so the list does not store the value itself; AppPrefs.setMapThemeInt
        // records it instead. "9" opens a picker limited to .xml files and is recorded only with
        // the picked file, so the change listener cannot close the screen before the pick. Any
        // other value clears the stored theme path.
        mapThemeInt.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ("9".equals(newValue)) {
                    Intent i = new Intent(getApplicationContext(), FolderPicker.class);
                    i.putExtra("Folder", AppPrefs.getMapFolder());
                    i.putExtra("fileType", ".xml");
                    startActivityForResult(i, SELECT_THEME_XML);
                } else {
                    AppPrefs.setMapThemePath("");
                    AppPrefs.setMapThemeInt((String) newValue);
                }
                return false;
            }
        });
        String themeIntName;
        // The summary shows "Internal" when the theme number is 1; otherwise it shows only the
        // file name of the stored theme path.
        if (AppPrefs.getMapThemeInt() == 1) {
            themeIntName = "Internal";
        } else {
            File theme = new File(AppPrefs.getMapThemePath());
            themeIntName = theme.getName();
        }
        findPreference("mapTheme4Int").setSummary(themeIntName);
        renderMenu = (XmlRenderThemeStyleMenu) getIntent().getSerializableExtra("renderthememenu");
        if (renderMenu != null) {
            category = (PreferenceCategory) findPreference("renderthememenu");
            buildThemeOptions();
        }
        // The result starts as the caller's "startResult" extra, or 0 when that extra is absent;
        // later changes may replace it with RESULT_OK.
        setResult(getIntent().getIntExtra("startResult", 0));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused the listener is removed, so preference writes made in that time do not
        // rebuild options or finish the screen.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every key except these two marks the result RESULT_OK, so the caller learns that
        // settings changed.
        if (!key.equals("showCurrentWPs") && !key.equals("showScaleBar"))
            setResult(RESULT_OK);
        // A change of the selected style layer rebuilds the category, so the overlay checkboxes
        // match the new layer.
        if (renderMenu != null && renderMenu.getId().equals(key)) {
            buildThemeOptions();
        } else if ((key.equals("mapTheme4Int") || key.equals("mapTheme4Path")) && (AppPrefs.getMapThemeInt() == 1 || AppPrefs.getMapThemePath().length() > 1)) {
            Intent intent = new Intent();
            intent.putExtra("mapTheme4Int", true);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
