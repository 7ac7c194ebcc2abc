/*
 * Approval is one static flag, so setting it affects every instance and every later request.
 */
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.util.Date;
import java.util.UUID;

/**
 * Stand-in for Stripe's card tokenising client (a billing service, not rebuilt). A card that
 * fails the real Card's own checks is refused as invalid; any other card is declined, unpaid,
 * unless a test's own call has approved cards. An approved card gets a token with a new id.
 * Callbacks arrive on the main thread, as Stripe's own do.
 */
public class Stripe {
    private static boolean approved;

    /**
     * The key is ignored here, unlike Stripe's client, which checks it.
     */
    public Stripe(String publishableKey) {
    }

    /** Only tests call this. */
    public static void setApprovedForTest(boolean approve) {
        approved = approve;
    }

    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!card.validateCard()) {
                    callback.onError(new Exception("Your card's details are invalid."));
                } else if (!approved) {
                    callback.onError(new Exception("Your card was declined."));
                } else {
                    callback.onSuccess(new Token("tok_" + UUID.randomUUID().toString().replace("-", ""),
                            false, new Date(), false, card));
                }
            }
        });
    }
}
