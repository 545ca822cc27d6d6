/*
 * Shows the fragment_tbs layout with an options menu whose refresh item starts ApiCall with call
 * 9. The refresh item is visible only while GroundspeakApi.canCallApi() holds, and this is checked
 * each time the menu is prepared.
 */
package nl.bribelix.tfnxDroid.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import nl.bribelix.tfnxDroid.ApiCall;
import nl.bribelix.tfnxDroid.R;
import nl.bribelix.tfnxDroid.api.GroundspeakApi;

public class TBFragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tbs, container, false);

        // Without this the fragment's options menu callbacks below would not be called.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.refresh).setVisible(GroundspeakApi.canCallApi());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tbs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;


        switch (item.getItemId()) {

            case R.id.refresh:
                Intent intent = new Intent(getContext(), ApiCall.class);
                intent.putExtra("call", 9);
                startActivity(intent);
                result = true;
                break;
            default:
                // Items other than refresh go to the base class, whose result is returned.
                result = super.onOptionsItemSelected(item);

        }

        return result;
    }
}
