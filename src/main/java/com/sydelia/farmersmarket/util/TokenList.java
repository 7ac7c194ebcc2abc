package com.sydelia.farmersmarket.util;

import com.stripe.android.model.Token;

/**
 * Receives each Stripe token as it is added.
 */
public interface TokenList {

    public void addToList(Token token);

}
