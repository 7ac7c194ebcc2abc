/*
 * Lets the signed-in user write a star rating and comment for the vendor whose id arrives in the
 * intent extras under "ID_IDENTIFIER". The screen opens in edit mode with both inputs cleared and
 * enabled while the vendor record loads in the background. Saving builds a new review from the
 * current user, the trimmed text, the vendor and the rating, then saves it in the background and
 * leaves the screen on success. isEditing decides which menu actions are shown, and leaving always
 * uses the slide-out animation.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.FMVendorReview;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class UserReviewActivity extends Activity {
	FMVendorReview mReview;
	FMUser mVendor;
	EditText mReviewEditText;
	private RatingBar mRatingBar;
	/**
	 * Read by onPrepareOptionsMenu: true shows save and cancel, false shows only the edit action.
	 */
	private boolean isEditing;
	int starCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		ActionBar actbar = getActionBar();
		actbar.setDisplayHomeAsUpEnabled(true);
		actbar.setTitle("Your Review");

		setContentView(R.layout.activity_review);

		mReviewEditText = (EditText) findViewById(R.id.reviewText);
				
		mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
		mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
					}
				});

		cleanUp();
		
		isEditing = true;
		// Edit mode enables both inputs and clears them again through cleanUp.
		onEdit(isEditing);

		Bundle extras = getIntent().getExtras();
		// getExtras returns null for an intent without extras, so callers must always put the
		// vendor id under this key.
		String vendorId = extras.getString("ID_IDENTIFIER");

		ParseQuery<ParseUser> query = FMUser.getQuery();
		// The vendor loads in the background. Until it arrives, mVendor is null, and a review
		// is not saved before then.
		query.getInBackground(vendorId, new GetCallback<ParseUser>() {
			public void done(ParseUser object, ParseException e) {
				// On a failed lookup object is null and mVendor stays null, so onSave keeps
				// refusing with the error toast.
				if (object != null) {
					mVendor = (FMUser) object;
				}

			}
		});

	}

	public void addListenerOnRatingBar() {

	}

	private void cleanUp() {
		mRatingBar.setRating(0.0f);
				
		mReviewEditText.setText("");
		
	}
	
	/**
	 * true unlocks and clears the inputs. false locks them and, only when mReview is set, fills
	 * them from that review.
	 */
	private void onEdit(boolean editable) {
		mRatingBar.setEnabled(editable);
		mReviewEditText.setEnabled(editable);
		
		if(editable) {
			cleanUp();
		}
		else if(null != mReview){

								
			mReviewEditText.setText(mReview.getComment());
			mRatingBar.setRating(mReview.getStars());
		}
		
		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem saveItem = menu.findItem(R.id.action_save);
		saveItem.setVisible(isEditing);
		MenuItem cancelItem = menu.findItem(R.id.action_cancel);
		cancelItem.setVisible(isEditing);
		MenuItem editItem = menu.findItem(R.id.action_review);
		editItem.setVisible(!isEditing);
		
		
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_review_menu_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
				
		case R.id.action_save:
			onSave();
			break;
		case R.id.action_cancel:
			onCancel();
			break;
		case R.id.action_review:
			// The edit action switches back to edit mode, which also wipes any text already typed.
			isEditing = true;
			onEdit(isEditing);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void onSave() {
		// Without a loaded vendor the review would have no target, so the user gets a toast
		// instead.
		if (null == mVendor) {
			Toast.makeText(getApplicationContext(), getString(R.string.something_wrong_text), Toast.LENGTH_SHORT).show();
			return;
		}

		FMVendorReview vReview = new FMVendorReview();
		vReview.setAuthor(FMUser.currentUser());
		vReview.setComment(mReviewEditText.getText().toString().trim());
		if (null != mVendor) {
			vReview.setVendor(mVendor);
		}

		// The cast drops any fraction, e.g. a rating of 3.5 is stored as 3 stars.
		int score = (int) mRatingBar.getRating();
		vReview.setStars(score);

		// The screen closes only once the server confirms the save. On an error nothing is shown
		// and the user stays on the form.
		vReview.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					Toast.makeText(
							getApplicationContext(),
							"Saved",
							Toast.LENGTH_SHORT).show();
					onBackPressed();
				}
			}
		});
		
		
	}

	private void onCancel() {
		
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Slides this screen out to the right as the previous one returns.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

	}

}
