/*
 * Opened with the market name, the vendor items text and the market id in its intent extras.
 * onCreate puts the first two into the editable message. The send menu action posts the trimmed
 * text with the market id to the sendPushToMarket cloud function. On success it shows a toast and
 * leaves through onBackPressed; on failure the screen stays open with the text.
 */
package com.sydelia.farmersmarket.ui.manager;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.sydelia.farmersmarket.R;
import com.sydelia.farmersmarket.ui.user.UserMainActivity;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

/**
 * The manager's message to a market's followers, prefilled with the market name and the vendors'
 * new arrivals, sent to the market's push channel.
 */
public class BFFManagerPromoteComposeActivity extends Activity {

    private EditText contentTF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager_promote_configuration);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(getString(R.string.title_activity_compose));

        contentTF = (EditText) findViewById(R.id.content_text);
        // The market name goes on the first line and the vendor items text after it; the manager
        // can edit both before sending.
        contentTF.setText(getIntent().getStringExtra(BFFManagerVendorItemsFragment.MARKET_NAME_IDENTIFIER) + "\n"
                + getIntent().getStringExtra(BFFManagerVendorItemsFragment.VENDOR_ITEM_IDENTIFIER));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.manager_compose_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is routed through onBackPressed so both exits use the same transition.
                onBackPressed();
                return true;
            case R.id.action_send_push_notification:
                sendIt();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void sendIt() {
        String message = contentTF.getText().toString().trim();
        // A message of only whitespace counts as empty, and nothing is sent.
        if (message.length() == 0) {
            Toast.makeText(this, getString(R.string.info_missing_label), Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The market id is read from the same extra key that the other screens use to pass an
        // object id.
        params.put("marketId", getIntent().getStringExtra(UserMainActivity.IDENTIFIER));
        params.put("message", message);

        ParseCloud.callFunctionInBackground("sendPushToMarket", params, new FunctionCallback<String>() {
            @Override
            public void done(String s, ParseException e) {
                if (e == null) {
                    Toast.makeText(getApplicationContext(), "Notification has been sent successfully", Toast.LENGTH_SHORT).show();
                    // Leaving through onBackPressed applies the left-slide transition, as a Back
                    // press would.
                    onBackPressed();
                } else {
                    // Only a generic message is shown, not the server's error; the text stays in
                    // place so the manager can try again.
                    Toast.makeText(getApplicationContext(), getString(R.string.something_wrong_text), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
