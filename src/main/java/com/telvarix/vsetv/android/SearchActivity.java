/*
 * Live program search. Every change to the search box stores the box's text in the
 * ChannelListFragment's pendingName and restarts that fragment's loader 0, so the list reloads on
 * each keystroke.
 */
package com.telvarix.vsetv.android;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

public class SearchActivity extends FragmentBaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.searchmain);

        FragmentManager fragmentManager = this.getSupportFragmentManager();

        // The fragment in R.id.programListView must be a ChannelListFragment, or this cast throws
        // ClassCastException.
        final ChannelListFragment fragment = (ChannelListFragment) fragmentManager.findFragmentById(R.id.programListView);

        EditText searchBox = (EditText) this.findViewById(R.id.editText1);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView editText1 = (TextView) findViewById(R.id.editText1);
                CharSequence seq = editText1.getText();
                fragment.pendingName = seq == null ? null: seq.toString();
                // restartLoader discards any previous load for id 0 and starts a new one, with the
                // fragment as callbacks, so it reads the updated pendingName.
                fragment.getLoaderManager().restartLoader(0, null, fragment);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

    }

}
