/*
 * Lists the signed-in vendor's products through a paginated, autoloading VendorProductListAdapter
 * and opens VendorProductActivity for a tapped product or, within the plan limit, for a new one.
 * The list reloads in onResume and after a RESULT_OK return. On create it fetches the user record
 * and, if the email is not verified, shows NoticeDialogFragment, whose negative button saves the
 * user again.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMUser;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

public class VendorProductListActivity extends ListActivity implements NoticeDialogFragment.NoticeDialogListener
{
	public static final int VENDOR_INFO_UPDATE_ACTIVITY = 63;
	private static String DIALOG_FRAGMENT_EMAIL_VEFIFICATION_TAG = "Email Verified" ;
	public static String DIALOG_FRAGMENT_EMAIL_SALES_TAG = "Contact Sales";
	/**
	 * Intent extra key for the product object id; VendorProductActivity reads it to decide between
	 * loading and creating.
	 */
	public static String PRODUCT_IDENTIFIER = "PRODUCT_ID";
	private boolean isFreemiumPlan;
	private VendorProductListAdapter productListAdapter;
	
	private FMUser user;
	/**
	 * Non-null once the verification notice has been shown, which keeps it from showing again in
	 * this activity instance.
	 */
	DialogFragment dialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.products));

		isFreemiumPlan = true;
		Intent i = getIntent();
		// getExtras must be non-null here; a missing key reads as false, which lifts the product
		// limit and replaces the default set just above.
		isFreemiumPlan = i.getExtras().getBoolean(VendorMainMenuFragment.PLAN_IDENTIFIER);

		FMUser vendor = FMUser.currentUser();

		productListAdapter = new VendorProductListAdapter(getApplicationContext(), vendor);
		productListAdapter.setAutoload(true);
		productListAdapter.setPaginationEnabled(true);

		setListAdapter(productListAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				FMProduct selectedProduct = productListAdapter.getItem(position);
				viewProduct(selectedProduct);
			}
		});
		checkIfEmailVerified();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vendor_activity_menu_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle action bar item clicks here.
		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			break;

		case R.id.action_refresh:
			updateProductList();
			break;

		case R.id.action_new:
			if(canAddProduct())
				viewProduct(null);
			else
				limitRemind();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() 
	{
		finish();
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right );
	}


	private void updateProductList()
	{
		productListAdapter.loadObjects();
		setListAdapter(productListAdapter);
	}

	private void viewProduct(FMProduct selectedProduct)
	{
		Intent intent = new Intent(this, VendorProductActivity.class);
		// Without an id, VendorProductActivity creates a new product.
		if(selectedProduct != null) 
		{
			String objectIdString = selectedProduct.getObjectId();
			intent.putExtra(PRODUCT_IDENTIFIER, objectIdString);
		}
		startActivityForResult(intent, 0); 
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// VendorProductActivity closes without setting a result, so this branch does not run for
		// it; onResume reloads the list instead.
		if(resultCode == RESULT_OK)
		{
			updateProductList();
		}
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}
	
	public void limitRemind()
	{
		Toast.makeText(getApplicationContext(), "Your 3-month trail has bee expired. We limit 5 products for freemium user. Please consider upgrade." , Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(productListAdapter != null)
			productListAdapter.loadObjects();
	}
	
	private boolean canAddProduct()
	{
		// On the freemium plan, 5 loaded items still allow a new product while 6 refuse it; other
		// plans and a missing adapter always allow it.
		if(productListAdapter == null || productListAdapter.getCount() <= 5 || !isFreemiumPlan)
			return true;
		else
			return false;
	}
	
	private void checkIfEmailVerified()
	{
		ParseQuery<ParseUser> query = FMUser.getQuery();
		user = FMUser.currentUser();
		// The user record is fetched from the server rather than read from the cached currentUser,
		// which must be signed in; on error no notice is shown.
		query.getInBackground(user.getObjectId(), new GetCallback<ParseUser>() 
		{
		  public void done(ParseUser object, ParseException e) 
		  {
		    if (e == null) 
		    {
		    	user = (FMUser) object;
		    	if(!user.getEmailVerified())
				{
					//verify account
					showNoticeDialog();
				}
		    }
		  }
		});
	}
	
	public void showNoticeDialog() 
	{
		if(dialog == null)
		{
			dialog = new NoticeDialogFragment();
			dialog.show(getFragmentManager(), DIALOG_FRAGMENT_EMAIL_VEFIFICATION_TAG);
		}
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) 
	{
		dialog.dismiss();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) 
	{
		//Send verification email again
		onResentEmail();
	}
	
	private void onResentEmail()
	{
		// Sets the email to its current value and saves the user in the background without a
		// callback.
		user = FMUser.currentUser();
		String email = user.getEmail();
		user.setEmail(email);
		user.saveInBackground();
	}
}
