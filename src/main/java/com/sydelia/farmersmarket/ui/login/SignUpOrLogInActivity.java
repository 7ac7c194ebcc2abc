/*
 * Two buttons share the same form fields. Each validates the form with isValid and then starts an
 * asynchronous Parse call, whose callback goes through returnToMain. Log-in uses the trimmed
 * username. Sign-up creates a new FMUser whose username and email are both that text. Only sign-up
 * checks the repeated password.
 */
package com.sydelia.farmersmarket.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.ui.user.UserContactInfoActivity;
import com.sydelia.farmersmarket.ui.user.UserMainActivity;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * Signs up or logs in with an email (also the username) and a password. Signing up upgrades the
 * visitor's anonymous user; either way the app returns to a new UserMainActivity for that user.
 */
public class SignUpOrLogInActivity extends Activity {

	private EditText mUsernameEdit;
	private EditText mPasswordEdit;
	private EditText mPasswordAgainEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_up_or_log_in);

		mUsernameEdit = (EditText) findViewById(R.id.username);
		mPasswordEdit = (EditText) findViewById(R.id.password);
		mPasswordAgainEdit = (EditText) findViewById(R.id.passwordAgain);

		findViewById(R.id.logInButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isValid(false)) {
					// The password is passed untrimmed while the username is trimmed, so spaces in
					// a password count.
					ParseUser.logInInBackground(username(), mPasswordEdit.getText().toString(), new LogInCallback() {
						@Override
						public void done(ParseUser user, ParseException e) {
							returnToMain(e);
						}
					});
				}
			}
		});

		findViewById(R.id.signUpButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isValid(true)) {
					// Username and email come from the same trimmed text, so isValid's email check
					// covers both.
					FMUser user = new FMUser();
					user.setUsername(username());
					user.setEmail(username());
					user.setPassword(mPasswordEdit.getText().toString());
					user.signUpInBackground(new SignUpCallback() {
						@Override
						public void done(ParseException e) {
							returnToMain(e);
						}
					});
				}
			}
		});
	}

	/**
	 * Trimmed, so that surrounding spaces neither pass the blank check nor become part of the
	 * account name.
	 */
	private String username() {
		return mUsernameEdit.getText().toString().trim();
	}

	// Shows the first failed check's message; the password is asked twice only on sign-up.
	private boolean isValid(boolean signUp) {
		// Zero means no error. Android resource ids are never zero, so this one variable can carry
		// the first failure.
		int error = 0;
		if (username().length() == 0) {
			error = R.string.error_blank_username;
		} else if (mPasswordEdit.getText().length() == 0) {
			error = R.string.error_blank_password;
		} else if (!UserContactInfoActivity.isValidEmail(username())) {
			error = R.string.error_invalid_email;
		} else if (signUp && !mPasswordEdit.getText().toString().equals(mPasswordAgainEdit.getText().toString())) {
			error = R.string.error_mismatched_passwords;
		}
		if (error != 0) {
			Toast.makeText(this, getString(error), Toast.LENGTH_LONG).show();
		}
		return error == 0;
	}

	// A failure shows the server's message. On success the UserMainActivity below is recreated
	// (clear top), so its footer and drawer are built for the signed-in user.
	private void returnToMain(ParseException e) {
		if (e != null) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			return;
		}
		Intent i = new Intent(this, UserMainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		// finish removes this screen, so Back from the main screen does not return to the form.
		finish();
	}
}
