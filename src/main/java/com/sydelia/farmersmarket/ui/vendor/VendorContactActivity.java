/*
 * Collects a vendor's business and contact details into the current FMUser, then moves on to
 * VendorFinalStepActivity. onNext checks the required fields and copies every field onto the user
 * object held in memory. No save is made here, so the values stay only on the FMUser that
 * currentUser() returns.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;

public class VendorContactActivity extends Activity {
    private EditText mBusinessEdit;
    private EditText mOwnerEdit;
    private EditText mPhoneEdit;
    private EditText mEmailEdit;
    private EditText mAddress1Edit;
    private EditText mAddress2Edit;
    private EditText mStateEdit;
    private EditText mCityEdit;
    private EditText mZipcodeEdit;
    private EditText mWebsiteEdit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendor_contac);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        mBusinessEdit = (EditText) findViewById(R.id.businessEdit);
        mOwnerEdit = (EditText) findViewById(R.id.ownerEdit);
        mPhoneEdit = (EditText) findViewById(R.id.phoneEdit);
        mEmailEdit = (EditText) findViewById(R.id.emailEdit);
        mWebsiteEdit = (EditText) findViewById(R.id.websiteEdit);
        mZipcodeEdit = (EditText) findViewById(R.id.zipEdit);
        mAddress1Edit = (EditText) findViewById(R.id.address1Edit);
        mAddress2Edit = (EditText) findViewById(R.id.address2Edit);
        mCityEdit = (EditText) findViewById(R.id.cityEdit);
        mStateEdit = (EditText) findViewById(R.id.stateEdit);

    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vendor_contac, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_next) {
            onNext();
        } else if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The business name is written first. It is then replaced by the owner name when the user is
     * not a market vendor. The contact email is always updated, but the account email is set only
     * when none exists yet. Optional fields left blank are stored as empty strings.
     */
    private void onNext() {
        if (isAllInfoFilled()) {
                FMUser mVendor = FMUser.currentUser();
                mVendor.setCompany(mBusinessEdit.getText().toString().trim());
                if (!mVendor.getIsMarketVendor()) {//not a market vendor, use owner name as company
                    mVendor.setCompany(mOwnerEdit.getText().toString().trim());
                }
                mVendor.setContactName(mOwnerEdit.getText().toString().trim());
                mVendor.setContactEmail(mEmailEdit.getText().toString().trim());
                if (mVendor.getEmail() == null) { //save one
                    mVendor.setEmail(mEmailEdit.getText().toString().trim());
                }
                mVendor.setAddress1(mAddress1Edit.getText().toString().trim());
                mVendor.setAddress2(mAddress2Edit.getText().toString().trim());
                mVendor.setState(mStateEdit.getText().toString().trim());
                mVendor.setCity(mCityEdit.getText().toString().trim());
                mVendor.setZipcode(mZipcodeEdit.getText().toString().trim());
                mVendor.setWebsite(mWebsiteEdit.getText().toString().trim());
                mVendor.setPhone(mPhoneEdit.getText().toString().trim());
                //now go ahead
                Intent i = new Intent(this, VendorFinalStepActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
        } else {
            showMessage(getString(R.string.info_missing_label));
        }
    }

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Owner, business, phone and email are required. Each is trimmed first, so a field holding
     * only spaces counts as empty.
     */
    private boolean isAllInfoFilled() {
        return mOwnerEdit.getText().toString().trim().length() > 0 &&
                mBusinessEdit.getText().toString().trim().length() > 0 &&
                mPhoneEdit.getText().toString().trim().length() > 0 &&
                mEmailEdit.getText().toString().trim().length() > 0;
    }
}
