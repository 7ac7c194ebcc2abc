/*
 * Lets the signed-in vendor view and edit a pickup note. onCreate reads the current user once and
 * pre-fills the text field with any stored note. The save action trims the text, stores it on that
 * same user and saves it in the background. Up-navigation and a successful save both close the
 * screen with the same slide-out animation.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.parse.ParseException;
import com.parse.SaveCallback;

public class VendorPickupNoteActivity extends Activity {

	FMUser mUser;
    private EditText mNoteText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vendor_pickup_note);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		mNoteText = (EditText) this.findViewById(R.id.pickup_delivery_description);
		
		// mUser is fetched once here and reused by saveNote, so the save writes to this same user
		// object.
		mUser = FMUser.currentUser();
		if(mUser.getPickupNote() != null)
			mNoteText.setText(mUser.getPickupNote());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_vendor_pickup_note, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		switch(id) {
		case R.id.action_save:
			saveNote();
			return true;
		
		case android.R.id.home:
			this.finish();
			// Called right after finish so the exit uses the slide animation instead of the
			// default one.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
		
	}
	
	private void saveNote() {
		
		String message;
		// Whitespace-only input counts as empty: "   " trims to length 0, so nothing is stored or
		// saved and only the empty-description toast appears.
		if(mNoteText.getText().toString().trim().length() > 0) {
			// The trimmed text is stored, so leading and trailing spaces never reach the saved
			// note.
			mUser.setPickupNote(mNoteText.getText().toString().trim());
			mUser.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					// The screen closes only after a successful save; on failure it stays open
					// with the error, so the user can retry.
					if(e == null) {
						Toast.makeText(getApplicationContext(), getString(R.string.saved_text), Toast.LENGTH_SHORT).show();
						
						VendorPickupNoteActivity.this.finish();
						overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					} else {
						Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			message = getString(R.string.empty_description_text);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();	
		}
		
	}
}
