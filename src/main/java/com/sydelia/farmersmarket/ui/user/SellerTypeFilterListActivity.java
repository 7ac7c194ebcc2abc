/*
 * Shows "All" followed by the business types from resources, in single-choice mode. It pre-checks
 * the value passed in under the filter_type_identifier string key. A tap returns the chosen string
 * under that same key with RESULT_OK.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sydelia.farmersmarket.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Single choice of the seller type to filter a market's vendors by. "All" turns the filter off.
 * A tap returns the choice under the key it came in with.
 */
public class SellerTypeFilterListActivity extends ListActivity {

	ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(getString(R.string.filter_text));

		ArrayList<String> types = new ArrayList<String>();
		types.add("All");
		// "All" takes position 0, so the business types start at position 1.
		types.addAll(Arrays.asList(getResources().getStringArray(R.array.business_type_array)));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, types);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setListAdapter(adapter);
		// getPosition returns -1 when the incoming value is missing or not in the list.
		getListView().setItemChecked(adapter.getPosition(
				getIntent().getStringExtra(getString(R.string.filter_type_identifier))), true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent();
		i.putExtra(getString(R.string.filter_type_identifier), adapter.getItem(position));
		setResult(RESULT_OK, i);
		finish();
		// The transition is set after finish so the closing screen slides out to the right.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
