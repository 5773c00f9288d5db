/*
 * Shows a list of program names passed in by the caller and returns the user's choice as an
 * activity result. A choice is made either by tapping a row or through the adapter's Remove
 * callback. Both paths end in finishWith, so every result carries the same two extras and closes
 * the screen with RESULT_OK. The back button goes through onBackPressed and never reaches
 * finishWith.
 */
package com.solrero.orphek;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Program picker. Extras: "allList" (every name), "preSetlist" (names without a delete button)
 * and "title". The result carries "type" (action_select_program or action_delete_program) and
 * the program name as "selectedMode".
 */
public class ListActivity extends BaseFragmentActivity {
    public static final String action_select_program = "select_program";
    public static final String action_delete_program = "delete_program";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        ((TextView) findViewById(R.id.txt_selection_title)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Declared final so the item listener below can read the tapped name from it by position;
        // the preset list decides which rows the adapter shows without a delete button.
        final ProgramListViewAdapter adapter = new ProgramListViewAdapter(this,
                getIntent().getStringArrayListExtra("allList"),
                getIntent().getStringArrayListExtra("preSetlist"),
                new ProgramListViewAdapter.ListViewListener() {
                    @Override
                    public void Remove(String programName) {
                        // A delete also ends the picker, so the caller must look at "type" to tell
                        // it from a selection.
                        finishWith(action_delete_program, programName);
                    }
                });
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The name comes from the adapter's data at that position, not from the row view,
                // so it is one of the names passed in "allList".
                finishWith(action_select_program, adapter.getItem(position));
            }
        });
    }

    /**
     * Single exit for both actions: packs the action type and the name into a fresh Intent, sets
     * it as an OK result and finishes the activity.
     */
    private void finishWith(String type, String programName) {
        Intent data = new Intent();
        data.putExtra("type", type);
        data.putExtra("selectedMode", programName);
        setResult(RESULT_OK, data);
        finish();
    }
}
