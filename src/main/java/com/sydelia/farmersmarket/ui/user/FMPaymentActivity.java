/*
 * The save button builds a Stripe Card from the form and validates it locally. A valid card is
 * sent to Stripe for a token while the progress dialog shows. On success addToList saves an
 * FMCreditCard owned by the current user with the token's card details and id. Only after that
 * save succeeds does it return the token id with RESULT_OK. Any failure dismisses the dialog and
 * shows a toast, leaving the form open.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMCreditCard;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.util.PaymentForm;
import com.sydelia.farmersmarket.util.TokenList;

/**
 * Card form for FMOrderDetailActivity: checks the card, asks Stripe for a token, keeps the card as
 * an FMCreditCard and returns the token's id as FMOrderDetailActivity.STRIPE_CUSTOMER_ID.
 */
public class FMPaymentActivity extends Activity implements PaymentForm, TokenList {

	private static final String PUBLISHABLE_KEY = "YOUR_STRIPE_PUBLISHABLE_KEY";

	private EditText mNumberEdit;
	private EditText mCvcEdit;
	private Spinner mMonthSpinner;
	private Spinner mYearSpinner;
	/**
	 * Shown from the start of tokenizing until Stripe reports an error or the card save completes.
	 */
	private ProgressDialog dlg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_activity);

		mNumberEdit = (EditText) findViewById(R.id.number);
		mCvcEdit = (EditText) findViewById(R.id.cvc);
		mMonthSpinner = (Spinner) findViewById(R.id.expMonth);
		mYearSpinner = (Spinner) findViewById(R.id.expYear);
		dlg = new ProgressDialog(this);
		dlg.setMessage(getString(R.string.progressMessage));

		Button saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveCreditCard();
			}
		});
	}

	private void saveCreditCard() {
		Card card = new Card(getCardNumber(), getExpMonth(), getExpYear(), getCvc());
		// An invalid card never reaches Stripe, and no dialog is shown for it.
		if (!card.validateCard()) {
			Toast.makeText(this, getString(R.string.validationErrors), Toast.LENGTH_SHORT).show();
			return;
		}
		dlg.show();
		new Stripe(PUBLISHABLE_KEY).createToken(card, new TokenCallback() {

			public void onSuccess(Token token) {
				// The dialog stays up through the card save; addToList's callback dismisses it.
				addToList(token);
			}

			public void onError(Exception error) {
				dlg.dismiss();
				Toast.makeText(getApplicationContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	public String getCardNumber() {
		return mNumberEdit.getText().toString().trim();
	}

	public Integer getExpMonth() {
		// Spinner entries are parsed as integers; an entry that is not a number throws
		// NumberFormatException.
		return Integer.valueOf(mMonthSpinner.getSelectedItem().toString());
	}

	public Integer getExpYear() {
		return Integer.valueOf(mYearSpinner.getSelectedItem().toString());
	}

	public String getCvc() {
		return mCvcEdit.getText().toString().trim();
	}

	public void addToList(final Token token) {
		FMCreditCard creditCard = new FMCreditCard();
		creditCard.setOwner(FMUser.currentUser());
		creditCard.setExpirationMonth(token.getCard().getExpMonth());
		creditCard.setExpirationYear(token.getCard().getExpYear());
		creditCard.setLastFourDigit(token.getCard().getLast4());
		creditCard.setCreditCardType(token.getCard().getType());
		// The token's id is stored as the Stripe customer id, and the same value is returned to
		// the caller.
		creditCard.setStripeCustomerId(token.getId());
		creditCard.setDefaultACL();
		creditCard.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				dlg.dismiss();
				if (e == null) {
					Intent data = new Intent();
					data.putExtra(FMOrderDetailActivity.STRIPE_CUSTOMER_ID, token.getId());
					// The caller reads the id from the result under
					// FMOrderDetailActivity.STRIPE_CUSTOMER_ID.
					setResult(RESULT_OK, data);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
