/*
 * Collects the vendor's business description from one text field. The next action rejects blank
 * input with a toast, otherwise puts the trimmed text on the current FMUser and opens the photo
 * step. Home finishes this screen and returns to the previous step.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;

/**
 * Sign-up step after the types: the business description, kept on the user unsaved, then the photo.
 */
public class VendorBusinessDescriptionActivity extends Activity {

	private EditText mDescEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vendor_business_description);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mDescEdit = (EditText) findViewById(R.id.descEdit);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.vendor_business_description, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_next:
			String desc = mDescEdit.getText().toString().trim();
			// Because of trim, input made only of spaces counts as empty, and the user stays on
			// this screen to fix it.
			if (desc.length() == 0) {
				Toast.makeText(this, getString(R.string.empty_description_text), Toast.LENGTH_SHORT).show();
				return true;
			}
			// Only set on the current user here; this screen makes no save call.
			FMUser.currentUser().setDescription(desc);
			startActivity(new Intent(this, VendorPhotoSettingActivity.class));
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
			return true;
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
