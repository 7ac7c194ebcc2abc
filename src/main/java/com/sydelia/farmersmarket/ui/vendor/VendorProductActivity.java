/*
 * Lets a vendor view, create and edit one product stored through Parse. onCreate either loads an
 * existing FMProduct by the object id passed in the intent and fills the form read-only, or starts
 * a new product with quantity 1 in edit mode. Saving checks the form, asks whether to publish,
 * copies the fields into mProduct and saves it in the background. A photo from the camera or
 * gallery goes through a square crop, is uploaded as a ParseFile and is then attached to mProduct.
 * isEditing decides both which menu items show and whether the form is enabled, and an optional
 * share step hands the product to installed social apps.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMUser;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VendorProductActivity extends Activity 
{

	private static final String TAG = "ProductFragment";
	private TextView productStatus;
	private EditText productName, productPrice, productDescription, productTotalQuantity;
	private ParseImageView productPreview;
	private Spinner productPriceUnit;
	/**
	 * For an existing product this stays null until the background load returns;
	 * onPrepareOptionsMenu checks for that.
	 */
	private FMProduct mProduct;
	public static final int MEDIA_TYPE_IMAGE = 101;
	private EditText mCustomUnitEditText;
	/**
	 * Holds the last uploaded crop; it is attached to mProduct only once its upload succeeds.
	 */
	private ParseFile photoFile;
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * True shows Save and enables the form; false shows Edit and locks it (see
	 * onPrepareOptionsMenu and updateUI).
	 */
	private boolean isEditing;
	/**
	 * Set by startCamera to the file the camera app writes into, and read back as the crop source
	 * when the capture returns.
	 */
	private Uri mImageCaptureUri;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_new_product);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// Keeps the keyboard hidden when the screen opens, even though the fields start out
		// editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		productStatus = (TextView) findViewById(R.id.product_publish_status);
		productName = (EditText) findViewById(R.id.product_name);
		mCustomUnitEditText = (EditText) findViewById(R.id.custom_unit_name);
		
		productPriceUnit = (Spinner) findViewById(R.id.units_spinner);
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.units_array, 
				android.R.layout.simple_spinner_dropdown_item);
		productPriceUnit.setAdapter(spinnerAdapter);
		
		productPrice = (EditText) findViewById(R.id.product_price);
		productTotalQuantity = (EditText) findViewById(R.id.product_total_quantity);
		productDescription = (EditText) findViewById(R.id.product_description);
		productPreview = (ParseImageView) findViewById(R.id.product_preview_image);
		
		// Tapping the image offers gallery or camera; updateUI makes the view unclickable in
		// read-only mode so this stops firing.
		productPreview.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				showPhotoOptionDialog();					  
			}
		});

		// Starts in edit mode, and only a successful load switches to read-only. If the load
		// fails, the screen shows the error and closes, as there is no product to edit.
		isEditing = true;
		
		Bundle bundle = this.getIntent().getExtras();
		// getString gives null when the extra is absent, and an empty id means no product was
		// passed; both cases take the new-product branch below.
		String objectId = "";
		if(bundle != null)
			objectId = bundle.getString(VendorProductListActivity.PRODUCT_IDENTIFIER);

		if(objectId != null && objectId.length()>0)
		{
			// The fetch is asynchronous, so the form stays empty and editable until done runs on
			// the main thread.
			ParseQuery<FMProduct> query = FMProduct.getQuery();
			query.getInBackground(objectId, new GetCallback<FMProduct>() 
			{
				public void done(FMProduct object, ParseException e) 
				{
					if (e == null) 
					{
						if(object != null)
						{
							ActionBar actionBar = getActionBar();
							actionBar.setTitle(object.getTitle());
							
							mProduct = object;
							productStatus.setText(mProduct.getIsPublished() ? R.string.title_published: R.string.title_draft);
							productName.setText(object.getTitle());
							productPrice.setText(String.valueOf(object.getUnitPrice()));
							productDescription.setText(object.getDescription());
							
							String[] myResArray =  getResources().getStringArray(R.array.units_array);
							List<String> unitsList = Arrays.asList(myResArray);
							// This is an exact text match against the units_array entries. A
							// stored unit not in the array is added as a last choice, so saving
							// keeps it.
							int index = unitsList.indexOf(object.getPriceUnit());
							if(index < 0 && object.getPriceUnit() != null)
							{
								List<String> units = new ArrayList<String>(unitsList);
								units.add(object.getPriceUnit());
								productPriceUnit.setAdapter(new ArrayAdapter<String>(VendorProductActivity.this,
										android.R.layout.simple_spinner_dropdown_item, units));
								// For example, with a five-entry units_array and a stored unit of
								// crate, the spinner list grows to six entries and index 5 selects
								// crate.
								index = unitsList.size();
							}
							if(index >= 0)
								productPriceUnit.setSelection(index);
							if(String.valueOf(object.getQuantity()) != null)
							{
								productTotalQuantity.setText(String.valueOf(object.getQuantity()));
							}
							ParseFile parseFile = object.getPhotoFile();
							productPreview.setVisibility(View.VISIBLE);
							if(parseFile != null)
								Picasso.with(productPreview.getContext())
								.load(parseFile.getUrl())
								.resize(160, 160).centerCrop()
				                .into(productPreview);
							// Rebuilds the menu now that mProduct is set, so the mark and unmark
							// as new items follow the loaded flag.
							invalidateOptionsMenu();
						}
						// Also runs when the query returns neither an error nor an object, which
						// leaves empty fields locked.
						isEditing = false;
						updateUI(isEditing); 
					} 
					else if(mProduct == null && e.getCode() != ParseException.CACHE_MISS)
					{
						// Closes only when nothing has been loaded yet and the error is not a
						// cache miss; any other error is ignored.
						Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
						onBackPressed();
					}
				}
			});
		}
		else
		{
			// A new product starts in edit mode with one unit in stock, all of it left, owned by
			// the signed-in user.
			mProduct = new FMProduct();

			mProduct.setQuantity(1);
			mProduct.setLeft(1);
			mProduct.setAuthor(FMUser.currentUser());
		} 
	}

	/**
	 * All five values must be non-blank after trimming, and the spinner text is checked untrimmed.
	 * Price and quantity must also be numbers.
	 */
	private boolean canSave() 
	{
		// Any text Double.parseDouble rejects, blank fields included, fails here before the blank
		// checks; for example 3,50 fails while 3.50 and 1e2 pass.
		try
		{
			Double.parseDouble(productPrice.getText().toString().trim());
			Double.parseDouble(productTotalQuantity.getText().toString().trim());
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		if(productName.getText().toString().trim().length() > 0  			&&
				productDescription.getText().toString().trim().length() > 0 	&& 
				productPriceUnit.getSelectedItem().toString().length() > 0 		&&
				productTotalQuantity.getText().toString().trim().length() > 0	&&
				productPrice.getText().toString().trim().length() > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Runs canSave, copies the trimmed form values into mProduct and saves it in the background;
	 * invalid input only shows a toast and saves nothing. The published flag is set on every save,
	 * so choosing No turns a published product back into a draft.
	 */
	private void saveAndPublish(Boolean shouldBePublished) {
		if(canSave())
		{
			mProduct.setTitle(productName.getText().toString().trim());
			// canSave has checked that price and quantity parse as numbers.
			mProduct.setUnitPrice(Double.parseDouble(productPrice.getText().toString().trim()));		
			mProduct.setDescription(productDescription.getText().toString().trim());
			mProduct.setPriceUnit(productPriceUnit.getSelectedItem().toString());
			
			mProduct.setIsPublished(shouldBePublished);
			double qty = Double.parseDouble(productTotalQuantity.getText().toString().trim());
			mProduct.setQuantity(qty);
			// Left is reset to the full quantity on each save; entering 12 stores quantity 12 and
			// left 12 whatever was left before.
			mProduct.setLeft(mProduct.getQuantity());
			
			// The dialog covers the screen while the save runs and is closed in the callback.
			final ProgressDialog dlg = new ProgressDialog(this);
			dlg.setTitle(getResources().getString(R.string.please_wait_label));
			dlg.setMessage(getResources().getString(R.string.saving_text));
			dlg.show();
			
			// Save the post and return
			mProduct.saveInBackground(new SaveCallback() 
			{
				@Override
				public void done(ParseException e) 
				{
					// The dialog is dismissed on both success and failure. On success the screen
					// closes without setting a result, so the caller sees RESULT_CANCELED. On
					// failure it stays open with the entered data, so the user can retry.
					dlg.dismiss();
					if (e == null)
					{
						onBackPressed();
					}
					else 
					{
						// Error
						Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					}
				}
			});
		} 
		else 
		{
			Toast.makeText(getApplicationContext(), getString(R.string.info_missing_label), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Needs a usable external storage folder; if getOutputMediaFile gives no path, or no app
	 * handles ACTION_IMAGE_CAPTURE, only a toast is shown.
	 */
	public void startCamera() {
		try{
			File file = getOutputMediaFile(MEDIA_TYPE_IMAGE);
			if (file == null) {
				Toast.makeText(getApplicationContext(), getString(R.string.something_wrong_label), Toast.LENGTH_SHORT).show();
				return;
			}
			mImageCaptureUri = Uri.fromFile(file);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// With EXTRA_OUTPUT the camera app writes the full image to this file instead of
			// returning it in the result data, so the result handler reads mImageCaptureUri rather
			// than the intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
		catch(ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), getString(R.string.something_wrong_label), Toast.LENGTH_SHORT).show();
		}
	}



	/**
	 * Returns a new timestamped PNG path in a FarmersMarket folder at the external storage root,
	 * creating the folder if needed, or null if the folder cannot be made or type is not
	 * MEDIA_TYPE_IMAGE. The file itself is not created here, and names have one-second resolution,
	 * so calls within the same second give the same path.
	 */
	private static File getOutputMediaFile(int type) {
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "FarmersMarket");

		if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) 
		{
			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
			File mediaFile;
			if (type == MEDIA_TYPE_IMAGE) 
			{
				mediaFile = new File(mediaStorageDir.getPath() + File.separator +
						"IMG_"+ timeStamp + ".png");
				return mediaFile;
			}
		}
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Three request codes chain together: camera capture and gallery pick each start a square
		// crop, and the crop result goes to handleCrop.
		switch (requestCode) 
		{
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK) 
			{
				// The crop writes to a second timestamped path from getOutputMediaFile, with the
				// captured file at mImageCaptureUri as its source.
				File file = getOutputMediaFile(MEDIA_TYPE_IMAGE);
				Uri outputUri = Uri.fromFile(file);
				Crop crop = new Crop(mImageCaptureUri).output(outputUri).asSquare();
				crop.start(this);
			} 
			break;

		case Crop.REQUEST_PICK:
			if (resultCode == RESULT_OK)
			{
				// Crop.pickImage returns the chosen image as the data Uri; a cancelled pick does
				// nothing.
				beginCrop(data.getData());
			} 
			break;

		case Crop.REQUEST_CROP:
			handleCrop(resultCode, data);
			break;

		default:
			break;
		}
	}

	/**
	 * Positive is the gallery and negative is the camera; both results come back through
	 * onActivityResult.
	 */
	private void showPhotoOptionDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Chain together various setter methods to set the dialog characteristics
		builder.setTitle(R.string.photo_source);

		// Add the buttons
		builder.setPositiveButton(getResources().getString(R.string.choose_from_gallery_text), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				Crop.pickImage(VendorProductActivity.this);
				
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.take_photo_text), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				startCamera(); 

			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Yes publishes, No saves as a draft, and the neutral button publishes and then opens the
	 * share chooser.
	 */
	private void showSavePublishOptionDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_title))
		.setMessage(R.string.dialog_product_message);

		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				saveAndPublish(true);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				saveAndPublish(false);
			}
		});
		builder.setNeutralButton(getString(R.string.save_publish_share_text), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				// postToSocialMedia runs as soon as the save is started, not from its callback,
				// and reads the values saveAndPublish has just copied into mProduct when canSave
				// passed.
				saveAndPublish(true);
				postToSocialMedia();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs again after each invalidateOptionsMenu. Edit and Save always show opposite states,
		// mark and unmark as new show the opposite of the product's flag, and both keep their
		// inflated visibility while mProduct is still null.
		super.onPrepareOptionsMenu(menu);
		MenuItem itemEdit = menu.findItem(R.id.action_edit);
		itemEdit.setVisible(!isEditing);

		MenuItem itemSave = menu.findItem(R.id.action_save);
		itemSave.setVisible(isEditing);

		MenuItem itemMarkAsNew = menu.findItem(R.id.action_markt_as_new);
		if(mProduct != null)
			itemMarkAsNew.setVisible(mProduct.getIsNewArrival() ? false : true);

		MenuItem itemUnmarkAsNew = menu.findItem(R.id.action_unmarkt_as_new);
		if(mProduct != null)
			itemUnmarkAsNew.setVisible(mProduct.getIsNewArrival() ? true : false);
		return true;
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vendor_product_action_menu_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		switch(item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.action_save: 

			// Only checks that four fields are non-blank; number parsing and the unit are checked
			// by canSave after a dialog choice, which can still refuse.
			if( productTotalQuantity.getText().toString().trim().length() > 0  &&
			productName.getText().toString().trim().length() > 0  &&
			productPrice.getText().toString().trim().length() > 0 &&
			productDescription.getText().toString().trim().length() > 0)
			{
				showSavePublishOptionDialog();

			}else
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.info_missing_label), Toast.LENGTH_SHORT).show();
			}

			break;

		case R.id.action_cancel:
			onBackPressed();
			break;

		case R.id.action_edit:
			// Unlocks the form; nothing is saved until Save is chosen.
			isEditing  = true;
			updateUI(isEditing);
			break;
		case R.id.action_markt_as_new:
			// Saves at once, independent of the form, and refreshes the menu once saved.
			mProduct.setIsNewArrival(true);
			mProduct.saveInBackground(new SaveCallback() 
			{
				
				@Override
				public void done(ParseException e) 
				{
					Toast.makeText(getApplicationContext(), e == null ? getString(R.string.saved_text) : e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();		
					invalidateOptionsMenu();
				}
			});
			break;
		case R.id.action_unmarkt_as_new:
			// Like marking as new, this saves only values already set on mProduct; unsaved form
			// text is not copied in.
			mProduct.setIsNewArrival(false);
			mProduct.saveInBackground(new SaveCallback() 
			{
				
				@Override
				public void done(ParseException e) 
				{
					Toast.makeText(getApplicationContext(), e == null ? getString(R.string.saved_text) : e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();			
					invalidateOptionsMenu();
				}
			});
			break;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Read-only mode disables every input and makes the preview unclickable so the photo dialog
	 * cannot open.
	 */
	private void updateUI(Boolean isEnabled){
		productName.setEnabled(isEnabled);
		productPrice.setEnabled(isEnabled);
		productDescription.setEnabled(isEnabled);
		productPriceUnit.setEnabled(isEnabled);
		productTotalQuantity.setEnabled(isEnabled);
		productPreview.setClickable(isEnabled);
	}

	private void beginCrop(Uri source) {
		// Gallery crops always overwrite the same file in the app cache directory.
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		new Crop(source).output(outputUri).asSquare().start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
		// On success the preview shows the cropped file, its bytes are read and uploaded as a
		// ParseFile, and it is attached to mProduct only after the upload succeeds; it is stored
		// with the product when mProduct is next saved. A read error leaves the preview updated
		// with no upload.
		if (resultCode == RESULT_OK) 
		{
			productPreview.setImageURI(Crop.getOutput(result));
			
			InputStream iStream;
			try 
			{
				iStream = getContentResolver().openInputStream(Crop.getOutput(result));
				try
				{
					byte[] inputData = getBytes(iStream);
					photoFile = new ParseFile("product_photo.png", inputData);
					photoFile.saveInBackground(new SaveCallback() 
					{
						
						@Override
						public void done(ParseException error) 
						{
							if(error == null)
							{
								mProduct.setPhotoFile(photoFile);
							}else 
							{
								Toast.makeText(getApplicationContext(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
				catch (IOException e1){}
				finally
				{
					try { iStream.close(); } catch (IOException e1) {}
				}
			}
			catch (FileNotFoundException e1) { }
		} 
		else if (resultCode == Crop.RESULT_ERROR)
		{
			// Crop.RESULT_ERROR carries its cause in the result intent; a cancelled crop falls
			// through with no message.
			Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the stream to its end in 1 KB chunks and returns every byte in one array, so the whole
	 * image sits in memory; the caller closes the stream.
	 */
	public byte[] getBytes(InputStream inputStream) throws IOException 
	{
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) 
		{
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

	@Override
	public void onBackPressed() 
	{
		// Finishes with a slide-out animation and sets no result, so the caller receives
		// RESULT_CANCELED on every close.
		finish();
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right );
	}
	
	/**
	 * Builds one ACTION_SEND intent per matching installed app. The first becomes the chooser's
	 * target and the rest are passed as initial intents. Only the facebook intent gets
	 * EXTRA_STREAM, and it carries the photo URL as a Uri.
	 */
	private void postToSocialMedia()
	{
	    List<Intent> targetedShareIntents = new ArrayList<Intent>();
	    
	    String productSubject = mProduct.getTitle();
	    // The body is the product's friendly price on one line followed by its description.
	    String fullText = mProduct.getFriendlyPrice() + "\n"+ mProduct.getDescription();
	    Intent intent = getShareIntent("facebook", productSubject, fullText);
	    if(intent != null)
	    {
	    	if(mProduct.getPhotoFile() != null)
	    		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mProduct.getPhotoFile().getUrl()));
	    	targetedShareIntents.add(intent);
	    }
	    
	    intent = getShareIntent("twitter", productSubject, fullText);
	    if(intent != null)
	    	targetedShareIntents.add(intent);
	    
	    intent = getShareIntent("gmail", productSubject, fullText);
	    if(intent != null)
	    	targetedShareIntents.add(intent);
	    
	    intent = getShareIntent("plus", productSubject, fullText);
	    if(intent != null)
	    	targetedShareIntents.add(intent);
	    
	    // None of the targeted apps is installed
	    if(targetedShareIntents.isEmpty())
	    	return;
	    
	    // Choose
	    intent = targetedShareIntents.remove(0);
	    // If both facebook and gmail apps are found, the facebook intent becomes the chooser
	    // target and the gmail intent the only initial intent.
	    Intent chooserIntent = Intent.createChooser(intent, getString(R.string.share_with_text));
	    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
	    startActivity(chooserIntent);    
	}

	/**
	 * Finds the first installed text/plain ACTION_SEND handler whose package or activity class
	 * name, lowercased, contains type, and pins the intent to that package. Matching is by
	 * substring, so plus matches any such package containing plus. Returns null when nothing
	 * matches.
	 */
	private Intent getShareIntent(String type, String subject, String text) {
	    boolean found = false;
	    Intent share = new Intent(android.content.Intent.ACTION_SEND);
	    share.setType("text/plain");

	    // gets the list of intents that can be loaded.
	    List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
	    if (!resInfo.isEmpty()) 
	    {
	        for (ResolveInfo info : resInfo) {
	            if (info.activityInfo.packageName.toLowerCase().contains(type) || 
	                    info.activityInfo.name.toLowerCase().contains(type) ) {
	                share.putExtra(Intent.EXTRA_SUBJECT,  subject);
	                share.putExtra(Intent.EXTRA_TEXT,     text);
	                share.setPackage(info.activityInfo.packageName);
	                found = true;
	                break;
	            }
	        }
	        if (!found)  return null;
	        return share;
	    }   
	    return null;
	}

}
