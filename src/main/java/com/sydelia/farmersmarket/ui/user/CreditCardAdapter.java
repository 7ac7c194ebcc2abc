/*
 * Lets ArrayAdapter inflate or recycle the row, then replaces its text with two lines built from
 * the FMCreditCard. The row resource must have a TextView as its root, or the cast fails.
 */
package com.sydelia.farmersmarket.ui.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydelia.farmersmarket.model.FMCreditCard;

import java.util.List;

/**
 * Saved cards in a row layout whose root is a TextView (simple_list_item_1,
 * select_dialog_singlechoice): type and last four digits, then the expiry date.
 */
public class CreditCardAdapter extends ArrayAdapter<FMCreditCard> {
    public CreditCardAdapter(Context context, int resource, List<FMCreditCard> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView first fills the text from the item's toString; that text is overwritten
        // just below.
        TextView view = (TextView) super.getView(position, convertView, parent);
        FMCreditCard card = getItem(position);
        view.setText(card.readableCreditCard() + "\n" + card.readableExpirationDate());
        return view;
    }
}
