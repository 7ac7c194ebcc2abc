/*
 * Lets the signed-in user view and edit their vendor profile, stored on the FMUser record from
 * FMUser.currentUser(): contact and address fields, business types, market membership, a cropped
 * photo and a location. onCreate loads that record into the form through setUI, which switches to
 * read-only mode once a company name exists, and the action bar's edit, save and cancel items
 * toggle isEditing through updateUI. Saving validates the form, asks whether to publish, copies
 * the fields back in saveAndPublish, then saves through saveVendor, or through setupMarket for a
 * user who is neither a vendor nor a market vendor. Photos come from the camera or gallery, pass
 * through a square crop and are uploaded as a ParseFile in handleCrop. Location comes from
 * setupLocation, with default coordinates as a fallback, and users who are not vendors yet get
 * fields prefilled by checkIfExisted.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelia.farmersmarket.FarmersMarketApplication;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.BFFVendor;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.sydelia.farmersmarket.ui.user.UserMarketListFragment;
import com.makeramen.RoundedTransformationBuilder;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseImageView;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class VendorInfoActivity extends Activity {

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the returning screen apart
	 * by them, so they must differ from each other and from Crop.REQUEST_PICK and
	 * Crop.REQUEST_CROP.
	 */
	final public static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * A file-type tag for getOutputMediaFile, not a request code; any other value makes that
	 * method return null.
	 */
	final public static int MEDIA_TYPE_IMAGE = 101;
	final public static int BUSINESS_TYPE_RESULT = 105;
	final public static int MARKET_SELECTION_RESULT = 106;
	
	private ParseImageView iconImage;
	private ParseFile iconFile;
	/**
	 * Where the camera app writes the full photo; it is set before the camera starts and read back
	 * when the capture result arrives, to feed the crop.
	 */
	private Uri mImageCaptureUri;
	
	private Button marketSelectionButton;
	private Button typeSelectionButton;
	private TextView mTypeTextView;
	private TextView vendorBusinessLabel;
	
	private EditText mBusinessEdit;
	private EditText mOwnerEdit;
	private EditText mPhoneEdit;
	private EditText mEmailEdit;
	private EditText mWebsiteEdit;
	private EditText mZipcodeEdit;
	private EditText mDescEdit;
	private EditText mAddress1Edit;
	private EditText mAddress2Edit;
	private EditText mCityEdit;
	private EditText mStateEdit;
	
    private CheckBox mMarketVendorCheckbox;
    private TextView mVendorStatus;
    
    private FMUser mVendor;
    /**
     * True while the form is editable; it decides which menu items onPrepareOptionsMenu shows and
     * what updateUI enables.
     */
    private boolean isEditing;
    
    LocationManager locationManager;
	LocationListener locationListener;
	
    private TextView marketCountTextView;
    /**
     * Last known or default position, used by saveVendor when the vendor still has no location at
     * save time.
     */
    Location loc;

	public static String TYPES = "TYPES";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
      setContentView(R.layout.fragment_new_vendor);
      super.onCreate(savedInstanceState);
      // Restores the camera target after recreation, so a capture result that arrives in a new
      // instance can still be cropped.
      if (savedInstanceState != null) {
    	  mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
      }
      
	    ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setHomeButtonEnabled(true);
	      
      // Starts editable so a new vendor can fill in the form; setUI turns this off when the record
      // already has a company name.
      isEditing = true;
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
      mVendor = FMUser.currentUser();
      try {
		// Parse fetchIfNeeded loads the user's fields from the server only when they are not
		// loaded yet, and it runs on the calling thread; on failure a toast is shown and the form
		// is filled from whatever data is present.
		mVendor.fetchIfNeeded();
	} catch (ParseException e) {
		Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
	}
      
      iconImage = (ParseImageView) findViewById(R.id.vendor_icon);
      iconImage.setOnClickListener(new View.OnClickListener()
  	{
  		  public void onClick(View v)
  		  {
  			  showPhotoOptionDialog();
  		  }
  	});
      
      mVendorStatus = (TextView)findViewById(R.id.vendor_status);
      vendorBusinessLabel = (TextView)findViewById(R.id.vendor_business_label);
      
      marketCountTextView = (TextView)findViewById(R.id.market_name);
      marketSelectionButton = (Button)findViewById(R.id.market_button);
      marketSelectionButton.setOnClickListener(new View.OnClickListener()
      {
     	    public void onClick(View v)
     	    {
     	    	selectMarket();
     	    }
     	  });
      
      mTypeTextView = (TextView)findViewById(R.id.market_type);
      typeSelectionButton = (Button)findViewById(R.id.type_button);
      typeSelectionButton.setOnClickListener(new View.OnClickListener()
      {
     	    public void onClick(View v)
     	    {
     	    	selectBusinessType();
     	    }
     	  });    

      mBusinessEdit = (EditText)findViewById(R.id.businessEdit);
      mOwnerEdit = (EditText)findViewById(R.id.ownerEdit);
      mPhoneEdit = (EditText)findViewById(R.id.phoneEdit);
      mEmailEdit = (EditText)findViewById(R.id.emailEdit);
      mWebsiteEdit = (EditText)findViewById(R.id.websiteEdit);
      mZipcodeEdit = (EditText)findViewById(R.id.zipEdit);
      mDescEdit = (EditText)findViewById(R.id.descEdit);
      mAddress1Edit = (EditText)findViewById(R.id.address1Edit);
      mAddress2Edit = (EditText)findViewById(R.id.address2Edit);
      mCityEdit = (EditText)findViewById(R.id.cityEdit);
      mStateEdit = (EditText)findViewById(R.id.stateEdit);
      mMarketVendorCheckbox = (CheckBox)findViewById(R.id.belongToMarketCheckbox);
      mMarketVendorCheckbox.setOnClickListener(new View.OnClickListener()
      {
     	    public void onClick(View v)
     	    {
     	    	// The checkbox writes straight to the in-memory record, so the market-vendor flag
     	    	// changes before any save, and the business fields are shown or hidden to match.
     	    	mVendor.setIsMarketVendor(((CheckBox) v).isChecked());
     	    	updateVendorBusinessInfoUI(mVendor.getIsMarketVendor());
     	    }
     	  });
      
      setUI();
      
      // A location is only looked up for a record without one; an existing location is left alone
      // until editing is switched on again.
      if (mVendor.getLocation() == null) {
	      setupLocation();
      }
      // Only users not yet marked as vendors are matched against existing BFFVendor records by
      // email.
      if (mVendor.getIsVendor() == false) {
    	  checkIfExisted();
      }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this instance; the recreated one crops from the same file.
        outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
    }
    
    private void setUI()
    {
        // Shows published or draft status; it is refreshed only when setUI runs, not after a save.
        mVendorStatus.setText(mVendor.getIsPublished() ? getResources().getString(R.string.title_published) :  getResources().getString(R.string.title_draft));
        mBusinessEdit.setText(mVendor.getCompany());
        mMarketVendorCheckbox.setChecked(mVendor.getIsMarketVendor());
        mOwnerEdit.setText(mVendor.getContactName());
        mPhoneEdit.setText(mVendor.getReadablePhoneNumber());
        mEmailEdit.setText(mVendor.getContactEmail());
        mWebsiteEdit.setText(mVendor.getWebsite());
        mAddress1Edit.setText(mVendor.getAddress1());
        mAddress2Edit.setText(mVendor.getAddress2());
        mZipcodeEdit.setText(mVendor.getZipcode());
        mDescEdit.setText(mVendor.getDescription());
        mStateEdit.setText(mVendor.getState());
        mCityEdit.setText(mVendor.getCity());
        mTypeTextView.setText(mVendor.getTypesString());
        
        updateVendorBusinessInfoUI(mVendor.getIsMarketVendor());
        
        // The photo is fetched from its Parse URL by Picasso, scaled to 160 by 160 and given
        // rounded corners with no visible border.
        ParseFile photoFile = mVendor.getPhotoFile();
        if (photoFile != null) {
        	iconImage.setVisibility(View.VISIBLE);
			Transformation transformation = new RoundedTransformationBuilder()
					.borderColor(getResources().getColor(R.color.button_background_color))
					.borderWidthDp(0)
					.cornerRadiusDp(160)
					.oval(false)
					.build();

			Picasso.with(iconImage.getContext())
					.load(photoFile.getUrl())
					.resize(160, 160)
					.transform(transformation)
					.into(iconImage);
		}
        if (mVendor.getTypes() != null) {
        	mTypeTextView.setText(mVendor.getTypesString());
        }
        
        	// A non-empty company name means the profile already exists, so the title shows it and
        	// the form opens read-only; with an empty name the form stays editable.
        	if (mVendor.getCompany() != null && mVendor.getCompany().length() > 0) {
				ActionBar actionBar = getActionBar();
	    	    actionBar.setTitle(mVendor.getCompany());
	    	    
				isEditing = false;
				updateUI(isEditing);
        	}
    }
    
    /**
     * Keeps the checkbox and the market and business-name widgets in step with the market-vendor
     * flag; non-market vendors see neither, and saveAndPublish then uses the owner name as the
     * company.
     */
    private void updateVendorBusinessInfoUI(Boolean isVendorBusiness) {
    	if (isVendorBusiness) {
    		mMarketVendorCheckbox.setChecked(true);
    		marketSelectionButton.setVisibility(View.VISIBLE);
    	    marketCountTextView.setVisibility(View.VISIBLE);
    		mBusinessEdit.setVisibility(View.VISIBLE);
    		vendorBusinessLabel.setVisibility(View.VISIBLE);
    		// The market label is only filled when markets exist; its text length is what the save
    		// validation checks for market vendors.
    		if (mVendor.getMarkets() != null) {
    			marketCountTextView.setText(getString(R.string.belong_to_text) + " " + mVendor.marketsDescription());
    		}
    	} else {
    		mMarketVendorCheckbox.setChecked(false);
            marketSelectionButton.setVisibility(View.GONE);
            marketCountTextView.setVisibility(View.GONE);
    		mBusinessEdit.setVisibility(View.GONE);
    		vendorBusinessLabel.setVisibility(View.GONE);
    	}
    }
    
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {                    
         switch (requestCode)
         {
        	// The result intent is not read here; the label is rebuilt from mVendor's current
        	// types.
        	case BUSINESS_TYPE_RESULT:
			       if (resultCode == RESULT_OK) { 
						mTypeTextView.setText(mVendor.getTypesString());
			       }	
				   break;
				   
        	case MARKET_SELECTION_RESULT:
			       if (resultCode == RESULT_OK) { 
						// Rebuilt from mVendor without the belong-to prefix that
						// updateVendorBusinessInfoUI adds; any non-empty text passes the save
						// check.
						marketCountTextView.setText(mVendor.marketsDescription());
			       }	
				   break;
	       case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
	           if (resultCode == RESULT_OK)
	           { 
	        	// The cropped camera image goes to a new timestamped file, separate from the
	        	// capture file held in mImageCaptureUri.
	        	Uri output = Uri.fromFile(getOutputMediaFile(MEDIA_TYPE_IMAGE));
	           	new Crop(mImageCaptureUri).output(output).asSquare().start(this);
	           }
	           break;
	       // The gallery pick started by Crop.pickImage returns here with the chosen image's Uri,
	       // which is sent on to the square crop.
	       case Crop.REQUEST_PICK:	
	            if (resultCode == RESULT_OK) {
	                beginCrop(data.getData());
	            }
	           break;
	       case Crop.REQUEST_CROP:
	           // Handled for every result code; handleCrop itself separates success, error and
	           // cancel.
	           handleCrop(resultCode, data);
        	   break;
       }
    }
    
    public void startCamera()
    {
            try
            {
            	File f= getOutputMediaFile(MEDIA_TYPE_IMAGE);
            	// A null file means the storage folder could not be created, so the camera is
            	// never started.
            	if (f == null) {
            		showMessage(getString(R.string.something_wrong_label));
            		return;
            	}
            	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            	// Stored in the field before launching, because the camera result carries no Uri
            	// when EXTRA_OUTPUT is given and onActivityResult crops from this saved value.
            	mImageCaptureUri = Uri.fromFile(f);   
                intent.putExtra(MediaStore.EXTRA_OUTPUT,mImageCaptureUri);
                startActivityForResult(intent,CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
            catch (ActivityNotFoundException exc)
            {
            	showMessage(getString(R.string.something_wrong_label));
            }
    }
    
    private static File getOutputMediaFile(int type) {
        File file = null;
    	// Files go to a FarmersMarket folder at the root of external storage, which is created on
    	// first use.
    	File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "FarmersMarket" );
        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs())
        {          
          // The name has second precision, so two calls within the same second yield the same path
          // and the later write replaces the earlier file.
          String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
          if (type == MEDIA_TYPE_IMAGE)
          {
          	file = new File(mediaStorageDir.getPath() + File.separator + "VENDOR_" + timeStamp + ".png");
          }
          else
          {
        	   return null;
          }
       }
        return file;
    }
    
	private void selectMarket() {
		Intent i = new Intent(this, VendorMarketListActivity.class);
		startActivityForResult(i, MARKET_SELECTION_RESULT);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	private void saveAndPublish(Boolean shouldBePublished) {
		// The business field is read first, then replaced by the owner name for non-market
		// vendors, whose business field is hidden.
		mVendor.setCompany(mBusinessEdit.getText().toString().trim());
		if (!mVendor.getIsMarketVendor()) {
			mVendor.setCompany(mOwnerEdit.getText().toString().trim());
		}
		mVendor.setContactName(mOwnerEdit.getText().toString().trim());
		mVendor.setContactEmail(mEmailEdit.getText().toString().trim());
		mVendor.setAddress1(mAddress1Edit.getText().toString().trim());
		mVendor.setAddress2(mAddress2Edit.getText().toString().trim());
		mVendor.setState(mStateEdit.getText().toString().trim());
		mVendor.setCity(mCityEdit.getText().toString().trim());
		mVendor.setZipcode(mZipcodeEdit.getText().toString().trim());
		mVendor.setWebsite(mWebsiteEdit.getText().toString().trim());
		mVendor.setPhone(mPhoneEdit.getText().toString().trim());
		mVendor.setDescription(mDescEdit.getText().toString().trim());
		// Every field is copied to the in-memory record before any network call; nothing is stored
		// until saveVendor or setupMarket saves.
		mVendor.setIsPublished(shouldBePublished);
		// When iconFile is set, the photo is uploaded first and the record is saved only after
		// that upload succeeds; an upload error shows a message and skips the vendor save.
		if (iconFile != null) {
            iconFile.saveInBackground(new SaveCallback() {
			  	  public void done(ParseException e) {
					  if (e != null) {
						  showMessage("Error saving: " + e.getMessage());
					  } else {
						  mVendor.setPhotoFile(iconFile);
						  saveVendor();
					  }
			    }
           });
		} else {
			saveVendor();
		}
	}
	
	private void saveVendor () {
		// An existing location is kept; otherwise the fix or default held in loc from
		// setupLocation is used.
		if (mVendor.getLocation() == null) {
			mVendor.setLocation(UserMarketListFragment.geoPointFromLocation(loc));
		}
		// Existing vendors and market vendors are saved as they are; anyone else goes through
		// setupMarket, which attaches a market before saving.
		if (mVendor.getIsVendor() || mVendor.getIsMarketVendor()) { // in edit mode
	        mVendor.saveInBackground( new SaveCallback() {
				public void done(ParseException e) {
					if (e == null) {
						showMessage(getResources().getString(R.string.contact_info_label));
						isEditing = false;
						// On success the form goes back to read-only and the menu switches to the
						// edit item.
						updateUI(isEditing);
					} else {
						showMessage(e.getLocalizedMessage());
					}
				}
	        });
		} else { // in add mode
			setupMarket();
		}
	}
	
    private void showMessage (String msg) {
        // Uses the application context so the toast can still be shown from save callbacks that
        // arrive after the screen is gone.
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
    
	private void selectBusinessType() {
		Intent i = new Intent(this, VendorTypeSelectionListActivity.class);
		startActivityForResult(i, BUSINESS_TYPE_RESULT);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
        MenuItem itemEdit = menu.findItem(R.id.action_edit);
        // Edit appears only in read-only mode, and save and cancel only while editing; updateUI's
        // invalidateOptionsMenu makes this run again after each change.
        itemEdit.setVisible(!isEditing);

        MenuItem itemSave = menu.findItem(R.id.action_save);
        itemSave.setVisible(isEditing);
        
        MenuItem itemCancel = menu.findItem(R.id.action_cancel);
        itemCancel.setVisible(isEditing);
		return true;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.vendor_info_action_menu_list, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Leaving through the home button drops any unsaved edits and closes the screen.
			isEditing = false;
			updateUI(isEditing);
			this.onBackPressed();
			break;
		case R.id.action_save:
			// Market vendors need non-empty market text before the other checks; for example, an
			// empty market label shows the select-one-market message even when every other field
			// is filled.
			if (mMarketVendorCheckbox.isChecked()) {
				if (marketCountTextView.getText().length() > 0) { // pass validation
					if (isAllInfoFilled()) {
						showSavePublishOptionDialog();
					} else {
						showMessage(getResources().getString(R.string.info_missing_label));
					}
				} else {
					showMessage(getResources().getString(R.string.select_one_market_label));
				}
			} else {
				if (isAllInfoFilled()) {
					showSavePublishOptionDialog();
				} else {
					showMessage(getResources().getString(R.string.info_missing_label));
				}
			}
			break;
		// Cancel only disables the fields; edited text stays on screen and on mVendor, and is not
		// reloaded from the server.
		case R.id.action_cancel:
			isEditing = false;
			updateUI(isEditing);
			break;
		case R.id.action_edit:
			isEditing = true;
			updateUI(isEditing);
			break;
		}
		return super.onOptionsItemSelected(item);
	}  
	
	private boolean isAllInfoFilled() {
		// The type label must be longer than one character, while the contact and address fields
		// need just one; business name, website, second address line and description are optional.
		return (    mTypeTextView.getText().length() > 1 &&
					mOwnerEdit.getText().length() > 0 &&
					mPhoneEdit.getText().length() > 0 &&
					mEmailEdit.getText().length() > 0 &&
					mAddress1Edit.getText().length() > 0 &&
					mCityEdit.getText().length() > 0 &&
					mStateEdit.getText().length() > 0 &&
					mZipcodeEdit.getText().length() > 0
		);
	}
	
	/**
	 * Also re-requests a location whenever editing is turned on, and redraws the menu for the mode.
	 */
	private void updateUI(Boolean isEnabled) {
		mBusinessEdit.setEnabled(isEnabled);
		mOwnerEdit.setEnabled(isEnabled);
		marketSelectionButton.setEnabled(isEnabled);
		typeSelectionButton.setEnabled(isEnabled);
		mPhoneEdit.setEnabled(isEnabled);
		mEmailEdit.setEnabled(isEnabled);
		mWebsiteEdit.setEnabled(isEnabled);
		mAddress1Edit.setEnabled(isEnabled);
		mAddress2Edit.setEnabled(isEnabled);
		mCityEdit.setEnabled(isEnabled);
		mStateEdit.setEnabled(isEnabled);
		mZipcodeEdit.setEnabled(isEnabled);
		iconImage.setClickable(isEnabled);
		mDescEdit.setEnabled(isEnabled);
		mMarketVendorCheckbox.setClickable(isEnabled);
		// Hides the soft keyboard each time the mode changes.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		invalidateOptionsMenu();
		if (isEnabled) {
			setupLocation();
		}
	}
	
	/**
	 * Picks an enabled provider, preferring fine accuracy and low power. When there is no
	 * provider, or it has no last fix, the default coordinates are written to the vendor at once.
	 * A last known fix is kept in loc, which saveVendor stores if no location is set by then; the
	 * vendor location changes when the first live update arrives, and the listener then
	 * unregisters itself.
	 */
	private void setupLocation() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Any earlier listener is removed first, so repeated calls leave only one listener
		// registered.
		if (locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_FINE);
		crit.setAltitudeRequired(false);
		crit.setBearingRequired(false);
		crit.setCostAllowed(true);
		crit.setPowerRequirement(Criteria.POWER_LOW);
		String best = locationManager.getBestProvider(crit, true);
		if (best != null) {
			loc = locationManager.getLastKnownLocation(best);
				// Without a last fix the default coordinates are used at once, and a live update
				// can still replace them later.
				if (loc == null) { // fall back to the default location
					loc = new Location( "default");
					loc.setLatitude( FarmersMarketApplication.DEFAULT_LATITUDE );
					loc.setLongitude(FarmersMarketApplication.DEFAULT_LONGITUDE);
					mVendor.setLocation(new ParseGeoPoint(loc.getLatitude(), loc.getLongitude()));
				}
		        locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					loc = location;
					ParseGeoPoint userGeoPoint = UserMarketListFragment.geoPointFromLocation(location);
					mVendor.setLocation(userGeoPoint);
					// Unregistering after the first fix means the vendor location is set at most
					// once per setupLocation call.
					locationManager.removeUpdates(locationListener);
				}
				
				@Override
				public void onProviderDisabled(String provider) {showMessage( getString(R.string.location_not_available_text) );}
				
				@Override
				public void onProviderEnabled(String provider) {}
				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {}
			};
			if (locationListener != null) {
				// Asks for updates with no minimum time between them and a minimum distance of
				// 3000 meters between fixes.
				locationManager.requestLocationUpdates(best, 0, 3000,locationListener);
			}
		} else {
			loc = new Location( "default");
			loc.setLatitude( FarmersMarketApplication.DEFAULT_LATITUDE );
			loc.setLongitude(FarmersMarketApplication.DEFAULT_LONGITUDE);
			mVendor.setLocation(new ParseGeoPoint(loc.getLatitude(), loc.getLongitude()));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Updates stop when the screen is paused and are not resumed in onResume; only a later
		// setupLocation call requests them again.
		if (locationManager != null  && locationListener != null) {
		    locationManager.removeUpdates(locationListener);
		}
	}
	
	@Override
	public void onBackPressed() {
		finish();
	    // Plays the reverse of the slide used when opening the market and type pickers.
	    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	private void checkIfExisted () {
		String email = mVendor.getEmail();
        // Looks for an existing BFFVendor with the user's login email.
        ParseQuery<BFFVendor> query = BFFVendor.queryWithEmail(email);
        query.getFirstInBackground(new GetCallback<BFFVendor>() {
        	@Override
        	public void done(BFFVendor object, ParseException e) {
        		// A match copies its contact, address, photo and social fields onto mVendor and
        		// marks the user a market vendor; these values are stored only when the user
        		// saves.
        		if (e == null) {
        			mVendor.setIsMarketVendor(true);
        			mVendor.setAddress1(object.getAddress1());
        			mVendor.setAddress2(object.getAddress2());
        			mVendor.setCity(object.getCity());
        			mVendor.setState(object.getState());
        			mVendor.setContactEmail(object.getEmail());
        			mVendor.setPhoto(object.getPhoto());
        			mVendor.setTwitterHandle(object.getTwitterHandle());
        			mVendor.setCompany(object.getCompany());
        			mVendor.setWebsite(object.getWebsite());
        			mVendor.setPhone(object.getPhone());
        			mVendor.setFacebookProfile(object.getFacebookProfile());
        			mVendor.setDescription(object.getDescription());
        			Toast.makeText(getApplicationContext(), getResources().getString(R.string.vendor_prepopulated_record_friendly_notice), Toast.LENGTH_LONG).show();
        	    	// Redraws the form from the copied record; a non-empty copied company name
        	    	// also switches it to read-only mode.
        	    	setUI();
        		} else {
        		    // When no match is found the query reports an error, which is only logged, so
        		    // the form keeps its current values.
        		    Log.d("", e.getMessage());
        		}
        	}
        });
	}
	
	/**
	 * Attaches the oldest USDAMarket by createdAt as the only market, clears the vendor flag and
	 * sets types to an empty list if none were chosen, then saves. If the query fails, nothing is
	 * saved and the error is shown.
	 */
	private void setupMarket () {
		ParseQuery<USDAMarket> mQuery = USDAMarket.getQuery();
		// Sorting by creation time ascending makes getFirstInBackground return the oldest market.
		mQuery.orderByAscending("createdAt");
		mQuery.getFirstInBackground(new GetCallback<USDAMarket>() {
            public void done(USDAMarket object, ParseException e) {
                if (e == null) {
        			mVendor.setIsMarketVendor(false);
        			ArrayList<USDAMarket> ms = new ArrayList<USDAMarket>();
        			ms.add(object);
        			mVendor.setMarkets(ms);
        			ArrayList<String> ts = new ArrayList<String>();
        			// A vendor with no chosen types gets an empty list, so the record has a types
        			// value when saved.
        			if (mVendor.getTypes() == null) {
        				mVendor.setTypes(ts);
        			}
        			mVendor.saveInBackground( new SaveCallback() {
        				public void done(ParseException e) {
        					if (e == null) {
        						showMessage(getResources().getString(R.string.contact_info_label));
        						isEditing = false;
        						updateUI(isEditing);
        					} else {
        						showMessage(getResources().getString(R.string.something_wrong_label) + e.getMessage());
        					}
        				}
        	        });
                } else {
                	showMessage(getResources().getString(R.string.something_wrong_label) + e.getMessage());
                }
            }
		});
	}
	
	private void showPhotoOptionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.photo_source);
		    
		// add a button
		builder.setPositiveButton(getResources().getString(R.string.choose_from_gallery_text), new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	// Opens the gallery; the result comes back to onActivityResult with
		    	// Crop.REQUEST_PICK.
		    	Crop.pickImage(VendorInfoActivity.this);    			
		    }
		});
		builder.setNegativeButton(getResources().getString(R.string.take_photo_text), new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	// Opens the camera; the result comes back with
		    	// CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE.
		    	startCamera();  
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.show();
    }
	
	private void showSavePublishOptionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_title)).setMessage(R.string.dialog_product_message);
		    
		// add a button
		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	// Yes publishes; the neutral save-and-share button below also publishes, with the
		    	// same call.
		    	saveAndPublish(true);
		    }
		});
		builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int which)
		    {
		    	// No saves the profile as a draft, with the published flag cleared.
		    	saveAndPublish(false);
		    }
		});
		builder.setNeutralButton(getString(R.string.save_publish_share_text), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	saveAndPublish(true);
            }
        });
		AlertDialog dialog = builder.create();
		dialog.show();
    }
	
	private void beginCrop(Uri source) {
	    // Gallery crops always write to the same cache file, so each crop replaces the previous
	    // one.
	    Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
	    new Crop(source).output(outputUri).asSquare().start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
	    if (resultCode == RESULT_OK) {
		    	// The preview appears at once, before the upload has finished.
		    	iconImage.setImageURI(Crop.getOutput(result));
		    	try {
		    	    InputStream iStream =   getContentResolver().openInputStream(Crop.getOutput(result));
		    	    try {
						byte[] inputData = getBytes(iStream);
						iStream.close();
						// The upload always uses the name product_photo.png; the vendor is pointed
						// at the new file only after it uploads, and the record itself is stored
						// on the next save.
						final ParseFile photoFile = new ParseFile("product_photo.png", inputData);
						photoFile.saveInBackground(new SaveCallback() {
						  	  public void done(ParseException e) {
						  	      // When the upload fails, the vendor keeps its previous photo
						  	      // file and no message is shown.
						  	      if (e == null) {
						  	    	    mVendor.setPhotoFile(photoFile);
						  	      }
						    }
			    	  	});
					} catch (IOException e) {
						showMessage(e.getLocalizedMessage());
					}
		    	} catch (FileNotFoundException e) {
		    		showMessage(e.getLocalizedMessage());
		    	}
	    } else if (resultCode == Crop.RESULT_ERROR) {
	        // A cancelled crop falls through both branches and changes nothing.
	        Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * Reads the stream to its end in 1024-byte chunks; for example, a 2500-byte stream whose reads
	 * fill the buffer gives 1024, 1024 and 452 bytes, then -1 ends the loop. The caller closes the
	 * stream.
	 */
	public byte[] getBytes(InputStream inputStream) throws IOException {
	    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	    int bufferSize = 1024;
	    byte[] buffer = new byte[bufferSize];

	    int len = 0;
	    while ((len = inputStream.read(buffer)) != -1) {
	        byteBuffer.write(buffer, 0, len);
	    }

	    return byteBuffer.toByteArray();
	}
}
