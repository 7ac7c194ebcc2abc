/*
 * Lets a vendor set a profile photo, from the gallery or the camera, cropped square and uploaded
 * as a ParseFile. Next stays disabled until an upload succeeds and the file is set on the user. A
 * picture URL the user already has is shown through Picasso, then re-encoded and uploaded once it
 * has loaded. The camera writes to a timestamped file whose Uri survives activity recreation, and
 * onActivityResult crops it into a second file. A gallery pick is cropped into a cache file. Both
 * paths end in handleCrop, which shows the result and uploads its bytes.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseImageView;
import com.parse.SaveCallback;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VendorPhotoSettingActivity extends Activity {

    /**
     * Request code for the camera intent, checked in onActivityResult alongside the crop library's
     * own codes.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    /**
     * The only type getOutputMediaFile turns into a file; any other value makes it return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 101;
    
    // file url to store the captured image
    private Uri mImageCaptureUri;
    
    /**
     * Photo changes are only set on this user object; nothing in this activity saves the user
     * itself.
     */
    private FMUser mVendor;
    
    /**
     * Disabled in onCreate and enabled only in an upload's success callback.
     */
    private Button nextButton;
    private ParseImageView iconImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_vendor_photo_setting);
        // Restores the camera output Uri so a recreated instance can still crop the photo the
        // camera wrote.
        if (savedInstanceState != null)
            mImageCaptureUri = savedInstanceState.getParcelable("mImageCaptureUri");
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		
		mVendor = FMUser.currentUser();
		iconImage = (ParseImageView)findViewById(R.id.iconImageView);
        // The existing picture is shown as a 160 by 160 centre crop, so that is the size
        // imageUrlToParseFile re-uploads.
        if(mVendor.getPictureUrl() != null)
            Picasso.with(iconImage.getContext()).load(mVendor.getPictureUrl())
                    .placeholder(R.drawable.ic_noimage)
                    .resize(160, 160)
                    .centerCrop()
                    .into(iconImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Only now does the view hold the picture rather than the placeholder.
                            imageUrlToParseFile();
                        }

                        @Override
                        public void onError() {
                        }
                    });

		iconImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPhotoOptionDialog();
			}
		});
		
		nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setEnabled(false);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onNext();
			}
		});
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may outlive this instance; the recreated one crops from the same file.
        outState.putParcelable("mImageCaptureUri", mImageCaptureUri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vendor_photo_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Stays true for the items handled here; other items take the superclass's answer.
    	boolean flag = true;
        int id = item.getItemId();
        if(id == R.id.action_next)
        	onNext();
        else if(id == android.R.id.home){
        	finish();
        	overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        else
        	flag = super.onOptionsItemSelected(item);
        
        return flag;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
        case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
            if (resultCode == RESULT_OK) {
                // The camera wrote to mImageCaptureUri, set in startCamera. The crop goes to a
                // second timestamped file.
                Uri outputUri = Uri.fromFile(getOutputMediaFile(MEDIA_TYPE_IMAGE));
                // The camera output is the crop's source, and the square result goes to the new
                // file.
                new Crop(mImageCaptureUri).output(outputUri).asSquare().start(this);
            }
        break;
        
        case Crop.REQUEST_PICK:
            // A gallery pick delivers the chosen image's Uri in the result data; cancelling does
            // nothing.
            if (resultCode == RESULT_OK) {
                beginCrop(data.getData());
            }
        break;
        
        // Passed on whatever the result code, since handleCrop tells success, error and cancel
        // apart.
        case Crop.REQUEST_CROP:
            handleCrop(resultCode, data);
        break;
        }
    }
    
    /*
     * Stores the capture file's Uri so the camera result can be cropped
     */
    public void startCamera() {
        try {
			// Null when the storage folder can neither be found nor created.
			File f = getOutputMediaFile(MEDIA_TYPE_IMAGE);
			if (f == null) {
				showMessage(getString(R.string.something_wrong_label));
				return;
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Stored in the field before launch because the camera returns no Uri when
			// EXTRA_OUTPUT is given.
			mImageCaptureUri = Uri.fromFile(f);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
        catch (ActivityNotFoundException anfe) {
            // display an error message
            String errorMessage = "Whoops - your device doesn't support capturing images!";
            showMessage(errorMessage);
        }
    }

    /**
     * Display a message to the user.
     */
    private void showMessage(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Returns a timestamped file for a captured image
     */
    private static File getOutputMediaFile(int type) {
 
        File mediaFile = null;
        // Files go into a FarmersMarket folder at the root of external storage, created on first
        // use.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "FarmersMarket");
 
        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()){
            // Names have one-second resolution, so two calls within the same second return the
            // same path.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            if (type == MEDIA_TYPE_IMAGE) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VENDOR_"
                        + timeStamp + ".jpg");
            }
        }
 
        return mediaFile;
    }
	
	private void nextActivity(){
        Intent i = new Intent(this, VendorContactActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	private void onNext(){
		
		// Requires a photo file set by one of the upload callbacks.
		if(mVendor.getPhotoFile() != null){
			nextActivity();
		}
		else
			showMessage(getString(R.string.info_missing_label));
	}
	
	private void showPhotoOptionDialog(){
	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  	builder.setTitle(R.string.photo_source);
	  	
	  	// Add the buttons
	  	builder.setPositiveButton(getResources().getString(R.string.choose_from_gallery_text), new DialogInterface.OnClickListener() {
	  		@Override
	  		public void onClick(DialogInterface dialog, int id) {
	  			Crop.pickImage(VendorPhotoSettingActivity.this);
	  		}
	  	});
	  	builder.setNegativeButton(getResources().getString(R.string.take_photo_text), new DialogInterface.OnClickListener() {
	  		@Override
	  		public void onClick(DialogInterface dialog, int id) {
	  			startCamera();
	  		}
	  	});
	  
	   	// Create the AlertDialog
	  	AlertDialog dialog = builder.create();
	  	dialog.show();
	}
    
    private void beginCrop(Uri source) {
        // Gallery crops always go to the same cache file, so each new crop overwrites the last
        // one.
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
        new Crop(source).output(outputUri).asSquare().start(this);
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            // The cropped image is shown at once, before its upload finishes.
            iconImage.setImageURI(Crop.getOutput(result));
            try {
				InputStream iStream = getContentResolver().openInputStream(Crop.getOutput(result));
		        byte[] inputData;
				try {
					inputData = getBytes(iStream);
					iStream.close();
        
			        // Save the cropped image to Parse
			        final ParseFile photoFile = new ParseFile("avatar.png", inputData);
			        
			        final ProgressDialog dlg = new ProgressDialog(this);
                    dlg.setTitle(getResources().getString(R.string.please_wait_label));
                    dlg.setMessage(getResources().getString(R.string.saving_text));
			        dlg.show();
				    photoFile.saveInBackground(new SaveCallback(){
	
						@Override
						public void done(ParseException e) {
		                    // The dialog closes before the error check, so it is dismissed on
		                    // success and on failure.
		                    dlg.dismiss();
		                    
		                    if(e == null){
		                    	// Only a successful upload sets the photo file and enables Next;
		                    	// on failure both stay unchanged.
		                    	mVendor.setPhotoFile(photoFile);
		                    	nextButton.setEnabled(true);
		                    }
		                    else
		                    	Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
						}
				    });
				} catch (IOException e) {
					showMessage(e.getLocalizedMessage());
				}
   
			} catch (FileNotFoundException e1) {
				showMessage(e1.getLocalizedMessage());
			}
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
	
	/**
	 * Reads the stream in 1024-byte chunks until read returns -1 and returns everything read; an
	 * empty stream gives an empty array, and closing the stream is left to the caller.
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
	
	/**
	 * Re-uploads whatever bitmap the image view holds, compressed as PNG, where the quality
	 * argument has no effect. Failure is silent and leaves Next disabled.
	 */
	private void imageUrlToParseFile(){
        if(mVendor.getPictureUrl()==null) return;

		// A null drawable means nothing is displayed yet, so nothing is uploaded.
		BitmapDrawable drawable = (BitmapDrawable)iconImage.getDrawable();
		if(drawable == null) return;
		Bitmap bitmap = drawable.getBitmap();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
        final ParseFile file = new ParseFile("avatar.png", byteArray);
        file.saveInBackground(new SaveCallback() {
	        @Override
			public void done(ParseException e) {
	        	if(e == null){
	        		mVendor.setPhotoFile(file);
	        		nextButton.setEnabled(true);
	        	}
			}
	    });
	}
}
