/*
 * Shows the current user's marketing promotions in a non-clickable list under a header that
 * reports how many have been sent. onCreate adds the header, then fetches the current user in the
 * background. When that returns, it builds a VendorPromoteAdapter for the user whose load listener
 * writes the count into the header. Fetch errors other than a cache miss are shown as a toast.
 * Back and Up both leave with the same slide transition.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMPromotion;
import com.sydelia.farmersmarket.model.FMUser;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.List;

public class VendorNotificationListActivity extends ListActivity {

    VendorPromoteAdapter mPromoteAadapt;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getResources().getText(R.string.your_marketing_campaign_text));
		
		final TextView header = (TextView)getLayoutInflater().inflate(R.layout.vendor_header, null);
		getListView().addHeaderView(header);
		
	    ParseQuery<ParseUser> query = FMUser.queryForCurrentUser();
	    query.getFirstInBackground(new GetCallback<ParseUser>() {
	      public void done(ParseUser object, ParseException e) {
	        if (e == null) {
	        	mPromoteAadapt = new VendorPromoteAdapter(getApplicationContext(), (FMUser)object);
	        	mPromoteAadapt.addOnQueryLoadListener(new ParseQueryAdapter.OnQueryLoadListener<FMPromotion>(){
					@Override
					public void onLoaded(List<FMPromotion> objects, Exception e) {
						if(e==null){
							// The count is the size of the loaded list: three promotions give "You
							// have sent 3 to date."
							header.setText("You have sent " + objects.size()  + " to date.");
						}
					}

					@Override
					public void onLoading() {
					} 
	        	});
	        } else if (e.getCode() != ParseException.CACHE_MISS) {
	        	Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
	        }
		    // The adapter is attached only inside the fetch callback, once the user query has
		    // returned.
		    getListView().setAdapter(mPromoteAadapt);
			getListView().setClickable(false);
	      } });
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch(item.getItemId()){
			case android.R.id.home:
				// Up is routed through onBackPressed so both exits use the same slide animation.
				onBackPressed();
			break;
			default:
				flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}
}
