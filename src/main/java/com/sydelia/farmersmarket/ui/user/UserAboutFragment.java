/*
 * Builds the about/help list by pairing each title of about_help_array with the icon at the same
 * index, and turns a tap into an outgoing intent. Row 0 opens a mail draft, row 1 opens a
 * plain-text share that carries the store link from the config helper, and any other row opens the
 * terms page for viewing. The list is set in onActivityCreated, after onCreateView has inflated
 * the layout. Clicks read only the row position, so the order of the string array must match the
 * switch.
 */
package com.sydelia.farmersmarket.ui.user;

import android.app.ListFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sydelia.farmersmarket.FarmersMarketApplication;
import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.model.IconItem;

import java.util.ArrayList;

/**
 * About / help: the rows of about_help_array, in order contact us by mail, share the app and the
 * terms of service.
 */
public class UserAboutFragment extends ListFragment {
    // Nothing in the app names the support address or the terms page: placeholders.
    private static final String CONTACT_EMAIL = "support@example.com";
    private static final String TERMS_URL = "https://www.example.com/terms";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.general_list_fragment, parent, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String[] titles = getResources().getStringArray(R.array.about_help_array);
        // The loop indexes this array by title position, so about_help_array may hold at most
        // three titles; a fourth would throw ArrayIndexOutOfBoundsException.
        int[] icons = {R.drawable.ic_mail_grey600_36dp, R.drawable.ic_share_grey600_36dp,
                R.drawable.ic_turned_in_not_grey600_36dp};
        ArrayList<IconItem> items = new ArrayList<IconItem>();
        for (int i = 0; i < titles.length; i++) {
            items.add(new IconItem(icons[i], titles[i]));
        }
        setListAdapter(new ItemAdapter(getActivity(), R.layout.general_list_item, items));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent i;
        switch (position) {
            case 0:
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto
                // links, with the address already filled in.
                i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", CONTACT_EMAIL, null));
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_text));
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_content_text));
                break;
            case 1:
                // The config helper is asked to fetch its config before its store link is read
                // into the share text.
                FarmersMarketApplication.getConfigHelper().fetchConfigIfNeeded();
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text) + " "
                        + FarmersMarketApplication.getConfigHelper().getPlayStoreLink());
                break;
            // default covers position 2 and any later row, so every row after the share opens the
            // terms page.
            default:
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(TERMS_URL));
                break;
        }
        startActivity(i);
    }
}
