package nl.bribelix.tfnxDroid;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.bribelix.tfnxDroid.base.BaseActivity;
import nl.bribelix.tfnxDroid.cacheprovider.CacheProvider;
import nl.bribelix.tfnxDroid.model.CorrectionEntry;
import nl.bribelix.tfnxDroid.model.GeocacheEntry;
import nl.bribelix.tfnxDroid.ui.LocationView;

/**
 * WaypointActivity
 * shows information on the specify waypoint ; location ( can be manually adjusted)<br>
 * code, name, type <br>
 * In edit mode ; changes to location, code , name can be made ; change are saved to the database.
 * 
 */
public class WaypointActivity extends BaseActivity {

	@Override
	protected boolean showHomeAsUp(){
		return true;
	}
	
	/**
	 * Row id of the parent cache, set by findCacheName. It builds the URIs for the duplicate check
	 * and the new-waypoint insert, and the nav button returns it.
	 */
	private long cacheId;
	private TextView codeLabel;
	private EditText codeEdit;
	private TextView nameLabel;
	private EditText nameEdit;
	private TextView typeLabel;
	private Spinner typeSpinner;
	private LocationView locationView;
	private CheckBox byUserCheck;
	private CheckBox proximityCheck;
	private TextView proximityLabel;
	private EditText proximityEdit;
	private TextView distanceLabel;
	private CheckBox formulaCheck;
	private TextView formulaLatLabel;
	private TextView formulaLonLabel;
	private EditText formulaLatEdit;
	private EditText formulaLonEdit;
	private LinearLayout formulaLayout;
	private TextView commentLabel;
	private EditText commentEdit;
	private ImageButton navButton;
	/**
	 * The proximity is in metres (-1 when unset).
	 */
	private GeocacheEntry waypoint;
	private CorrectionEntry formula;

	// Display modes
	private final int MODE_VIEW = 0;
	private final int MODE_EDIT = 1;
	private final int MODE_NEW  = 2;
	private int mode = MODE_VIEW;

	/**
	 * Waypoint code as loaded from the database; stays empty for a new waypoint. An entered code
	 * equal to it skips the duplicate check.
	 */
	private String originalCode = "";

    /**
     * Display units per metre: 1 for metres, 3.28084 when the unit preference is "mi_f" (feet).
     * Proximity is kept in metres and scaled only for display and entry.
     */
    private float distanceScale = 1; // metres
	
	
	/**
	 * Matches a single ASCII letter; each match in a formula is taken as a variable name.
	 */
	private final static Pattern letterPattern = Pattern.compile("([a-zA-Z])");
	
	
	
	/**
	 * Main entry point<br>
	 * Expects two Intent data items ;<br>
	 * the parent cache id and either a new parameters or the id of an
	 * existing waypoint
	 * 
	 * @param savedInstanceState Saved actiontState data
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_waypoint);

        // Adjust distanceScale/Units
        distanceLabel=findViewById(R.id.txtdistance);
        String dist = AppPrefs.getString("distance_unit_preference", "km__m");
        if (dist.equals("mi_f")) {
            distanceScale=3.28084f;
            distanceLabel.setText("ft");
        }

        // A restored mode wins over the intent, so an edit in progress stays in edit mode after
        // the activity is recreated.
        if (savedInstanceState != null) {
			
			// Restore the saved instance state
			mode = savedInstanceState.getInt("mode");
		}
        else {
        	// If we have a content uri we must be in mode edit/view otherwise it's a new wp
            if (this.getIntent().getData() == null) {
            	// Without a content URI there is no row to load, so the waypoint is built from the
            	// intent extras.
            	mode = MODE_NEW;
            }
        	else if ( this.getIntent().hasExtra( "edit"))
        		// An edit flag selects the edit mode
        		mode = MODE_EDIT;
            else
            	mode = MODE_VIEW;
        }
		// A missing extras bundle or an empty cursor lands in the catch blocks below and closes
		// the activity.
		try {
			if (mode == MODE_NEW) {
				// Retrieve the extras from the invoking intent
				Bundle extras = getIntent().getExtras();
				String code = extras.getString("code");
				String cache = extras.getString("cache");
				String name = extras.getString("name");
				if (name == null) {
					name = "";
				}
				String type = extras.getString("type");
				if (type == null) {
					type = "Stages of a Multicache";
				}
				String comment = extras.getString("comment");
				if (comment == null) {
					comment = "";
				}
				Location location = (Location)extras.get("location");
				if (location == null) {
					// Without a passed location the app's last known location is used.
					location = GDAKApp.getInstance().getLastLocation();
				}
				// Build the new waypoint at the given location, without a corrections formula
				waypoint = new GeocacheEntry(cache, code, name, type, 0.0d, 0.0d, true, comment,
						'e', -1.0f);
				waypoint.setLocation(location);
				formula = new CorrectionEntry("","",false);
			}
			else {
				Cursor cursor = getContentResolver().query(getIntent().getData(),
			   			new String[] {"w.cParent",  "w.cCode", "cName",  "cType",  "cLat", "cLon", "cByUser", "cComment", "proximity"},
				   		null, null, null); 
				// On an empty result moveToFirst fails and the reads below throw
				// CursorIndexOutOfBoundsException, which closes the activity.
				cursor.moveToFirst();
				waypoint = new GeocacheEntry(cursor.getString(0), cursor.getString(1), cursor.getString(2),
						cursor.getString(3), cursor.getDouble(4), cursor.getDouble(5), (cursor.getInt(6)==1), cursor.getString(7),
						'e', cursor.getFloat(8));
				cursor.close();
				originalCode = waypoint.getCode() ;
				// Retrieve a corrections formula from the db
				cursor = getContentResolver().query(CacheProvider.formulasUri,
			   			new String[] {"flat",  "flon", "enabled"},
				   		"cParent = ? and cCode=?", 
                        new String[] {waypoint.getParentCode(), waypoint.getCode()}, null);
				// It's optional.
				if (cursor.moveToFirst()) {
					// The enabled column is an int; only 1 counts as enabled.
					formula = new CorrectionEntry( cursor.getString(0),  cursor.getString(1), (cursor.getInt(2)==1) );
				}
				else
					formula = new CorrectionEntry("","",false);
				cursor.close();
				
			}
		} catch (NullPointerException e) {
			finish();
			return;
		}
		catch (CursorIndexOutOfBoundsException e) {
			finish();
			return;
		}
		// Find the corresponding cache's name
        String cacheName = findCacheName(waypoint.getParentCode());
        // Not found? Quit
        if (cacheName == null) {
            // Without a parent cache there is no cacheId to save under, so the activity closes.
            finish();
        	return;
        }
        ((TextView)findViewById(R.id.textCacheName)).setText(cacheName);  
        ((TextView)findViewById(R.id.textCacheCode)).setText(waypoint.getParentCode());  

		// Build the widget references
		navButton = findViewById(R.id.navTo);
		codeLabel = findViewById(R.id.textWayPointCode);
		codeEdit = findViewById(R.id.editWayPointCode);
		nameLabel = findViewById(R.id.textWayPointName); 
		nameEdit = findViewById(R.id.editWayPointName);
		typeLabel = findViewById(R.id.textWaypointType);
		typeSpinner = findViewById(R.id.waypointType);
		locationView = findViewById(R.id.wayPointView);
		locationView.setCoordsClickable(true);
		byUserCheck = findViewById(R.id.ckbWaypointByUser);
		proximityCheck = findViewById(R.id.ckbProximity);
        formulaCheck = findViewById(R.id.ckbFormula);
        formulaLayout = findViewById(R.id.llFormula);
        formulaLatLabel = findViewById(R.id.textFormulaLat);
        formulaLonLabel = findViewById(R.id.textFormulaLon);
        formulaLatEdit = findViewById(R.id.editFormulaLat);
        formulaLonEdit = findViewById(R.id.editFormulaLon);
        proximityLabel = findViewById(R.id.proximity);
		proximityEdit = findViewById(R.id.editProximity);
		commentLabel = findViewById(R.id.textWayPointComment);
		commentEdit = findViewById(R.id.editWayPointComment);
		
		// Init the type combo spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.cacheTypes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);

		// Initialize the text labels and edit controls with the values from the waypoint
		codeLabel.setText(waypoint.getCode());
		codeEdit.setText(waypoint.getCode());
        nameLabel.setText(waypoint.getName());
		nameEdit.setText(waypoint.getName());
		typeLabel.setText(waypoint.getType());
        typeSpinner.setSelection(adapter.getPosition(waypoint.getType()));
		locationView.setLocation(waypoint.getLocation());
        byUserCheck.setChecked(waypoint.isByUser());
        // Proximity is shown only when positive, rounded to whole display units: 161 m shows as
        // 161, or as 528 ft (161 × 3.28084 = 528.2).
        if (waypoint.getProximity() > 0) {
            proximityCheck.setChecked(true);
            proximityLabel.setText(""+(int)(waypoint.getProximity()*distanceScale+0.5));
            proximityEdit.setText(""+(int)(waypoint.getProximity()*distanceScale+0.5));
        }
        else {
            // The edit field is still pre-filled, so enabling proximity starts at 161 m: 0.5 × 322
            // × 3.28084 + 0.5 truncates to 528 ft.
            proximityCheck.setChecked(false);
            // Default proximity of 161 m
            proximityEdit.setText(""+(int)(0.5f*322.0f*distanceScale+0.5));
        }

        proximityCheck.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int vis = (isChecked) ? View.VISIBLE : View.GONE;
                proximityEdit.setVisibility(vis);
                distanceLabel.setVisibility(vis);
            }
        });

        // Set before the listener is attached, so this initial value fires no callback; setMode
        // decides the formula layout visibility.
        formulaCheck.setChecked(formula.enabled);

        formulaCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                formulaLayout.setVisibility( isChecked ? View.VISIBLE:View.GONE );
                // The location view is read-only when the formula option is checked
                locationView.setEditMode( !isChecked );
                locationView.setClickable( isChecked );
            }
        });

        formulaLatLabel.setText(formula.latFormula);
        formulaLatEdit.setText(formula.latFormula);
        formulaLonLabel.setText(formula.lonFormula);
        formulaLonEdit.setText(formula.lonFormula);

		commentLabel.setText(waypoint.getComment());
		commentEdit.setText(waypoint.getComment());

		navButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// The caller receives the parent cache row id and the waypoint code with
				// RESULT_OK.
				i.putExtra("cache", cacheId);
				i.putExtra("code", waypoint.getCode());
				setResult(Activity.RESULT_OK, i);
				finish();
			}
			
		});

        // Initialize the title bar
		setTitle("Waypoint");
		// Switch to the mode indicated above
		setMode(mode);

	}

	/**
	 * Return the name of the cache with given parent code
	 * 
	 * @param waypointParent The parent cache of the current waypoint
	 */
	private String findCacheName(String waypointParent){
    	// Stores the cache's row id in cacheId as a side effect; returns null when no cache has
    	// this code.
    	String cacheName = null;
    	Cursor cursor = getContentResolver().query(CacheProvider.cachesUri, 
    			new String[] {"Name, RowId as CacheId"},
    			"Code=?",
    			new String[] {waypointParent},
    			null);
		try {
	        if (cursor.moveToFirst()) {
	        	// Column 0 is the name, column 1 the row id.
	        	cacheId = cursor.getLong(1);
	        	cacheName = cursor.getString(0);
	        }
		}
		catch(NullPointerException e) {
			// Ignore
		}
		finally {
			cursor.close();
		}
		return cacheName;
    }

	/**
	 * Return true if the cache with given parent identifier contains a waypoint with the specified code
	 * 
	 * @param waypointParent The waypoint parent
	 * @param code The code to test
	 */
	private boolean hasWaypoint(String waypointParent, String code){
    	boolean res=false;
    	// Depends on cacheId, so findCacheName must have run first. Any matching row counts as a
    	// duplicate.
    	Uri uri = Uri.withAppendedPath(CacheProvider.cachesUri, cacheId + "/waypoints");
    	Cursor cursor = getContentResolver().query(uri, 
    			new String[] {"RowId"},
    			"cParent = ? and cCode= ?",
    			new String[] {waypointParent, code},
    			null);
		try {
			res = cursor.getCount() != 0;
		}
		finally {
			cursor.close();
		}
		return res;
    }

    /**
     * Insert any variables found in the formula into the DB table for later use (when opening the WP)
     * @param formula   The formula as entered in the Edit text box
     */
    private void insertFormulaVariables(String formula) {
        String vars;
        // A null or empty formula adds no variables.
        if (!TextUtils.isEmpty(formula)) {
            // Skip a leading hemisphere letter
            switch(formula.charAt(0)) {
                // Only the first character is checked; later letters, hemisphere or not, all count
                // as variables. E.g. "N52 A.BC" inserts A, B and C with empty value and comment.
                case 'n': case 's': case 'e': case 'w': case 'o': case 'z':
                case 'N': case 'S': case 'E': case 'W': case 'Z': case 'O':
                    vars=formula.substring(1);
                    break;
                default:
                    vars=formula;
            }

            // Now go thru var list to find variables ;
            Matcher m = letterPattern.matcher(vars);
            // Each occurrence issues its own insert, so a letter used twice is inserted twice.
            while (m.find()) {
                ContentValues values = new ContentValues();
                values.put("name", m.group());
                values.put("value","");
                values.put("comment","");
                values.put("cParent", waypoint.getParentCode());
                getContentResolver().insert(CacheProvider.valuesUri, values);
            }
        }
    }

    /**
	 * Switch between Edit and View modes
	 */
	private void setMode(int newMode){
		mode = newMode;
		if (mode == MODE_VIEW) {
			codeLabel.setVisibility(View.VISIBLE);
			codeEdit.setVisibility(View.GONE);
			nameLabel.setVisibility(View.VISIBLE);
			nameEdit.setVisibility(View.GONE);
			typeLabel.setVisibility(View.VISIBLE);
			typeSpinner.setVisibility(View.GONE);
			locationView.setEditMode(false);
			locationView.setCoordsClickable(true);
			commentLabel.setVisibility(View.VISIBLE);
			commentEdit.setVisibility(View.GONE);
			byUserCheck.setClickable(false);
			proximityCheck.setClickable(false);
			formulaCheck.setClickable(false);
            // In view mode the proximity label follows the checkbox; the edit field stays hidden.
            int vis = proximityCheck.isChecked() ? View.VISIBLE:View.GONE;
			proximityLabel.setVisibility(vis);
            distanceLabel.setVisibility(vis);
			proximityEdit.setVisibility(View.GONE);
			formulaLatLabel.setVisibility(View.VISIBLE);
			formulaLonLabel.setVisibility(View.VISIBLE);
			formulaLatEdit.setVisibility(View.GONE);
			formulaLonEdit.setVisibility(View.GONE);
            formulaLayout.setVisibility( formula.enabled ? View.VISIBLE : View.GONE );
			navButton.setVisibility(View.VISIBLE);
		}
		else {
			// The code can be typed only for a new waypoint; in edit mode it is shown as a fixed
			// label.
			if (newMode == MODE_NEW) {
				codeLabel.setVisibility(View.GONE);
				codeEdit.setVisibility(View.VISIBLE);
			}
			else {
				codeLabel.setVisibility(View.VISIBLE);
				codeEdit.setVisibility(View.GONE);
			}
			nameLabel.setVisibility(View.GONE);
			nameEdit.setVisibility(View.VISIBLE);
			typeLabel.setVisibility(View.GONE);
			typeSpinner.setVisibility(View.VISIBLE);

            Location l = locationView.getLocation();
           /* In edit mode without coordinates, use the location passed
              with the intent, if there is one.
             */
            if ( mode == MODE_EDIT && l.getLatitude() == 0.0 && l.getLongitude() == 0.0) {
                if (getIntent().getParcelableExtra("location") != null) {
                    l = getIntent().getParcelableExtra("location");
                }
            }
			locationView.setLocation(l);
			// With a formula enabled, manual coordinate editing is switched off.
			locationView.setEditMode(!formula.enabled);
			locationView.setCoordsClickable(formula.enabled);

			commentLabel.setVisibility(View.GONE);
			commentEdit.setVisibility(View.VISIBLE);
			byUserCheck.setClickable(true);
			byUserCheck.setChecked(true);
			nameEdit.requestFocus();
			proximityCheck.setClickable(true);
			formulaCheck.setClickable(true);
            int vis = proximityCheck.isChecked() ? View.VISIBLE:View.GONE;
			proximityEdit.setVisibility(vis);
            distanceLabel.setVisibility(vis);
			proximityLabel.setVisibility(View.GONE);
			formulaLatLabel.setVisibility(View.GONE);
			formulaLonLabel.setVisibility(View.GONE);
			formulaLatEdit.setVisibility(View.VISIBLE);
			formulaLonEdit.setVisibility(View.VISIBLE);
            formulaLayout.setVisibility(formula.enabled ? View.VISIBLE : View.GONE);
			navButton.setVisibility(View.GONE);
		}
		refreshMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wp_view_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// View mode offers edit; edit and new modes offer save instead.
		if (mode == MODE_VIEW) {
			menu.findItem(R.id.edit_wp).setVisible(true);
			menu.findItem(R.id.save_wp).setVisible(false);			
		}
		else {
			menu.findItem(R.id.edit_wp).setVisible(false);
			menu.findItem(R.id.save_wp).setVisible(true);
			// Hide the intersection & projection menues
			menu.findItem(R.id.intersection).setVisible(false);
			menu.findItem(R.id.projection).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save the action state
		outState.putInt("mode", mode);		
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	protected void onActivityResult(
			int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On a successful result, update the waypoint's location with the returned one.
		if (requestCode == 110 && resultCode == Activity.RESULT_OK) {
			// Only request 110 with RESULT_OK updates the location, read from the "location"
			// extra.
			waypoint.setLocation(data.getExtras().getParcelable("location"));
			locationView.setLocation(waypoint.getLocation());
		}
		
	}

	/**
     * onOptionsItemSelected
	 * Will be invoked in case a menu eitem is selected
	 *
	 * @param item The menu item that was selected
	 * @return Pass through result of calling the parent method
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.save_wp:
				// Save the waypoint data in the db if entrered values are OK
				if (saveWaypoint()) {
					finish();
				}
				break;
			case R.id.edit_wp:
				setMode(MODE_EDIT);
				refreshMenu();
				break;
			case R.id.projection:
				// Both tools get the parent cache code and the current, possibly unsaved,
				// location; this activity then closes without saving.
				Intent i = new Intent(this, Projection.class);
				// parent cache code
				i.putExtra("cache", waypoint.getParentCode());
				// Focus is set to this location!
				i.putExtra("location", locationView.getLocation());
				startActivity(i);
				finish();
				break;
			case R.id.intersection:
				i = new Intent(this, CrossLines.class);
				// parent cache code
				i.putExtra("cache", waypoint.getParentCode());
				// Focus is set to this location!
				i.putExtra("location", locationView.getLocation());
				startActivity(i);
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called when the back key is hit ;<br>
	 * This will cancel the edit and close the activity
	 * 
	 * @param keyCode The code of the keypress
	 * @param event The actual keyevent
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only back is handled; other keys return false without passing through super.
		boolean handled = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mode == MODE_VIEW) { // no need to worry
					finish();			
				}
				else{
					// Otherwise confirm leaving without saving
					 new AlertDialog.Builder(this)
		              .setIcon(android.R.drawable.ic_dialog_alert)
		              .setTitle("Waypoint")
		              .setMessage("Do you want to exit without saving?")
		              .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		                  public void onClick(DialogInterface dialog, int id) {
							  dialog.dismiss();
		            		  finish();
		              }
		              })
		              .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		                 public void onClick(DialogInterface dialog, int id) {
							 dialog.dismiss();
		               }
					 })
		        	  .show();
				}
				// Back is consumed in every mode, also while the confirm dialog is shown.
				handled = true;
				break;
		}
		return handled;
	}
	
	/**
	 * saveWaypoint
	 * Saves the waypoint and its corrections formula in the database<br>
	 * Shows an appropriate error toast when the input is invalid
     */
	private boolean saveWaypoint(){
		// Returns true as soon as the write is started; the database write itself runs later on
		// another thread.
		boolean saved = false;
		if (validateInput()) { 
			// Try to convert the input into a waypoint entry
			GeocacheEntry updatedWaypoint = buildWaypoint();
			// If the code is changed, we must update the corrections table
			if (mode == MODE_EDIT && !updatedWaypoint.getCode().equals(originalCode) ){
				ContentValues values = new ContentValues();
				values.put("cCode", updatedWaypoint.getCode());
				String[] args = {waypoint.getParentCode(), originalCode };
				getContentResolver().update(CacheProvider.formulasUri,
		    			values, "cParent=? and cCode=?", args);
			}
			// buildWaypoint has already copied the formula fields from the UI into formula, so the
			// checks below see the edited values.
			ContentValues values = new ContentValues();
			// Remove the entry in the corrections table when there is no formula
            String[] args = {waypoint.getParentCode(), waypoint.getCode() };
            // The formula row is removed only when it is disabled and both parts are empty; a
            // disabled formula with text is kept.
            if ( ! formula.enabled && TextUtils.isEmpty(formula.latFormula) && TextUtils.isEmpty(formula.lonFormula) ) {
                getContentResolver().delete(CacheProvider.formulasUri,
                    "cParent=? and cCode=?", args);
            }
            // Otherwise save the formula and its variables
            else {
                // Save the new corrections formula
				values.put( "cParent", waypoint.getParentCode());
				values.put( "cCode", updatedWaypoint.getCode() );
				values.put( "enabled", (formula.enabled ? 1 : 0 ));
				values.put( "flat", formula.latFormula);
				values.put( "flon", formula.lonFormula);
				// The formula row is written with insert for new and existing formulas alike.
				getContentResolver().insert(CacheProvider.formulasUri, values);
                // Re-insert the new/existing variable names found in the formula
                insertFormulaVariables( formula.latFormula);
                insertFormulaVariables( formula.lonFormula);
            }
			values.clear();
			// Update basic data ;
			values.put("cParent", waypoint.getParentCode());
			values.put("cCode", updatedWaypoint.getCode());
			values.put("cName", updatedWaypoint.getName());
			values.put("cType", updatedWaypoint.getType());
			values.put("cLat", updatedWaypoint.getLocation().getLatitude());
			values.put("cLon", updatedWaypoint.getLocation().getLongitude());
			values.put("cByUser", updatedWaypoint.isByUser());
			values.put("cComment", updatedWaypoint.getComment());
			values.put("proximity", updatedWaypoint.getProximity());
			// A null URI means a new waypoint, inserted under caches/<cacheId>/waypoints;
			// otherwise the loaded row is updated in place.
			final Uri data = getIntent().getData();

			// Run this on a background thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (data == null){
						Uri uri = Uri.withAppendedPath(CacheProvider.cachesUri,
								cacheId + "/waypoints");
						getContentResolver().insert(uri, values);
					}
					else {
						getContentResolver().update(data, values, null, null);
					}
				}
			}).start();
			saved = true;
		}
		return saved;
	}
	
	/**
	 * validateInput<br>
	 * Return false if the location fields are invalid
	 *
	 */
	private boolean validateInput() {
		boolean valid = true;
		// Checks run in order and stop at the first failure, so at most one toast is shown.
		if (locationView.hasInvalidCoordinates() ) {
			// Tell the user something went wrong
	    	Toast.makeText(WaypointActivity.this, "The coordinates are invalid", Toast.LENGTH_SHORT).show();
			valid = false;
		}
		else {
			String code = codeEdit.getText().toString();
			if ( code.equals("") ) {
				Toast.makeText(WaypointActivity.this, "A code is required", Toast.LENGTH_SHORT).show();
				valid = false;
			}
			else if ( //If we're creating or with changed CODES 
					(mode == MODE_NEW || !code.equals(originalCode)) 
					&&
					// And we are a duplicate
			    	hasWaypoint(waypoint.getParentCode(), code))			{ 
				// The duplicate check runs only for a new waypoint or a changed code, so an
				// unchanged code is not matched against its own row.
				valid = false;
				Toast.makeText(WaypointActivity.this, "The entered code already exists!", Toast.LENGTH_SHORT).show();
			}
			else if (proximityCheck.isChecked() && !ContentCache.isInteger(proximityEdit.getText().toString())) {
				// buildWaypoint parses the proximity as a whole number
				Toast.makeText(WaypointActivity.this, "The proximity is invalid", Toast.LENGTH_SHORT).show();
				valid = false;
			}
			
		}
		return valid;
	}

	/**
	 * Try to instantiate a corrected waypoint object
	 * In case this fails, return null
	 * Should never return null when input is validated
	 * 
	 */
	private GeocacheEntry buildWaypoint(){
		GeocacheEntry wp = null;
		try {
			Location location = locationView.getLocation();
			// Entered proximity goes back to metres, e.g. 528 ft / 3.28084 = 160.9 m; -1 marks it
			// as off.
			wp = new GeocacheEntry(waypoint.getParentCode(),
					codeEdit.getText().toString(),
					nameEdit.getText().toString(),
					typeSpinner.getSelectedItem().toString(),
					location.getLatitude(), location.getLongitude(),
					byUserCheck.isChecked(),
					commentEdit.getText().toString(),
					'e',
					proximityCheck.isChecked() ? Integer.parseInt(proximityEdit.getText().toString())/distanceScale : -1);
            // saveWaypoint relies on formula being updated from the UI here.
            formula.enabled = formulaCheck.isChecked();
            formula.latFormula = formulaLatEdit.getText().toString();
            formula.lonFormula = formulaLonEdit.getText().toString();
		}
		catch (NullPointerException e) {
			// ignore
		}		
		return wp;
	}
}
