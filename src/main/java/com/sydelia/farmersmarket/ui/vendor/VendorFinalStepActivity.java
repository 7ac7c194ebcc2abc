/*
 * Finishes vendor sign-up when Done is tapped. onDone marks the current user as a published vendor
 * and saves it. Only after that save succeeds does it create and save an approved FMAccess row on
 * the free plan, running from now until FMAccess.trialEndDate(). Either failure shows the
 * exception's message as a toast and stops; success returns to UserMainActivity.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMAccess;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.ui.user.UserMainActivity;
import com.parse.ParseException;
import com.parse.SaveCallback;

import java.util.Date;

/**
 * Last sign-up step: publishes the user as a vendor and saves the approved free-plan Access row,
 * without which no market lists the vendor, then goes back to the main screen.
 */
public class VendorFinalStepActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vendor_final_step);
		findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDone();
			}
		});
	}

	private void onDone() {
		final FMUser vendor = FMUser.currentUser();
		vendor.setIsVendor(true);
		vendor.setIsPublished(true);
		// The access row is built inside this callback, so it is never written for a user whose
		// vendor flags failed to save.
		vendor.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					showMessage(e.getLocalizedMessage());
					return;
				}
				FMAccess access = new FMAccess();
				access.setSeller(vendor);
				access.setPlan(FMAccess.PAYMENT_FREE);
				access.setPlanStartDate(new Date());
				access.setPlanEndDate(FMAccess.trialEndDate());
				access.setIsApproved(true);
				access.setACL();
				access.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						if (e != null) {
							showMessage(e.getLocalizedMessage());
							return;
						}
						Intent i = new Intent(VendorFinalStepActivity.this, UserMainActivity.class);
						// If UserMainActivity is already in the task, CLEAR_TOP closes the sign-up
						// screens above it.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
					}
				});
			}
		});
	}

	private void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
