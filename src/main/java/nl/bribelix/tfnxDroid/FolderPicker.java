package nl.bribelix.tfnxDroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import nl.bribelix.tfnxDroid.base.BaseActivity;

/**
 * A file and folder browser allowing the user to browse the folder structure and to pick a folder or a file. <br>
 * <br>
 * The following parameters can be added to the intent used to launch this activity:<br>
 * <br>
 * <b>"fileType"</b>: <br>
 * A semicolon separated list of filename extensions identifying the files being picked. If omitted, a folder is
 * picked.<br>
 * <br>
 * <b>"Folder"</b>: <br>
 * String containing a path of the initial folder. If the parameter is omitted, the external storage is used.<br>
 * <br>
 * <b>"WriteNeeded"</b>: <br>
 * boolean flag indicating if the activity is started to pick a folder for writing (<code>true</code>) or to pick a folder
 * for reading (<code>false</code>, default).
 */
public class FolderPicker extends BaseActivity
{
	private Button okButton;

	private View contentView;

	private View progressView;

	private FolderFragment folderFragment;

	private TextView pathView;
	private ArrayList<File> entries;

	private File currentFolder;
	private boolean writeNeeded = false;
	private String[] fileTypes = null;
	private int cardCount = 0;

	public class FolderLoader extends AsyncTask<File, Void, Long>
	{
		private ArrayList<File> matchingFiles;
		private File loadingFolder;

		/**
		 * Builds entries in this order: the parent folder first (when allowed), then subfolders
		 * sorted case-insensitively, then matching files sorted the same way.
		 */
		private void listFolder(final File folder)
		{
			try
			{
				// This runs on the background thread, so the path label is posted to the UI
				// thread. The OK button returns this label's text.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						pathView.setText(folder.getAbsolutePath());
					}
				});

				entries = new ArrayList<>();
				matchingFiles = new ArrayList<>();
				// listFiles() returns null for an unreadable folder. The resulting
				// NullPointerException is caught below, which leaves entries empty; the parent row
				// is still added.
				for (File file : folder.listFiles())
				{
					if (file.isDirectory())
					{
						entries.add(file);
					}
					else if (fileTypes != null)
					{
						for (String fileType : fileTypes)
						{
							// Types are plain case-sensitive suffixes: "gpx;zip" matches "a.gpx"
							// but not "a.GPX".
							if (file.getName().endsWith(fileType))
							{
								matchingFiles.add(file);
								break;
							}
						}
					}
				}
			}
			catch (NullPointerException npe)
			{
				// nothing listed
			}
			Collections.sort(entries, new Comparator<Object>()
			{
				public int compareFiles(File f1, File f2)
				{
					return f1.getName().compareToIgnoreCase(f2.getName());
				}

				public int compare(Object lhs, Object rhs)
				{
					return compareFiles((File) lhs, (File) rhs);
				}

			});
			Collections.sort(matchingFiles, new Comparator<Object>()
			{
				public int compareFiles(File f1, File f2)
				{
					return f1.getName().compareToIgnoreCase(f2.getName());
				}

				public int compare(Object lhs, Object rhs)
				{
					return compareFiles((File) lhs, (File) rhs);
				}

			});

			// The parent is offered when it is readable. When writing is needed on API 19 and
			// later, it must also be writable.
			if ((folder.getParentFile() != null) && folder.getParentFile().canRead() && !(writeNeeded && !legacyStorage && !ContentCache.isWritable(folder.getParentFile())))
			{
				entries.add(0, folder.getParentFile());
			}
			entries.addAll(matchingFiles);
		}

		@Override
		protected Long doInBackground(File... path)
		{
			loadingFolder = path[0];
			listFolder(loadingFolder);
			return null;
		}

		protected void onPreExecute()
		{
			if (progressView != null)
			{
				progressView.setVisibility(View.VISIBLE);
			}
			if (contentView != null)
			{
				contentView.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPostExecute(Long none)
		{
			// create an adapter to describe how the items are displayed, adapters are used in several places in android.
			FolderAdapter listAdapter = new FolderAdapter(FolderPicker.this);
			folderFragment.setListAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			if (writeNeeded)
			{
				// In write mode, OK is enabled only for a writable folder. This replaces the
				// canWrite() value set on click.
				boolean writable = ContentCache.isWritable(loadingFolder);
				okButton.setEnabled(writable);
			}
			if (progressView != null)
			{
				progressView.setVisibility(View.GONE);
			}
			if (contentView != null)
			{
				contentView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void openFolder(final File folder)
	{
		currentFolder = folder;
		new FolderLoader().execute(folder);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// API 19 is KitKat. Earlier releases skip the parent writability check in listFolder.
		legacyStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(this, "SD card not found.", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_folders);

		folderFragment = ((FolderFragment) getSupportFragmentManager().findFragmentById(R.id.dataContainer));
		folderFragment.picker = this;
		contentView = findViewById(R.id.dataContainer);
		progressView = findViewById(R.id.progressContainer);

		okButton = findViewById(R.id.btnOK);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent result = new Intent();
				result.putExtra("Folder", pathView.getText());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		String fileTypeStr = getIntent().getStringExtra("fileType");
		if (fileTypeStr != null)
		{
			// In file mode OK is hidden, because a pick is made by tapping a file.
			fileTypes = fileTypeStr.split(";");
			findViewById(R.id.btnOK).setVisibility(View.GONE);
			setTitle("File picker");
		}
		pathView = findViewById(R.id.txtFolder);

		File folder;
		String folderPath = getIntent().getStringExtra("Folder");
		if (folderPath == null)
		{
			folder = Environment.getExternalStorageDirectory();
		}
		else
		{
			folder = new File(folderPath);
			// A missing path, or one that is not a folder, falls back to external storage.
			if (!folder.exists() || !folder.isDirectory())
			{
				folder = Environment.getExternalStorageDirectory();
			}
		}
		// This is read before openFolder because the loader checks writeNeeded while it lists the
		// folder.
		writeNeeded = getIntent().getBooleanExtra("WriteNeeded", false);
		openFolder(folder);
	}

	private boolean legacyStorage = true;
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		cardCount = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// Counts readable external files folders. getExternalFilesDirs can return null entries
			// for storage that is unavailable.
			for (File f : getExternalFilesDirs(null))
			{
				if ((f != null) && f.canRead())
				{
					cardCount++;
				}
			}
			if (cardCount > 1)
			{
				File check = getExternalCacheDir();
				// Walks up from the cache folder. The menu appears only if some ancestor is
				// unreadable, or not writable when writing is needed, before the root is passed;
				// that is when the loop stops with check non-null.
				while ((check != null) && check.canRead() && (!writeNeeded || ContentCache.isWritable(check)))
				{
					check = check.getParentFile();
				}
				if (check != null)
				{
					getMenuInflater().inflate(R.menu.folders, menu);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clears the fragment's back reference so it does not point at a finished activity.
		// There is none when onCreate stopped for missing storage.
		if (folderFragment != null)
		{
			folderFragment.picker = null;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.pick_card:
				final String[] items = new String[cardCount];
				final int[] cards = new int[cardCount];

				// Entry 0 is always the first external files folder and is labelled "internal".
				// cards maps a dialog position to its index in getExternalFilesDirs.
				items[0] = "internal";
				cards[0] = 0;
				int j = 0;
				int i = 0;

				for (File f : getExternalFilesDirs(null))
				{
					if (i == 0)
					{
						i++;
						j++;
					}
					else
					{
						if ((f != null) && f.canRead())
						{
							if (!writeNeeded || ContentCache.isWritable(f))
							{
								if (f.getName().equals("files"))
								{
									f = f.getParentFile();
								}
								// The label is the folder three levels above the app folder.
								// "/storage/sdcard1/Android/data/app/files" steps up to ".../app",
								// and three parents later the name is "sdcard1".
								items[j] = f.getParentFile().getParentFile().getParentFile().getName();
								cards[j] = i;
								j++;
							}
						}
						i++;
						if (j == cardCount)
						{
							break;
						}
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Pick a card").setSingleChoiceItems(Arrays.copyOf(items, j), -1, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int item)
					{
						// From ".../Android/data/app", three steps reach the storage root. The
						// walk stops earlier at an unreadable parent, or at an unwritable one in
						// write mode.
						File f = getExternalFilesDirs(null)[cards[item]];
						if (f.getName().equals("files"))
						{
							f = f.getParentFile();
						}
						File check = f;
						// walk up at most three readable (and if needed writable) levels
						for (int i = 0; i < 3; i++)
						{
							if (!check.getParentFile().canRead() || (writeNeeded && !ContentCache.isWritable(check.getParentFile())))
							{
								break;
							}
							check = check.getParentFile();
						}
						openFolder(check);
						dialog.dismiss();
					}
				});
				builder.create().show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * This adapter describes the rows of the folder list.
	 */
	@SuppressLint("InflateParams")
	private class FolderAdapter extends BaseAdapter
	{

		private final LayoutInflater inflater;

		public FolderAdapter(final Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Get the file object for a specific row
		 *
		 * @param position
		 *            view position
		 * @return file or folder object at that position in the list.
		 */
		public File getFile(final int position)
		{
			return entries.get(position);
		}

		/**
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount()
		{
			return entries.size();
		}

		/**
		 * @see android.widget.Adapter#getItem(int)
		 */
		public Object getItem(final int position)
		{
			return getFile(position);
		}

		/**
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(final int position)
		{
			return position;
		}

		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				view = inflater.inflate(R.layout.row_folders, null);
			}
			TextView text = view.findViewById(R.id.text);
			ImageView image = view.findViewById(R.id.icon);
			File entry = entries.get(position);

			// Row 0 shows ".." only when it is the current folder's parent. Otherwise it is a
			// normal row.
			if ((position == 0) && (currentFolder.getParent() != null) && currentFolder.getParent().equals(entry.getAbsolutePath()))
			{
				text.setText("..");
				image.setImageResource(R.drawable.folder);
			}
			else
			{
				text.setText(entry.getName());
				if (entry.isDirectory())
				{
					image.setImageResource(R.drawable.folder);
				}
				else
				{
					image.setImageResource(R.drawable.finalp);
				}
			}
			return view;
		}
	}

	public static class FolderFragment extends ListFragment
	{
		public FolderPicker picker;

		@Override
		public void onListItemClick(final ListView l, final View v, final int position, final long id)
		{
			try
			{
				File file = picker.entries.get(position);
				if (file.isDirectory())
				{
					// This is provisional. onPostExecute sets it again from
					// ContentCache.isWritable once the folder has loaded.
					picker.okButton.setEnabled(!picker.writeNeeded || file.canWrite());
					picker.openFolder(file);
				}
				else
				{
					Intent result = new Intent();
					// A file pick returns its absolute path under "File", while the OK button
					// returns a folder under "Folder".
					result.putExtra("File", file.getAbsolutePath());
					picker.setResult(RESULT_OK, result);
					picker.finish();
				}
			}
			catch (Exception e)
			{
			}
		}

	}

}
