/*
 * Lets the user pick a .gpx or .zip file with FolderPicker and then hands its path to an importer
 * activity. The import button stays disabled until a path is known, either from a pick result or
 * from saved instance state. The path lives only in the text view, and onSaveInstanceState writes
 * it out so it survives recreation.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import nl.bribelix.tfnxDroid.AppPrefs;
import nl.bribelix.tfnxDroid.FolderPicker;
import nl.bribelix.tfnxDroid.ImportGPXFile;
import nl.bribelix.tfnxDroid.ImportZIPFile;
import nl.bribelix.tfnxDroid.R;

public class ImportGpxFragment extends Fragment {

	private TextView fileNameText;
	private View importButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.import_gpx, container, false);

		fileNameText = view.findViewById(R.id.txtFile);

		view.findViewById(R.id.btnSelect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FolderPicker.class);
				intent.putExtra("Folder", AppPrefs.getGpxFolder());
				intent.putExtra("fileType", ".gpx;.zip");
				startActivityForResult(intent, 117);
			}
		});
		importButton = view.findViewById(R.id.btnImportGPX);
		importButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String file = fileNameText.getText().toString();
				Intent intent;
				// The suffix test is case-sensitive: only names ending in lower-case .zip go to
				// ImportZIPFile, and every other name goes to ImportGPXFile.
				if (file.endsWith(".zip")) {
					intent = new Intent(getActivity(), ImportZIPFile.class);
				} else {
					intent = new Intent(getActivity(), ImportGPXFile.class);
				}
				intent.putExtra("file", file);
				startActivityForResult(intent, 114);
			}
		});
		importButton.setEnabled(false);

		if (savedInstanceState != null) {
			String file = savedInstanceState.getString("file");
			// An empty saved path, as written when nothing was picked, leaves the button disabled.
			if (!TextUtils.isEmpty(file)) {
				fileNameText.setText(file);
				importButton.setEnabled(true);
			}
		}

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a cancelled pick, goes to the superclass and changes nothing
		// here.
		if (requestCode == 117 && resultCode == Activity.RESULT_OK) {
			// The picked file's parent folder is stored so the next pick opens there.
			String path = data.getExtras().getString("File");
			AppPrefs.setGpxFolder(new File(path).getParent());
			fileNameText.setText(path);
			importButton.setEnabled(true);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			outState.putString("file", fileNameText.getText().toString());
		} catch (NullPointerException e) {
			// fileNameText is null when the view was never created
		}
		super.onSaveInstanceState(outState);
	}
}
