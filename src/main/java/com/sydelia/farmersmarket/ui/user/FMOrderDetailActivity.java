/*
 * Shows one order loaded by id from Parse. A customer can change item quantities, save the order,
 * reserve it or pay for it, and a vendor can advance its status or cancel it. onCreate builds the
 * header and footer around the item list and starts two queries, one for the order and one for the
 * user's cards. The order callback fills the views and wires OrderItemAdapter; for an unsubmitted
 * order it also fetches a promotion and checks stock. Reserving runs confirm, save, then the
 * reserve cloud function; purchasing runs confirm, save, card picker or FMPaymentActivity, then
 * the order cloud function. mOrder, mAdapter, dlg and extraNote are shared by these callbacks, so
 * every action needs the order load to have finished.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelia.farmersmarket.FarmersMarketApplication;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.BFFPromotion;
import com.sydelia.farmersmarket.model.BFFRedeemedPromotion;
import com.sydelia.farmersmarket.model.FMCreditCard;
import com.sydelia.farmersmarket.model.FMOrder;
import com.sydelia.farmersmarket.model.FMOrderItem;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMRequestRefund;
import com.sydelia.farmersmarket.ui.vendor.VendorMainMenuFragment;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Receives quantity edits from OrderItemAdapter through onQuantityChanged, which rechecks stock
 * before it recomputes the total.
 */
public class FMOrderDetailActivity extends Activity implements OrderItemAdapter.OnQuantityChangedListener {

	
	
	private TextView mOrderIdTV;
	private TextView mOrderDateTV;
	private TextView mVendorNameTV;
	private TextView mTotalTV;
	private TextView mCustomerContactTextView;
	
	private EditText mNoteEditText;
	private ListView mOrderListView;
	private OrderItemAdapter mAdapter;
	private FMOrder mOrder;
	/**
	 * True when the screen is opened from the vendor side. It controls the status menu items, the
	 * customer contact line, and whether cancel asks for confirmation or only shows the vendor's
	 * email.
	 */
	private boolean isVendor;
	
	private Button reseveButton;
	private Button orderButton;
	/**
	 * Set only when getPromotion's query succeeds, and that query only runs for an unsubmitted
	 * order while the application reports a promotion. Otherwise it stays null and reservations
	 * skip the promotion step.
	 */
	private BFFPromotion mPromotion;
	/**
	 * Created in onCreate and reused for the load, the saves and the reserve call; charge creates
	 * its own local dialog instead.
	 */
	ProgressDialog dlg;
	
	/**
	 * Appended to the order note in orderDictionary. It holds a newline plus the promotion summary
	 * once a promotion is redeemed, and is empty otherwise.
	 */
	String extraNote;
	/**
	 * Written by the card query callback and read by confirmedOrder to choose between the card
	 * picker and adding a new card, so it stays false until that query returns.
	 */
	private boolean isCardsOnFile;
	/**
	 * Request code that onActivityResult matches to recognise the payment screen's result.
	 */
	private static int CREDIT_CARD_ACTIVITY_RESULT = 1245;
	
	/**
	 * Extra key under which the payment screen's result intent carries the customer id that is
	 * passed to charge.
	 */
	public static String STRIPE_CUSTOMER_ID = "STRIPE_CUSTOMER_ID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		Intent intent = getIntent();
		// Both values are read from getExtras(), so the launching intent must carry a bundle or
		// this line throws.
		isVendor = intent.getExtras().getBoolean(VendorMainMenuFragment.VENDOR_IDENTIFIER);
		String orderId = intent.getExtras().getString(UserProductListActivity.ORDER_ID_IDENTIFIER);
		
		setContentView(R.layout.activity_fmorder_detail);
		
		// Header and footer are inflated without a parent and attached to the list below, so they
		// scroll together with the order items.
		RelativeLayout header = (RelativeLayout) getLayoutInflater().inflate(R.layout.order_detail_header, null, true);
		mOrderIdTV = (TextView) header.findViewById(R.id.order_id_textView);
		mOrderDateTV = (TextView) header.findViewById(R.id.order_date_textView);
		mVendorNameTV = (TextView) header.findViewById(R.id.vendor_name_textView);
		reseveButton = (Button) header.findViewById(R.id.preorder_button);
		reseveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				reserve();
			}
			
		});
		
		orderButton = (Button) header.findViewById(R.id.order_button);
		orderButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				order();
				
			}
			
		});
		// When the default locale's language is zh the order button is hidden, which leaves only
		// the reserve button in the header.
		if(Locale.getDefault().getLanguage().equalsIgnoreCase("zh")){
			orderButton.setVisibility(Button.INVISIBLE);
		}
		
		LinearLayout footer = (LinearLayout) getLayoutInflater().inflate(R.layout.order_detail_footer, null, true);
		mTotalTV = (TextView) footer.findViewById(R.id.subtotal_textView);
		mNoteEditText = (EditText) footer.findViewById(R.id.order_note_editText);
		mCustomerContactTextView = (TextView) footer.findViewById(R.id.customer_contact_textView);
		
		// Only vendors see the contact line; its text is filled in once the order loads.
		if(isVendor){
			mCustomerContactTextView.setVisibility(TextView.VISIBLE);
		}

		mOrderListView = (ListView) findViewById(R.id.order_item_listView);
		// Header and footer are added before any adapter is set, because the list gets its adapter
		// only in the load callback.
		mOrderListView.addHeaderView(header);
		mOrderListView.addFooterView(footer);
		
		// Keeps the keyboard from opening for the note field when the screen first appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		/***********
		 * Queries to retrieve Order
		 **************/
		
		ParseQuery<FMOrder> query = FMOrder.basicQuery();
		 dlg = new ProgressDialog(this);
		dlg.setTitle(getResources().getString(R.string.please_wait_label));
		dlg.setMessage(getResources().getString(R.string.loading_text));
		dlg.show();
		// Fetches the order by the id from the intent. The views and the list stay empty until
		// this callback runs.
		query.getInBackground(orderId, new GetCallback<FMOrder>(){

			@Override
			public void done(FMOrder order, ParseException e) {
				dlg.dismiss();
				if(e==null){
					mOrder = order;
					// The order number is shown only for an order that has already been reserved
					// or placed.
					if(mOrder.getOrderStatus()!= FMOrder.ORDER_NOT_MADE){
						mOrderIdTV.setText(getString(R.string.order_id_text)+mOrder.getOrderNo());
					}
					mOrderDateTV.setText(mOrder.readableDateFormat());
					mVendorNameTV.setText(getString(R.string.vendor_text)+mOrder.getVendor().getCompany());
					mTotalTV.setText(mOrder.readableTotalAmount());
					mNoteEditText.setText(mOrder.getNote());
					
					// The adapter holds the order's item list and status. Stock checks, totals and
					// saves later read the items back from it.
					mAdapter = new OrderItemAdapter(getApplicationContext(), R.layout.order_item_list, mOrder.getOrderItems(), mOrder.getOrderStatus());
					mAdapter.setOnQuantityChangedListener(FMOrderDetailActivity.this);
					mOrderListView.setAdapter(mAdapter);
					
					// A submitted order becomes read-only: the note is disabled and both action
					// buttons are removed. Re-preparing the menu lets onPrepareOptionsMenu read
					// the loaded status.
					if(mOrder.getOrderStatus()!=FMOrder.ORDER_NOT_MADE){
						mNoteEditText.setEnabled(false);
						reseveButton.setVisibility(Button.GONE);
						orderButton.setVisibility(Button.GONE);
						
						//when reseve or order is made, need to update menu items:
						invalidateOptionsMenu();
						
					} else {
						if(FarmersMarketApplication.getHasPromotion()){
							getPromotion();
						}
						//only an open order is checked against the stock left
						canCheckout();
					}
					
					mCustomerContactTextView.setText(mOrder.getCustomer().readableContactInfo());
				} else if(mOrder == null && e.getCode() != ParseException.CACHE_MISS){
					//nothing loaded to act on; a cache miss is followed by the network's answer
					Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					finishActivity();
				}
			}
		});
		extraNote = "";
		isCardsOnFile = false;
		// Runs alongside the order query, and either one may finish first.
		queryForCards();
	}
	
	
	/**
	 * Loads the cards returned by FMCreditCard.basicQuery and keeps a non-empty result in
	 * mCreditCards for pickCreditCard. On an error neither field changes, so isCardsOnFile keeps
	 * the false set in onCreate.
	 */
	private void queryForCards(){
		
		ParseQuery<FMCreditCard> query = FMCreditCard.basicQuery();

		query.findInBackground(new FindCallback<FMCreditCard>(){

			@Override
			public void done(List<FMCreditCard> cards, ParseException e) {
				if(e==null){
					if(cards.size()>0){
						// mCreditCards is declared further down with the other payment fields.
						mCreditCards = cards;
						isCardsOnFile = true;
					} else {
						isCardsOnFile = false;
					}
				}
			}
			
		});

	}
	

	@Override
	public void onQuantityChanged() {
		// Redraws the list first, so the edited quantity shows even when the stock check below
		// fails.
		mAdapter.notifyDataSetChanged();
		
		// The total is recomputed only while every item fits its stock. Otherwise the previous
		// total stays on screen and the order's items are not replaced.
		if(canCheckout()){
			mOrder.setOrderItems(mAdapter.getItems());
			mOrder.setTotalAmount();
			mTotalTV.setText(mOrder.readableTotalAmount());
		} 
	}
	
	/**
	 * Stops at the first item whose quantity exceeds the product's remaining stock, shows one
	 * toast and returns false. For example, with 3 left, a quantity of 5 fails while a quantity of
	 * 3 passes, because equality is allowed. It needs mAdapter to be set.
	 */
	private boolean canCheckout(){
		boolean ret = true;
		for(FMOrderItem item: mAdapter.getItems()){
			FMProduct product = item.getProduct();
			if(product.getLeft()<item.getQuantity()){
				ret = false;
				Toast.makeText(getApplicationContext(), getString(R.string.more_than_availabled), Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
		return ret;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The three status actions are shown to vendors only.
		MenuItem receivedIem = menu.findItem(R.id.action_received);
		receivedIem.setVisible(isVendor);
		
		MenuItem preparedIem = menu.findItem(R.id.action_prepared);
		preparedIem.setVisible(isVendor);
		
		MenuItem fullfilledIem = menu.findItem(R.id.action_fulfilled);
		fullfilledIem.setVisible(isVendor);
		
		MenuItem cancelItem = menu.findItem(R.id.action_cancel_preorder);
		// Until the order loads, cancel keeps its inflated visibility. After that it shows only
		// for a submitted order whose status is at most ORDER_RECEIVED.
		if(mOrder != null){
			if(mOrder.getOrderStatus() == FMOrder.ORDER_NOT_MADE){
				cancelItem.setVisible(false);
			} else {
				cancelItem.setVisible(mOrder.getOrderStatus() >FMOrder.ORDER_RECEIVED ? false : true);
			}
		}
		
		MenuItem orderItem = menu.findItem(R.id.action_order);
		// Before the load, order and preorder follow isVendor; once mOrder is set they follow only
		// the status and show just for an open order.
		orderItem.setVisible(isVendor ? false : true);
		if(mOrder!=null){
			orderItem.setVisible(mOrder.getOrderStatus() == FMOrder.ORDER_NOT_MADE ? true: false);
		}
		
		
		MenuItem preorderItem = menu.findItem(R.id.action_preorder);
		preorderItem.setVisible(isVendor? false : true);
		if(mOrder!=null){
			preorderItem.setVisible(mOrder.getOrderStatus()==FMOrder.ORDER_NOT_MADE ? true : false);
		}		
		
		// Save keeps its inflated visibility until the order is loaded.
		MenuItem saveItem = menu.findItem(R.id.action_save);
		if(mOrder!=null){			
			saveItem.setVisible(mOrder.getOrderStatus()==FMOrder.ORDER_NOT_MADE? true:false);
		}
		
		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_fmorder_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch(item.getItemId()){
		case R.id.action_received:
			updateExistingOrder(FMOrder.ORDER_RECEIVED);
			return true;
		case R.id.action_prepared:
			updateExistingOrder(FMOrder.ORDER_PREPARED);
			return true;
		case R.id.action_fulfilled:
			updateExistingOrder(FMOrder.ORDER_FULLFILLED);
			return true;
		case R.id.action_cancel_preorder:
			askForConfirmationDialog();
			return true;
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_order:
			order();
			return true;
		case R.id.action_preorder:
			reserve();
			return true;
		case R.id.action_cancel:
			finish();
			return true;
		// Save does not return here, so the result comes from the superclass call below.
		case R.id.action_save:
			saveOrder();
			break;
		
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Only the yes button continues to confirmedReserve; no simply closes the dialog.
	 */
	private void reserve(){
		
		AlertDialog.Builder builder = 
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.reserve_confirmation_title_text))
				.setMessage(R.string.reserve_confirmation_message_text);
		
		builder.setPositiveButton(getString(R.string.yes_text),new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				confirmedReserve();
				
			}			
		});
		
		builder.setNegativeButton(getString(R.string.no_text), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Copies the adapter's items into the order, sets its type and total, and may redeem a
	 * promotion. It then saves the order and, only on success, calls the reserve cloud function
	 * through sendEmail. A failed save just closes the progress dialog.
	 */
	private void confirmedReserve(){
		if(!canCheckout()){
			return;
		}
		mOrder.setOrderType(FMOrder.ORDER_RESERVATION);
		mOrder.setOrderItems(mAdapter.getItems());
		mOrder.setTotalAmount();
		
		if(mPromotion!=null){
			//The amount is bigger than promotion option
			if(mOrder.getTotalAmount()>mPromotion.getFullValue()){
				Toast.makeText(getApplicationContext(), mPromotion.getSummary(), Toast.LENGTH_SHORT).show();
				extraNote = "\n"+mPromotion.getSummary();
				// The redemption record is saved without waiting for its result. The application
				// flag is then cleared, so later loads skip getPromotion.
				BFFRedeemedPromotion redeemedPromotion = new BFFRedeemedPromotion();
				redeemedPromotion.setCustomer(mOrder.getCustomer());
				redeemedPromotion.setPromotion(mPromotion);
				redeemedPromotion.setVendor(mOrder.getVendor());
				redeemedPromotion.saveInBackground();
				FarmersMarketApplication.setHasPromotion(false);
				
			}
		}		
		// The note is read last so it goes out both with the saved order and, through
		// orderDictionary, to the cloud function.
		mOrder.setNote(mNoteEditText.getText().toString().trim());
		
		dlg.setMessage(getResources().getString(R.string.saving_text));
		dlg.show();
		
		mOrder.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				dlg.dismiss();
				if(e==null){
					sendEmail();
				}
			}
		});
	}
	
	/**
	 * Saves the open order's current items, total and note without changing its type or status.
	 */
	private void saveOrder(){
		
		mOrder.setOrderItems(mAdapter.getItems());
		mOrder.setTotalAmount();
		mOrder.setNote(mNoteEditText.getText().toString().trim());
		
		dlg.setMessage(getResources().getString(R.string.saving_text));
		dlg.show();
		mOrder.saveInBackground(new SaveCallback(){

			@Override
			public void done(ParseException e) {
				dlg.dismiss();
				if(e==null){
					Toast.makeText(getApplicationContext(), getString(R.string.saved_text), Toast.LENGTH_SHORT).show();
				}
			}
			
		});
		
	}
	
	/**
	 * Uses the same confirmation pattern as reserve, leading to confirmedOrder.
	 */
	private void order(){
		AlertDialog.Builder builder = 
				new AlertDialog.Builder(this)
		.setTitle(getString(R.string.order_confirmation_tilte_text))
		.setMessage(R.string.order_confirmation_message_text);
		
		builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				confirmedOrder();
				
			}
		});
		
		builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				
				
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}
	
	/**
	 * Marks the order as a purchase and saves it with the current note. Card selection starts only
	 * after that save succeeds; a failed save shows the error instead.
	 */
	private void confirmedOrder(){
		if(!canCheckout()){
			return;
		}
		mOrder.setOrderType(FMOrder.ORDER_PURCHASE);
		mOrder.setNote(mNoteEditText.getText().toString().trim());
		mOrder.saveInBackground(new SaveCallback(){

			@Override
			public void done(ParseException e) {
				if(e==null){
					if(isCardsOnFile){
						// A non-null dialogBuilder means a picker is already showing, so no second
						// one opens.
						if(dialogBuilder ==null){
							pickCreditCard(mCreditCards);
						}
					} else {
						addNewCard();
					}
					
				} else {
					Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Holds the cards from queryForCards, which are handed to the picker.
	 */
	List<FMCreditCard> mCreditCards;
	private String cusomterId;
	/**
	 * Non-null while a card picker is open; its dismiss listener resets it.
	 */
	AlertDialog.Builder dialogBuilder;
	
	/**
	 * Builds a single-choice list of the cards. Tapping a card charges its Stripe customer id, the
	 * positive button opens the payment screen instead, and cancel only dismisses the dialog.
	 */
	private void pickCreditCard(List<FMCreditCard> creditCards){
		dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setIcon(R.drawable.ic_launcher);
		dialogBuilder.setTitle(getString(R.string.please_select_one));
		final CreditCardAdapter adapter = new CreditCardAdapter(this, android.R.layout.select_dialog_singlechoice, creditCards);
		
		dialogBuilder.setNegativeButton(getString(R.string.cancel_button_text), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		if(adapter!=null){
			dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					FMCreditCard creditCard = adapter.getItem(which);
					cusomterId = creditCard.getStripeCustomerId(); 
					// A card without a customer id cannot be charged, so the picker's prompt is
					// repeated as a toast.
					if (cusomterId == null){
						//TODO: error handling when cusomterId is null
						Toast.makeText(getApplicationContext(), getString(R.string.please_select_one), Toast.LENGTH_SHORT).show();
					} else {
						charge(cusomterId);
					}
				}
			});
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.something_wrong_label), Toast.LENGTH_SHORT).show();
		}
		
		dialogBuilder.setPositiveButton(getString(R.string.add_a_new_card), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				addNewCard();
			}
		});
		dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				//the next order shows the picker again
				dialogBuilder = null;
			}
		});
		
		AlertDialog dialog =  dialogBuilder.create();
		dialog.show();
	}
	
	
	private void addNewCard(){
		// The payment screen's result comes back in onActivityResult under
		// CREDIT_CARD_ACTIVITY_RESULT.
		Intent i = new Intent(this, FMPaymentActivity.class);
		startActivityForResult(i, CREDIT_CARD_ACTIVITY_RESULT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == CREDIT_CARD_ACTIVITY_RESULT){
			// Any result other than RESULT_OK, including the user backing out, shows an error
			// toast and charges nothing.
			if(resultCode == RESULT_OK){
				String customerId = data.getStringExtra(STRIPE_CUSTOMER_ID);
				charge(customerId);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.something_wrong_text), Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	/**
	 * Sends the order summary plus customerId to the order cloud function. The screen closes only
	 * when the result equals Success, ignoring case. Any other result leaves the screen open with
	 * no message.
	 */
	private void charge(String customer){
		
		// This local dialog shadows the dlg field, so the shared dialog is left untouched.
		final ProgressDialog dlg = new ProgressDialog(this);
		dlg.setTitle(getResources().getString(R.string.please_wait_label));
		dlg.setMessage(getResources().getString(R.string.charging_text));
		dlg.show();
		
		// The amount and items come from mOrder as it stands when this runs.
		HashMap<String, String> params = orderDictionary();
		params.put("customerId", customer);
		ParseCloud.callFunctionInBackground("order", params, new FunctionCallback<String>(){

			@Override
			public void done(String result, ParseException error) {
				dlg.dismiss();
				if(error==null){
					if(result.equalsIgnoreCase("Success")){
						Toast.makeText(getApplicationContext(), getString(R.string.thanks_text), Toast.LENGTH_LONG).show();
						finishActivity();
					}
				} else {
					Toast.makeText(getApplicationContext(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
				
			}
			
		});
	}
	
	/**
	 * Vendors confirm before cancelling. Customers instead get a toast with the vendor's contact
	 * email.
	 */
	private void askForConfirmationDialog() {
		if (isVendor) {
			String msg = "";
			// A type that is neither purchase nor reservation leaves msg empty and leads to
			// cancelReservation on yes.
			if (mOrder.getOrderType() == FMOrder.ORDER_PURCHASE) {
				msg = getString(R.string.refund_purchase_message);
			} else if (mOrder.getOrderType() == FMOrder.ORDER_RESERVATION) {
				msg = getString(R.string.cancel_reservation_message);
			}
			
			AlertDialog.Builder builder = 
					new AlertDialog.Builder(this)
					.setTitle(getString(R.string.are_you_sure_text))
					.setMessage(msg);
					builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					// Yes button clicked
					
					if (mOrder.getOrderType() == FMOrder.ORDER_PURCHASE) {
						requestRefund();
					} else {
						cancelReservation();
					}
					
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cancel button clicked
						}
					});
			
			AlertDialog dialog = builder.create();
			dialog.show();
			
		} else {
			Toast.makeText(this, getString(R.string.contact_vendor_text)+" "+
					mOrder.getVendor().getContactEmail(), Toast.LENGTH_SHORT)
					.show();
		}
	
	}
	
	/**
	 * Chains three steps, each starting only after the previous one succeeds. It saves the order
	 * as ORDER_CANCELLED, saves an FMRequestRefund pointing to it, then calls requestRefund
	 * through refundEmail. Any failure shows its message and ends the chain.
	 */
	private void requestRefund(){
		
		mOrder.setOrderStatus(FMOrder.ORDER_CANCELLED);
		mOrder.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException error) {
				if (error == null) {
					// Save the request in Parse
					FMRequestRefund requestRefund = new FMRequestRefund();
					requestRefund.setOrder(mOrder);
					requestRefund.setRefundStatus(FMRequestRefund.REFUND_REQUEST_RECEIVED);
					requestRefund.setDefaultACL();
					requestRefund.saveInBackground(new SaveCallback() {
						
						@Override
						public void done(ParseException error) {
							if (error == null) {
								// Send email
								refundEmail();
							} else {
								Toast.makeText(getApplicationContext(),
										error.getLocalizedMessage(),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
					
				} else {
					Toast.makeText(getApplicationContext(),
							error.getLocalizedMessage(),
							Toast.LENGTH_SHORT).show();
				}				
			}
		});
	}
	
	/**
	 * Only the order id is sent. The screen closes once the cloud function reports success.
	 */
	private void refundEmail() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("orderId", mOrder.getObjectId());
		
		ParseCloud.callFunctionInBackground("requestRefund", params, new FunctionCallback<String>() {

			@Override
			public void done(String result, ParseException error) {
				if (error == null) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.refund_acknowledge_message),
							Toast.LENGTH_LONG).show();
					finishActivity();
				} else {
					Toast.makeText(getApplicationContext(),
							error.getLocalizedMessage(),
							Toast.LENGTH_SHORT).show();
				}				
			}
		});
	}
	
	/**
	 * Cancels on the server by order id; unlike requestRefund, no order status is changed locally
	 * first.
	 */
	private void cancelReservation(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("orderId", mOrder.getObjectId());
		
		ParseCloud.callFunctionInBackground("cancelReservation", params, new FunctionCallback<String>() {

			@Override
			public void done(String result, ParseException error) {
				if (error == null) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.cancel_reservation_acknowledge_message),
							Toast.LENGTH_LONG).show();
					finishActivity();
				} else {
					Toast.makeText(getApplicationContext(),
							error.getLocalizedMessage(),
							Toast.LENGTH_SHORT).show();
				}				
			}
		});
	}
	
	/**
	 * Calls the reserve cloud function after the reservation has been saved. The screen closes
	 * whether the call succeeds or fails, after showing thanks or the error message.
	 */
	private void sendEmail(){
		
		HashMap<String, String> params = orderDictionary();
		dlg.setTitle(getResources().getString(R.string.please_wait_label));
		dlg.setMessage(getResources().getString(R.string.reserving_text));
		dlg.show();
		
		ParseCloud.callFunctionInBackground("reserve", params, new FunctionCallback<String>(){

			@Override
			public void done(String result, ParseException error) {
				dlg.dismiss();
				if(error==null){
					
					Toast.makeText(getApplicationContext(), getString(R.string.thanks_text), Toast.LENGTH_LONG).show();
					finishActivity();
				} else {
					Toast.makeText(getApplicationContext(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					finishActivity();
				}
			}
			
		});
	}
	
	/**
	 * Builds the string map sent to the reserve and order cloud functions. itemDesc joins each
	 * item's friendlyDescription exactly as returned. amount is the total in hundredths, rounded:
	 * 3.456 becomes 345.6, which rounds to 346.
	 */
	private HashMap<String, String> orderDictionary(){
		String itemDesc= "";
		for(FMOrderItem item:mOrder.getOrderItems()){
			itemDesc += item.friendlyDescription();			
		}
		
		String language = Locale.getDefault().getLanguage();
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("orderId", mOrder.getObjectId());
		params.put("itemDesc", itemDesc);
		params.put("amount", String.valueOf(Math.round(mOrder.getTotalAmount()*100)));
		// extraNote is empty unless confirmedReserve redeemed a promotion.
		params.put("note", mOrder.getNote()+extraNote);
		params.put("name", mOrder.getCustomer().getFriendlyName());
		params.put("email", mOrder.getCustomer().getContactEmail());
		params.put("vendorCompany",mOrder.getVendor().getCompany());
		params.put("vendorEmail", mOrder.getVendor().getContactEmail());
		params.put("contactInfo", mOrder.getCustomer().readableContactInfo());
		params.put("languageCode", language);
		
		return params;
	}
	
	/**
	 * Closes the screen with the slide animations after a completed action; the home and cancel
	 * items call plain finish() instead.
	 */
	private void finishActivity(){
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/**
	 * Sets the status locally and saves it. The screen closes on both success and failure, showing
	 * the matching message.
	 */
	private void updateExistingOrder(int status){
		mOrder.setOrderStatus(status);
		
		mOrder.saveInBackground(new SaveCallback(){

			@Override
			public void done(ParseException e) {
				if(e==null){
					Toast.makeText(getApplicationContext(), getString(R.string.updated_text), Toast.LENGTH_SHORT).show();
					finishActivity();
				} else {
					Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					finishActivity();
				}
			}			
		});		
	}
	
	/**
	 * Fetches the first promotion that BFFPromotion.queryForRegion returns for zh, whatever the
	 * device locale. An error leaves mPromotion null.
	 */
	private void getPromotion(){
		ParseQuery<BFFPromotion> query = BFFPromotion.queryForRegion("zh");
		query.getFirstInBackground(new GetCallback<BFFPromotion>(){

			@Override
			public void done(BFFPromotion promotion, ParseException error) {
				if(error==null){
					mPromotion = promotion;
				}
			}
			
		});
	}
}
