/*
 * Shows a plain list of names from the "list" extra and returns the tapped one to the caller with
 * RESULT_OK, then closes. It reuses the activity_list layout but has no delete buttons and no
 * result type, so a caller only reads "selectedMode".
 */
package com.solrero.orphek;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Mode picker. Extras: "list" (the names) and "title". The picked name returns as
 * "selectedMode".
 */
public class ProgramListActivity extends BaseFragmentActivity {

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

        // ArrayAdapter puts each string into the txtTime TextView of row_list_item, so that view
        // shows the name, whatever its id says.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.row_list_item, R.id.txtTime,
                getIntent().getStringArrayListExtra("list"));
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The adapter's item at the tapped position is one of the strings passed in, so
                // the caller gets back exactly a name it sent.
                data.putExtra("selectedMode", adapter.getItem(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
