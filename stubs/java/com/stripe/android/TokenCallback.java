/*
 * The stub calls exactly one method per createToken.
 */
package com.stripe.android;

import com.stripe.android.model.Token;

/** Stand-in for Stripe's TokenCallback, which goes with the Stripe stand-in beside it. */
public abstract class TokenCallback {
    public abstract void onError(Exception error);

    public abstract void onSuccess(Token token);
}
