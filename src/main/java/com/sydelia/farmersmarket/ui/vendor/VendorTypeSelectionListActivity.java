/*
 * Lets a user pick one or more business types from a checkable list, pre-checking types already
 * stored on the current user and keeping a running list of picks as rows are tapped. The menu
 * depends on whether the user is already a vendor. Existing vendors get save and cancel, and save
 * stores the picks on the user and hands them back as the activity result. Other users get next,
 * which stores the picks and opens the business description screen. Save and next both refuse an
 * empty selection with a toast.
 */
package com.sydelia.farmersmarket.ui.vendor;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.FMUser;

import java.util.ArrayList;

public class VendorTypeSelectionListActivity extends ListActivity {

    private FMUser mVendor;
    ArrayAdapter<String> adapter = null;
    ArrayList<String> types;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        mVendor = FMUser.currentUser();

        // Up navigation is shown only to users who are not yet vendors; existing vendors leave
        // through save or cancel instead.
        if (!mVendor.getIsVendor()){
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(true);
        }

        getActionBar().setTitle(getResources().getString(R.string.business_type_text));

        final String[] selections = getResources().getStringArray(R.array.business_type_array);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, selections);

        // Multiple choice mode makes the list keep each row's check state, which the click
        // listener below reads back.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setAdapter(adapter);
        //used to return to vendorinfoactivity once user finishes selecting
        types = new ArrayList<String>();
        FMUser vendor =  FMUser.currentUser();
        // Without stored types the running list starts empty and no row is checked.
        if (vendor.getTypes() != null){
            types = vendor.getTypes();
            // Every adapter entry is compared with every stored type, ignoring case, so a stored
            // "organic" checks an entry shown as "Organic".
            for (int i = 0; i < adapter.getCount(); i++){
                String t = adapter.getItem(i);
                for (String st : types){
                    if (t.equalsIgnoreCase(st)){
                        getListView().setItemChecked(i, true);
                    }
                }
                getListView().refreshDrawableState();
            }
        }

        getListView().setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        CheckedTextView checkedTV = (CheckedTextView) view.findViewById(android.R.id.text1);

                        String singleType = adapter.getItem(position);
                        // The row's check state at the time of the click decides whether its type
                        // joins or leaves the running list.
                        if (checkedTV.isChecked()) {
                            types.add(singleType);
                        } else {
                            types.remove(singleType);
                        }
                    }
                }
        );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        MenuItem itemEdit = menu.findItem(R.id.action_next);
        // Next is shown only to non-vendors, and save and cancel only to vendors, so each kind of
        // user sees just one way forward.
        itemEdit.setVisible(!mVendor.getIsVendor());

        MenuItem itemSave = menu.findItem(R.id.action_save);
        itemSave.setVisible(mVendor.getIsVendor());

        MenuItem itemCancel = menu.findItem(R.id.action_cancel);
        itemCancel.setVisible(mVendor.getIsVendor());
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vendor_market_menu_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            // Home finishes without setting any result.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_next:
                onNext();
                break;
            case R.id.action_save:
                onSave();
                break;

            case R.id.action_cancel:
                onCancel();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onSave(){
        // An empty list blocks saving and shows a prompt, so the caller never receives zero types.
        if (types.size() == 0){
            Toast.makeText(this, getResources().getString(R.string.select_one_text), Toast.LENGTH_LONG).show();
            return;
        }
        mVendor.setTypes(types);

        Intent i = new Intent();
        Bundle b = new Bundle();
        // The picks go back under the VendorInfoActivity.TYPES key together with RESULT_OK.
        b.putStringArrayList(VendorInfoActivity.TYPES, types);
        i.putExtras(b);

        setResult(Activity.RESULT_OK, i);
        finish();
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
    }
    private void onNext(){
        if (types.size() == 0){
            Toast.makeText(this, getResources().getString(R.string.select_one_text), Toast.LENGTH_LONG).show();
            return;
        }
        // This screen is not finished here, so pressing back on the next screen returns to this
        // list.
        FMUser vendor = FMUser.currentUser();
        vendor.setTypes(types);

        Intent i = new Intent(this, VendorBusinessDescriptionActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
    }

    private void onCancel(){
        Intent i = new Intent();
        // Cancel returns no types, so the caller keeps what it had.
        setResult(Activity.RESULT_CANCELED, i);
        finish();
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
    }
}
