package com.sydelia.farmersmarket.ui.user;

import android.app.Activity;
import com.stripe.android.model.Token;
import com.sydelia.farmersmarket.util.PaymentForm;
import com.sydelia.farmersmarket.util.TokenList;

public class FMPaymentActivity extends Activity implements PaymentForm, TokenList {
    public String getCardNumber() { return null; }
    public Integer getExpMonth() { return null; }
    public Integer getExpYear() { return null; }
    public String getCvc() { return null; }
    public void addToList(Token token) { }
}
