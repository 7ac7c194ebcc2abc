/*
 * Lets a customer reserve a product, or shows an existing reservation so its status can be
 * changed. The intent extras choose the mode. If PRODUCT_OBJECT_ID is present, the product is
 * loaded and a new unsaved FMReservation is built for it. Otherwise the reservation named by
 * RESERVATION_OBJECT_ID is loaded and shown read-only, with vendor or customer actions depending
 * on the vendor flag. onPrepareOptionsMenu reads isVendor, isUser and isCreating to decide which
 * actions appear. Saving a new reservation calls the "reservation" cloud function, and the screen
 * closes once that function returns "Success". A status change closes the screen after its save
 * finishes.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMReservation;
import com.sydelia.farmersmarket.model.FMUser;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.HashMap;

public class FMReservationDetailActivity extends Activity {
    /**
     * These are the keys for the intent extras. They are public and not final.
     */
    public static String PRODUCT_OBJECT_ID = "PRODUCT_OBJECT_ID";
    public static String RESERVATION_OBJECT_ID = "RESERVATION_OBJECT_ID";
    private TextView productNameTextView;
    private TextView productUnitPriceTextView;
    private EditText productQuantityEditText;
    private TextView totalTextView;
    private EditText noteEditText;
    private Button reserveButton;
    private FMProduct mProduct;
    /**
     * Held as a double, so fractional amounts such as 1.5 are accepted.
     */
    private double quantity; //reserved quantity
    private double totalPrice; //total price
    private FMReservation mReservation;
    boolean isVendor; //if current user is vendor
    boolean isUser; //if current user is user
    boolean isCreating; // if we are creating new Reservation

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_detail);
        getActionBar().setDisplayHomeAsUpEnabled(true); //show close button
        // These defaults feed updateUI for a new reservation. A quantity of 1 makes the first
        // total equal one unit price.
        quantity = 1;
        totalPrice = 1;
        isVendor = false;
        isUser = false;
        isCreating = false;
        productNameTextView = (TextView) findViewById(R.id.product_text);
        productUnitPriceTextView = (TextView) findViewById(R.id.price_text);
        productQuantityEditText = (EditText) findViewById(R.id.quantity_text);
        // The total is recomputed only when the quantity field loses focus. onReserve calls
        // updateTotal again to pick up text still being edited.
        productQuantityEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    updateTotal();//update total quantity
                }
            }
        });
        totalTextView = (TextView) findViewById(R.id.total_text);
        noteEditText = (EditText) findViewById(R.id.note_text);
        reserveButton = (Button) findViewById(R.id.reserveButton);
        reserveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onReserve();//do reservation here
            }
        });

        //get product if we are to reserve
        Intent i = getIntent();
        // getExtras() must return non-null, so every launching intent has to carry at least one
        // extra.
        String objectId = i.getExtras().getString(PRODUCT_OBJECT_ID);
        if (objectId != null) {
            isVendor = false;
            ParseQuery<FMProduct> query = FMProduct.getQuery();
            // If the lookup fails, mReservation stays null and both onReserve and the status
            // actions return early.
            query.whereEqualTo("objectId", objectId);
            query.getFirstInBackground(new GetCallback<FMProduct>() {
                public void done(FMProduct product, ParseException e) {
                    if (e == null) {
                        isCreating = true;
                        // isCreating is set before the menu is invalidated, because invalidating
                        // the menu makes onPrepareOptionsMenu run again with the new flags.
                        invalidateOptionsMenu();//show the reserve action
                        mProduct = product;
                        updateUI();//update UI
                        mReservation = new FMReservation();
                        mReservation.setProduct(mProduct);
                        mReservation.setCustomer(FMUser.currentUser());
                        mReservation.setVendor(mProduct.getAuthor());
                        // Everyone can read the reservation, but only the customer and the
                        // product's author can write it. That lets either side change the status
                        // later.
                        ParseACL acl = new ParseACL();
                        acl.setPublicReadAccess(true);
                        acl.setWriteAccess(FMUser.currentUser(), true);
                        acl.setWriteAccess(mProduct.getAuthor(), true);
                        mReservation.setACL(acl);

                    }
                }
            });

        } else {
            // A missing boolean reads as false, so the screen is then treated as the customer's.
            isVendor = i.getExtras().getBoolean(VendorMainMenuFragment.VENDOR_IDENTIFIER); //get vendor state
            if (!isVendor) {
                isUser = true;
            }
            //update the field
            objectId = i.getExtras().getString(RESERVATION_OBJECT_ID);
            ParseQuery<FMReservation> query = FMReservation.getQuery();
            query.whereEqualTo("objectId", objectId);
            query.getFirstInBackground(new GetCallback<FMReservation>() {
                public void done(FMReservation reservation, ParseException e) {
                    if (e == null) {
                        mReservation = reservation;
                        updateReservation();//update reservation
                    }
                }
            });


        }
    }

    /**
     * For example, a quantity of 2 and a unit price of 3.5 set the total to 7.0, shown as "$7.0".
     */
    private void updateUI() {
        //updating the field
        productNameTextView.setText(mProduct.getTitle());
        productUnitPriceTextView.setText(mProduct.getFriendlyPrice());
        productQuantityEditText.setText(String.valueOf(quantity));
        totalPrice = quantity * mProduct.getUnitPrice();
        totalTextView.setText("$" + String.valueOf(totalPrice));
    }

    /**
     * Shows the stored quantity and total rather than recomputing them. It then disables the
     * inputs and hides the reserve button, so an existing reservation can change only through the
     * menu actions.
     */
    private void updateReservation() {
        mProduct = mReservation.getProduct();
        quantity = mReservation.getQuantity();
        productNameTextView.setText(mProduct.getTitle());
        productUnitPriceTextView.setText(mProduct.getFriendlyPrice());
        productQuantityEditText.setText(String.valueOf(quantity));
        productQuantityEditText.setEnabled(false);//can not change for existing reservation
        noteEditText.setEnabled(false); //note can not change either
        noteEditText.setText(mReservation.getNote());//show existing note
        totalPrice = mReservation.getTotalPrice();//the total stored with the reservation
        totalTextView.setText("$" + String.valueOf(totalPrice)); //text
        reserveButton.setVisibility(View.INVISIBLE); //invisible this

    }

    /**
     * Text that does not parse, such as an empty field or "abc", leaves both quantity and total as
     * they were. For example, "2.5" with a unit price of 4 gives a total of 10.0.
     */
    private void updateTotal() {
        try {
            quantity = Double.parseDouble(productQuantityEditText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return; //keep the previous quantity
        }
        totalPrice = quantity * mProduct.getUnitPrice();
        totalTextView.setText("$" + String.valueOf(totalPrice));
    }

    /**
     * Every item looked up here must exist in menu_reservation_detail. This method runs when the
     * menu is first shown and again after each invalidateOptionsMenu.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem receivedIem = menu.findItem(R.id.action_received);
        receivedIem.setVisible(isVendor);//only visible if user is vendor

        MenuItem canceledIem = menu.findItem(R.id.action_cancelled);
        canceledIem.setVisible(isVendor);//only visible if user is vendor

        MenuItem preparedIem = menu.findItem(R.id.action_prepared);
        preparedIem.setVisible(isVendor);//only visible if user is vendor

        MenuItem fullfilledIem = menu.findItem(R.id.action_fulfilled);
        fullfilledIem.setVisible(isVendor);//only visible if user is vendor

        MenuItem cancelItem = menu.findItem(R.id.action_cancel);
        cancelItem.setVisible(isUser); //only visible if user is user

        MenuItem reserveItem = menu.findItem(R.id.action_reserve);
        reserveItem.setVisible(isCreating); //only for creating new is valid

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reservation_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both cancel actions write the same status, 2, so a cancellation by the vendor and one by
        // the customer are stored identically. onReserve writes 0.
        int id = item.getItemId();

        if (id == R.id.action_received) {
            updateExitedReservation(1); //mark as received
        } else if (id == R.id.action_prepared) {
            updateExitedReservation(3); //mark as prepared
        } else if (id == R.id.action_fulfilled) {
            updateExitedReservation(4); //mark as fulfilled
        } else if (id == R.id.action_cancelled) {
            updateExitedReservation(2); //mark as cancelled
        } else if (id == R.id.action_cancel) {
            updateExitedReservation(2); //mark as cancelled
        } else if (id == android.R.id.home) {
            finishActivity(); //pop out
        } else if (id == R.id.action_reserve) {
            onReserve(); //reserve this one
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * updateTotal runs before the fields are copied, so the quantity and total saved are the ones
     * currently typed.
     */
    private void onReserve() {
        if (mReservation == null) { //product not loaded yet
            return;
        }
        updateTotal(); //pick up a quantity still being edited
        mReservation.setStatus(0); //new reservation
        mReservation.setQuantity(quantity);
        mReservation.setTotalPrice(totalPrice);
        mReservation.setNote(noteEditText.getText().toString().trim());

        //save it now
        mReservation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    sendEmail();//send email to notify now
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.something_wrong_text), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * The screen closes whether the save succeeds or fails; only the message differs.
     */
    private void updateExitedReservation(int status) {
        if (mReservation == null) { //reservation not loaded yet
            return;
        }
        mReservation.setStatus(status);
        mReservation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.updated_text), Toast.LENGTH_SHORT).show();
                    finishActivity();//exit this one
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.something_wrong_text), Toast.LENGTH_SHORT).show();
                    finishActivity();//pop out this
                }
            }
        });
    }


    /**
     * Runs only after a successful save, reading the product, vendor and customer from the
     * reservation. Numbers are sent as Java strings, so a quantity of 2 goes out as "2.0". Only a
     * result equal to "Success", ignoring case, closes the screen. Any other result or an error
     * leaves it open with no message.
     */
    private void sendEmail() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Put data in the map
        params.put("productName", mReservation.getProduct().getTitle());
        params.put("vendorName", mReservation.getVendor().getCompany());
        params.put("productUnit", mReservation.getProduct().getPriceUnit());
        params.put("productUnitPrice", String.valueOf(mReservation.getProduct().getUnitPrice()));
        params.put("totalPrice", String.valueOf(totalPrice));
        params.put("quantity", String.valueOf(quantity));
        params.put("userEmail", mReservation.getCustomer().getEmail());
        params.put("userName", mReservation.getCustomer().getEmail());
        params.put("vendorEmail", mReservation.getVendor().getEmail());
        params.put("note", mReservation.getNote());

        //calling cloud code
        ParseCloud.callFunctionInBackground("reservation", params, new FunctionCallback<String>() {
            public void done(String result, ParseException e) {
                if (e == null) {
                    if (result.equalsIgnoreCase("Success")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.thanks_text), Toast.LENGTH_LONG).show();
                        finishActivity();//leave this one
                    }
                }
            }
        });
    }

    private void finishActivity() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
