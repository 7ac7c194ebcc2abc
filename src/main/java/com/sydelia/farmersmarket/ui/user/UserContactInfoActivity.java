/*
 * Lets the signed-in user view and edit their contact details. onCreate fills nine text fields
 * from FMUser.currentUser(). The action bar's save item runs save(), which checks the email format
 * and that the required fields are filled, then copies the trimmed text back onto the user and
 * saves it in the background. Cancel and the home button only call finish(), so nothing typed is
 * written back.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.parse.ParseException;
import com.parse.SaveCallback;

public class UserContactInfoActivity extends Activity {

	private EditText mFirstNameEdit;
	private EditText mLastNameEdit;
	private EditText mPhoneEdit;
	private EditText mEmailEdit;
	private EditText mAddress1Edit;
	private EditText mAddress2Edit;
	private EditText mZipcodeEdit;
	private EditText mCityEdit;
	private EditText mStateEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_contact_info);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(true);

        mFirstNameEdit = (EditText) findViewById(R.id.first_name_editText);
        mLastNameEdit = (EditText) findViewById(R.id.last_name_editText);
        mPhoneEdit = (EditText) findViewById(R.id.phoneEdit);
        mEmailEdit = (EditText) findViewById(R.id.emailEdit);
        mZipcodeEdit = (EditText) findViewById(R.id.zipEdit);
        mAddress1Edit = (EditText) findViewById(R.id.address1Edit);
        mAddress2Edit = (EditText) findViewById(R.id.address2Edit);
        mCityEdit = (EditText) findViewById(R.id.cityEdit);
        mStateEdit = (EditText) findViewById(R.id.stateEdit);

        // Keeps the soft keyboard closed when the screen opens, even though every field is
        // editable.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
		// Each field shows an empty string wherever the user has no stored value.
		FMUser user = FMUser.currentUser();
		mFirstNameEdit.setText(user.getFirstName() == null ? "" : user.getFirstName());
		mLastNameEdit.setText(user.getLastName() == null ? "" : user.getLastName());
		// The phone is shown through getReadablePhoneNumber, but save() passes the raw field text
		// to setPhone.
		mPhoneEdit.setText(user.getReadablePhoneNumber() == null ? "" : user.getReadablePhoneNumber());
		mEmailEdit.setText(user.getContactEmail() == null ? "" : user.getContactEmail());
		mZipcodeEdit.setText(user.getZipcode() == null ? "" : user.getZipcode());
		mAddress1Edit.setText(user.getAddress1() == null ? "" : user.getAddress1());
		mAddress2Edit.setText(user.getAddress2() == null ? "" : user.getAddress2());
		mCityEdit.setText(user.getCity() == null ? "" : user.getCity());
		mStateEdit.setText(user.getState() == null ? "" : user.getState());
	}


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_contact_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
            boolean handled = true;
            int id = item.getItemId();
            if (id == R.id.action_cancel) {
                finish();
            } else if (id == R.id.action_save) {
                save();
            } else if (id == android.R.id.home) {
            	finish();
            } else {
                // Items this screen does not handle are passed to the default handling, and its
                // result is returned.
                handled = super.onOptionsItemSelected(item);
            }

            return handled;
    }
	
	
	/**
	 * The email is checked before completeness, so an empty email field shows the invalid-email
	 * message rather than the missing-info one, because isValidEmail rejects empty input. Nothing
	 * is written to the user unless both checks pass.
	 */
	private void save() {
		
		if (!isValidEmail(mEmailEdit.getText().toString().trim())) {
			Toast.makeText(this, getString(R.string.error_invalid_email), Toast.LENGTH_SHORT).show();
			return;
		}

		if (!isInfoComplete()) {
			Toast.makeText(this, getString(R.string.info_missing_label), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Save changes
		
		FMUser user = FMUser.currentUser();
		
		user.setFirstName(mFirstNameEdit.getText().toString().trim());
		user.setLastName(mLastNameEdit.getText().toString().trim());
		user.setPhone(mPhoneEdit.getText().toString().trim());
		user.setCity(mCityEdit.getText().toString().trim());
		user.setState(mStateEdit.getText().toString().trim());
		user.setContactEmail(mEmailEdit.getText().toString().trim());
		// The contact email is always replaced, but the account email is filled from the same
		// field only when the user has none. For example, a user whose email is null gets both set
		// to the typed address.
		if (user.getEmail() == null)
			user.setEmail(mEmailEdit.getText().toString().trim());
		user.setZipcode(mZipcodeEdit.getText().toString().trim());
		user.setAddress1(mAddress1Edit.getText().toString().trim());
		user.setAddress2(mAddress2Edit.getText().toString().trim());
		
		// The save runs in the background, and the screen closes from the callback once it
		// has succeeded. A failed save shows its error and keeps the form open.
		user.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				if (e != null) {
					Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(getApplicationContext(), getString(R.string.user_info_saved_text), Toast.LENGTH_SHORT).show();
				finish();
				
			}
		});


	}

	/**
	 * Every field except the second address line must hold text other than spaces.
	 */
	private boolean isInfoComplete() {

		if (isEmpty(mFirstNameEdit) || isEmpty(mLastNameEdit)
				|| isEmpty(mAddress1Edit) || isEmpty(mPhoneEdit)
				|| isEmpty(mCityEdit) || isEmpty(mStateEdit)
				|| isEmpty(mZipcodeEdit) || isEmpty(mEmailEdit)) {
			return false;
		}
		
		return true;
	}
	
	  public final static boolean isValidEmail(CharSequence target) {
		  if(TextUtils.isEmpty(target)){
		    return false;
		  }else{
		    return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		  }
		} 

	
	/**
	 * The text is trimmed first, so a field holding only spaces, such as "   ", counts as empty.
	 */
	private boolean isEmpty(EditText etText) {
	    if (etText.getText().toString().trim().length() > 0)
	        return false;

	    return true;
	}


}
