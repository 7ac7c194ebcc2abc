/*
 * Lets the current user pick farmers markets from a paginated, multiple-choice list of markets
 * near them or matching a typed name, and stores that choice on the user. onCreate adds a tappable
 * search header, picks the geo point and calls setupAdapter, which builds the query adapter and
 * wires row taps to add or drop entries in mMarkets. After each page load the rows already on the
 * user are re-checked. The menu shows Next to non-vendors and Save and Cancel to vendors. Next
 * stores the selection and opens vendor type selection, while Save persists it and returns
 * RESULT_OK; both subscribe a push channel per chosen market.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelia.farmersmarket.FarmersMarketApplication;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseQueryAdapter;
import com.parse.PushService;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VendorMarketListActivity extends ListActivity {

	VendorMarketListSelectionAdapter mAdapter;
	
	/**
	 * Current selection; starts empty, grows and shrinks with row taps, and is replaced by the
	 * user's stored markets whenever a page finishes loading.
	 */
	ArrayList<USDAMarket> mMarkets;
	
	FMUser mVendor;
		
	/**
	 * Centre of the proximity query: the user's saved location, or the application's default
	 * coordinates when none is stored.
	 */
	ParseGeoPoint userGeoPoint;
	
	/**
	 * Set only from the search dialog with non-blank text; once set, every later setupAdapter call
	 * builds a name query instead of the proximity one.
	 */
	String keyword;
	
	TextView header;
	
	@Override 
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
       getActionBar().setTitle(getResources().getString(R.string.select_markets_text));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		
		mVendor = FMUser.currentUser();
		
		header = (TextView)getLayoutInflater().inflate(R.layout.vendor_header, null);
		header.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_action_search);
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchClicked();
			}
		});
		// The header is added as not selectable, so it takes list position 0 and market rows start
		// at position 1.
		getListView().addHeaderView(header, null, false);
		mMarkets = new ArrayList<USDAMarket>();
		
		FMUser user = FMUser.currentUser();
		if(user.getLocation() != null)
			userGeoPoint = user.getLocation();
		else
			userGeoPoint = new ParseGeoPoint(FarmersMarketApplication.DEFAULT_LATITUDE, 
                                             FarmersMarketApplication.DEFAULT_LONGITUDE);
		
		setupAdapter();
	}
	
	private void setupAdapter(){
		mAdapter = new VendorMarketListSelectionAdapter(VendorMarketListActivity.this, userGeoPoint);
		// A non-empty keyword replaces the proximity adapter just built, so search takes
		// precedence over location.
		if(keyword != null && keyword.length() > 0){
			mAdapter = new VendorMarketListSelectionAdapter(VendorMarketListActivity.this, keyword);
		}
		mAdapter.setAutoload(true);
		mAdapter.setPaginationEnabled(true);

        this.getListView().setAdapter(mAdapter);
		
		// Multiple-choice mode makes the ListView toggle a row's checked state before the click
		// listener below runs, so isChecked reports the state after the tap.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckedTextView checkedTV = (CheckedTextView)view.findViewById(android.R.id.text1);
				USDAMarket market = (USDAMarket)getListView().getItemAtPosition(position);
				if(checkedTV.isChecked()){
                    mMarkets.add(market);
				}
				else{
                    removeParseObject(mMarkets, market);
				}
			}
		});
		
		mAdapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<USDAMarket>() {

            // Shared by onLoading and onLoaded of this one listener, so each load's dialog is
            // dismissed by the matching onLoaded and then cleared.
            ProgressDialog dlg;

            @Override
			public void onLoading(){
		        dlg = new ProgressDialog(VendorMarketListActivity.this);
                dlg.setTitle("Please wait.");
                dlg.setMessage("Loading ...");
		        dlg.show();
			}

			@Override
			public void onLoaded(List<USDAMarket> objects, Exception e) {
                if(dlg != null){
                    dlg.dismiss();
                    dlg = null;
                }
                // Each load resets the selection to the user's stored markets, then walks every
                // list position and checks rows whose id is in that list.
                if(FMUser.currentUser().getMarkets() != null){
                    mMarkets = FMUser.currentUser().getMarkets();
                    int count = getListView().getCount();
                    if(mMarkets != null){
                        for(int i=0;i<count; i++){
                            // Position 0 is the header, which carries no data, so a null market
                            // reaches containsParseObject and yields false.
                            if(containsParseObject(mMarkets, (USDAMarket)getListView().getItemAtPosition(i))){
                                getListView().setItemChecked(i, true);
                            }
                        }
                        getListView().refreshDrawableState();
                    }
                }
			} });
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		MenuItem itemEdit = menu.findItem(R.id.action_next);
		// Non-vendors move forward with Next; vendors edit in place with Save or Cancel.
		itemEdit.setVisible(!mVendor.getIsVendor());
		
		MenuItem itemSave = menu.findItem(R.id.action_save);
		itemSave.setVisible(mVendor.getIsVendor());

        MenuItem itemCancel = menu.findItem(R.id.action_cancel);
        itemCancel.setVisible(mVendor.getIsVendor());
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.vendor_market_menu_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
			finish();
			break;

			case R.id.action_next:{
			onNext();
			}
			break;
			
			case R.id.action_save:{
				onSave();
			}
			break;

            case R.id.action_cancel:{
                onCancel();
            }
            break;
		}
		
		// Handled items still fall through to the superclass, whose return value is passed back.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Puts the selection on the user object without saving it, subscribes one push channel per
	 * selected market with this activity as the notification target, then opens vendor type
	 * selection.
	 */
	private void onNext(){
		mVendor.setMarkets(mMarkets);
		for(USDAMarket m : mMarkets)
			PushService.subscribe(getApplicationContext(), m.pushId(), VendorMarketListActivity.class);
		Intent i = new Intent(this, VendorTypeSelectionListActivity.class);
		startActivity(i);
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
	}
	
	/**
	 * Push subscription, the OK result and closing all wait for the background save callback, and
	 * happen only if the save succeeds; a failure is shown and the list stays open.
	 */
	private void onSave(){
		// The markets are set on the user before the background save, so the saved object carries
		// the current selection.
		mVendor.setMarkets(mMarkets);
		mVendor.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if(e != null){
					Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
				for(USDAMarket m : mMarkets)
					PushService.subscribe(getApplicationContext(), m.pushId(), VendorMarketListActivity.class);
		        Intent i = new Intent();
		        setResult(RESULT_OK, i);
		        finish();
                overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
			} });
	}

    /**
     * Returns RESULT_CANCELED with no data; the selection is not written to the user.
     */
    private void onCancel() {
        Intent i = new Intent();
        setResult(RESULT_CANCELED, i);
        finish();
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
    }
	
	/**
	 * Matches by hasSameId rather than by reference, so a market from a fresh query matches the
	 * stored copy; an empty list or a null object gives false.
	 */
	private boolean containsParseObject(List<USDAMarket> objects, USDAMarket object){
		for(USDAMarket m : objects){
			if(object != null && m.hasSameId(object))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Removes list entries that share the market's id, and unsubscribes that market's push channel
	 * each time an entry is removed.
	 */
	private void removeParseObject(List<USDAMarket> objects, USDAMarket object){
        for(int i=0; i<objects.size(); i++){
            USDAMarket m = objects.get(i);
            if(m.hasSameId(object)){
                objects.remove(i);
                PushService.unsubscribe(getApplicationContext(), object.pushId() );
            }
        }
	}

    private void onSearchClicked() {
        showSearchDialog();
    }

	/**
	 * Asks for a market name in a dialog; OK rebuilds the adapter with that name as the search
	 * keyword, Cancel leaves the list as it is.
	 */
	private void showSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  	builder.setMessage(R.string.search_by_name_text).setTitle(R.string.action_search);
	       
	   	final EditText input = new EditText(this);
	   	input.setTextColor(Color.BLACK);	    
	   	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	   	builder.setView(input); 
	   	
	   	// Add the buttons
	   	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	   		@Override
	   		public void onClick(DialogInterface dialog, int id) {
	   			// User clicked OK button
	   			String inputText = input.getText().toString().trim();
	   			// Blank input leaves the previous keyword in place: after a search for "Apple", a
	   			// blank OK reruns "Apple"; with no keyword ever set, it reloads the nearby list.
	   			if(inputText != null && inputText.length() > 0)
	   				keyword = inputText;

			// Runs even for blank input, so OK always rebuilds the adapter and reattaches the
			// click and load listeners.
			setupAdapter();
	   		}
	   	});
	   	builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	   		@Override
	   		public void onClick(DialogInterface dialog, int id) {
	   		}
	   	});
	   
	    // Create the AlertDialog
	   	AlertDialog dialog = builder.create();
	   	dialog.show();
	}
}
