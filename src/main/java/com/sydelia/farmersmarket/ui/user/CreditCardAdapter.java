package com.sydelia.farmersmarket.ui.user;

import android.content.Context;
import android.widget.ArrayAdapter;
import com.sydelia.farmersmarket.model.FMCreditCard;
import java.util.List;

public class CreditCardAdapter extends ArrayAdapter<FMCreditCard> {
    public CreditCardAdapter(Context context, int resource, List<FMCreditCard> objects) {
        super(context, resource, objects);
    }
}
