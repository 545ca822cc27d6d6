/*
 * Sends one typed cache code to ApiCall as the cache extra with call 3, and waits for a result
 * under request code 114.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import nl.bribelix.tfnxDroid.ApiCall;
import nl.bribelix.tfnxDroid.R;

public class ImportSingleFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.import_single, container, false);
		
		final EditText codeInput = view.findViewById(R.id.txtCode);
		String code = codeInput.getText().toString();
		// Puts the cursor after any text the layout pre-fills, so typing appends to it.
		codeInput.setSelection(code.length(), code.length());
		view.findViewById(R.id.btnImportSingle).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read at click time and sent exactly as typed, with no trimming and no check for
				// an empty field.
				String code = codeInput.getEditableText().toString();
				Intent intent = new Intent(getActivity(), ApiCall.class);
				intent.putExtra("call", 3);
				intent.putExtra("cache", code);
				startActivityForResult(intent, 114);
			}
		});
		return view;
	}
}
