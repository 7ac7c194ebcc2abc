/*
 * Lets a vendor pick the markets they will attend and edit a notification message built from that
 * pick, then save the message to their user record. For market vendors, an adapter loads the
 * vendor's markets. When loading ends, every loaded row is checked, copied into selectedMarket and
 * used to fill the message field. Item clicks add or remove the tapped market and rebuild the
 * message. The screen starts read-only; the edit action enables the list and text field and swaps
 * the save and edit menu items, and save stores whatever the text field holds.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.parse.ParseException;
import com.parse.ParseQueryAdapter;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class VendorPresenceConfigurationActivity extends Activity {

	ListView marketLV;
	TextView targetTV;
	EditText contentTF;
	
	
	private VendorMarketsAdapter adapter;
	private FMUser mVendor;
	private ArrayList<USDAMarket> selectedMarket;
	private boolean isEditing;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vendor_presence_configuration);
		
		// display home button
		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		targetTV = (TextView) findViewById(R.id.target_textview);
		contentTF = (EditText) findViewById(R.id.content_text);
		
		marketLV = (ListView) findViewById(R.id.market_list);
		marketLV.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mVendor = FMUser.currentUser();
		
		// Only market vendors get an adapter and a market list; for anyone else the list has no
		// adapter and is made non-clickable.
		if(mVendor.getIsMarketVendor()) {
			setupAdapter();
		} else {
			marketLV.setClickable(false);
		}
		
		marketLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In multiple-choice mode the list toggles the row before calling this listener,
                // so isChecked reports the new state: checked means the market was just selected.
                CheckedTextView checkedTV = ((CheckedTextView) view.findViewById(android.R.id.text1));
                
                USDAMarket market = adapter.getItem(position);
                if (checkedTV.isChecked()) {
                    // add a vendor to a market
                	selectedMarket.add(market);
                } else {
                    // remove a vendor from a market
                	selectedMarket.remove(market);
                }
                // Any text the vendor typed into the field is discarded and replaced by the
                // message rebuilt from the current selection.
                contentTF.setText("");
                contentTF.setText(notificationMessage());
                
            }

        });
		
		// The screen opens read-only; the list and text field stay disabled until the edit action
		// calls updateUI(true).
		isEditing = false;
		updateUI(isEditing);
	}

	private void setupAdapter() {
		adapter = new VendorMarketsAdapter(this.getApplicationContext(), mVendor);
        marketLV.setAdapter(adapter);
        // Register the listener to monitor the query progress.
        adapter.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<USDAMarket>() {
            // Kept in a field so that onLoaded can dismiss the dialog that onLoading showed.
            private ProgressDialog dlg;

            public void onLoading() {
                dlg = new ProgressDialog(VendorPresenceConfigurationActivity.this);
                dlg.setTitle(getString(R.string.please_wait_text));
                dlg.setMessage(getString(R.string.loading_text));
                dlg.show();
            }

            public void onLoaded(List<USDAMarket> items, Exception e) {
            	if(dlg != null) {
            		dlg.dismiss();
            	}
            	if(e == null) {
            		// A new list is created on each successful load, so a reload replaces the
            		// selection rather than appending to it; after a failed load selectedMarket is
            		// left unchanged.
            		selectedMarket = new ArrayList<USDAMarket>();
                	// Rows are checked by index, relying on list position i showing items.get(i).
                	for(int i = 0; i < items.size(); i++) {
            			// check every loaded market of the vendor
            			marketLV.setItemChecked(i, true);
            			marketLV.refreshDrawableState();
            			selectedMarket.add(items.get(i));
                	}
                	
                	// get default notification message
                	contentTF.setText(notificationMessage());
            	}
            	
            }
        });
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem save = menu.findItem(R.id.action_save);
        save.setVisible(isEditing);
        
        MenuItem edit = menu.findItem(R.id.action_edit);
        // Edit is visible exactly when save is hidden, so only one of the two ever shows.
        edit.setVisible(isEditing == true ? false : true);
        
        return true;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vendor_presence_configure_menu_list, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) 
	    {
	    case android.R.id.home:
	    	onBackPressed();
	    	break;
	    case R.id.action_save:
	        saveIt(); 
	        break;
	    case R.id.action_cancel:
	        onBackPressed();
	        break;
	    case R.id.action_edit:
	    	isEditing = true; 
	    	updateUI(isEditing);
	        break;
	    }
	    
	    // Even handled items are passed on to super, whose result is returned.
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		// Home, cancel and back all end up here and close the screen without saving, so unsaved
		// edits are lost.
		this.finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/**
	 * Starts from the company name. With no selection list yet, it returns just that name; with an
	 * empty list it appends the not-attend text. With markets A and B, targetMarket becomes "A, B
	 * " and the result is company + " " + attend text + " A, B " + " " + this-week text.
	 */
	private String notificationMessage() {
		// default message
		String message = mVendor.getCompany();

    	if(selectedMarket != null) {
    		if(selectedMarket.size() > 0) {
    			String targetMarket = "";
    			for(int i = 0; i < selectedMarket.size(); i++) {
    				USDAMarket market = selectedMarket.get(i);
    				// separate market name by commas
    				if(i < selectedMarket.size()-1)
    					targetMarket += market.getName() + ", ";
    				else
    					targetMarket += market.getName() + " ";
    			}
    			// default attend message
    			message += " " + getString(R.string.default_attend_message) + " " + targetMarket + " " + getString(R.string.this_week_text);
    		} else {
    			// default not attend message
    			message += " " + getString(R.string.default_not_attend_message);
    		}
    		
    	}
    	
    	return message;
	}
	
	/**
	 * Passing true enables the list and text field; invalidateOptionsMenu makes
	 * onPrepareOptionsMenu run again so the visible menu items follow isEditing.
	 */
	private void updateUI(boolean status) {
		marketLV.setEnabled(status);
		marketLV.setClickable(status);
		contentTF.setEnabled(status);
		
		invalidateOptionsMenu();
		
	}
	
	private void saveIt() {
		
		// The saved text is what contentTF holds: the message built from the selection, or the
		// vendor's own edits of it.
		if(notificationMessage().length() > 0) {
			
			mVendor.setVendorMessage(contentTF.getText().toString());
			mVendor.saveInBackground(new SaveCallback() {	
				@Override
				public void done(ParseException e) {
					// Finish only on success; a failed save keeps the screen open and shows the
					// error.
					if(e == null) {
						Toast.makeText(getApplicationContext(), getString(R.string.saved_text), Toast.LENGTH_SHORT).show();
						// Unlike the back path, this finish sets no slide transition.
						VendorPresenceConfigurationActivity.this.finish();
					} else {
						Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
}
