/*
 * Shows the items of an order as rows with a title, unit price, quantity, and minus and plus
 * buttons. Button taps move the quantity between zero, which removes the item, and the product's
 * remaining amount. Each change writes a new item into the list passed at construction, which
 * getItems returns, and then calls the quantity listener. The order status given at construction
 * decides whether the buttons are enabled at all.
 */
package com.sydelia.farmersmarket.ui.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMOrder;
import com.sydelia.farmersmarket.model.FMOrderItem;
import com.sydelia.farmersmarket.model.FMProduct;

import java.util.ArrayList;

public class OrderItemAdapter extends ArrayAdapter<FMOrderItem> {

    private final Context context;
    private final ArrayList<FMOrderItem> objects;
    private final int resourceId;

    /**
     * getView and both button handlers call this listener directly, so it must be set before any
     * row is bound.
     */
    private OnQuantityChangedListener mListener;
    private final int mOrderStatus;

    public void setOnQuantityChangedListener(OnQuantityChangedListener listener){
        mListener = listener;
    }

    public OrderItemAdapter(Context context, int resource, ArrayList<FMOrderItem> objects, int orderStatus) {
        super(context, resource, objects);
        this.objects = objects;
        this.context = context;
        this.resourceId = resource;
        mOrderStatus = orderStatus;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, parent, false);
            holder = new ViewHolder();
            //Initialize your widgets you could find through convertView
            holder.titleTV = (TextView) convertView.findViewById(R.id.item_title_textView);
            holder.unitPriceTV = (TextView) convertView.findViewById(R.id.item_unitprice_textView);
            holder.minusButton = (Button) convertView.findViewById(R.id.minus_button);
            holder.plusButton = (Button) convertView.findViewById(R.id.plus_button);
            holder.quantityTV = (TextView) convertView.findViewById(R.id.item_quantity_textView);
            convertView.setTag(holder);
        } else {
            //just get holder we already initialized
            holder = (ViewHolder) convertView.getTag();
        }

        //if it's our first order, enable the buttons, otherwise disable
        holder.minusButton.setEnabled(mOrderStatus == FMOrder.ORDER_NOT_MADE);
        holder.plusButton.setEnabled(mOrderStatus == FMOrder.ORDER_NOT_MADE);
        final FMOrderItem orderItem = getItem(position);

        final FMProduct product = orderItem.getProduct();
        if (orderItem != null) {

            //reset the quantity textview here, since the row may be recycled
            holder.quantityTV.setText(String.valueOf(orderItem.getQuantity()));
            holder.titleTV.setText(product.getTitle());
            holder.unitPriceTV.setText(product.getFriendlyPrice());

            //compare doubles with a tolerance
            if (Math.abs(orderItem.getQuantity() - product.getLeft()) < 0.01) {
                // When the bound quantity already equals the product's remaining amount, for
                // example 5 of 5.0, plus is disabled and the listener is told during binding.
                holder.plusButton.setEnabled(false);
                mListener.onQuantityChanged();
            }

            // The handlers read the quantity back from the text view rather than from the list, so
            // taps made since the last bind count; parseDouble turns that text back into a number.
            final ViewHolder temp = holder;
            holder.minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From "3.0" a tap gives 2.0, and from "1.0" it gives 0.0, which removes the
                    // item at the position captured when the row was bound.
                    double newQuantity = Double.parseDouble(temp.quantityTV.getText().toString()) - 1;

                    if (newQuantity == 0) {
                        objects.remove(position);
                        mListener.onQuantityChanged();
                    } else {

                        temp.quantityTV.setText(String.valueOf(newQuantity));
                        // A new item holding only the product and the new quantity replaces the
                        // old one, so no other field of the old item carries over.
                        FMOrderItem orderItem = new FMOrderItem();
                        orderItem.setProduct(product);
                        orderItem.setQuantity(newQuantity);
                        objects.set(position, orderItem);

                        mListener.onQuantityChanged();
                    }
                    // Any decrease leaves room below the cap, so plus is turned back on.
                    if (!temp.plusButton.isEnabled()) {
                        temp.plusButton.setEnabled(true);
                    }
                }
            });

            holder.plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    double newQuantity = Double.parseDouble(temp.quantityTV.getText().toString()) + 1;
                    // The cap is checked after adding one: with 4.0 left, going from 3.0 to 4.0
                    // disables plus, so no further tap raises the quantity.
                    if (Math.abs(newQuantity - product.getLeft()) < 0.1) {
                        temp.plusButton.setEnabled(false);
                    }
                    temp.quantityTV.setText(String.valueOf(newQuantity));
                    // Any increase leaves room above zero, so minus is turned back on.
                    if (!temp.minusButton.isEnabled())
                        temp.minusButton.setEnabled(true);
                    FMOrderItem orderItem = new FMOrderItem();
                    orderItem.setProduct(product);
                    orderItem.setQuantity(newQuantity);
                    objects.set(position, orderItem);
                    mListener.onQuantityChanged();
                }
            });
        }

        return convertView;
    }

    /**
     * Returns the same list the buttons edit, so it holds the current quantities and removals.
     */
    public ArrayList<FMOrderItem> getItems() {
        return objects;
    }

    //our ViewHolder
    //Caches the row's views
    private static class ViewHolder {
        TextView titleTV;
        TextView unitPriceTV;
        Button minusButton;
        TextView quantityTV;
        Button plusButton;
    }

    /**
     * Called after every quantity change or removal, and while binding a row that has reached the
     * product's remaining amount.
     */
    public interface OnQuantityChangedListener{
        void onQuantityChanged();
    }
}
