/*
 * Boots the Parse backend once per process and then serves a few app-wide settings. onCreate
 * registers every model subclass first, enables crash reporting and automatic anonymous users, and
 * initializes the client against the server URL read from manifest meta-data. It then initializes
 * Facebook login, saves the device installation, and sets the default ACL. Last, it opens a
 * private SharedPreferences file and a shared FMConfigHelper. The static accessors read and write
 * those two fields, which stay null until onCreate has run, so they must not be called before the
 * Application is created.
 */
package com.sydelia.farmersmarket;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.sydelia.farmersmarket.model.BFFFeatured;
import com.sydelia.farmersmarket.model.BFFPromotion;
import com.sydelia.farmersmarket.model.BFFRedeemedPromotion;
import com.sydelia.farmersmarket.model.BFFVendor;
import com.sydelia.farmersmarket.model.FMAccess;
import com.sydelia.farmersmarket.model.FMAsset;
import com.sydelia.farmersmarket.model.FMCreditCard;
import com.sydelia.farmersmarket.model.FMFavoriteMarket;
import com.sydelia.farmersmarket.model.FMFavoriteProduct;
import com.sydelia.farmersmarket.model.FMManagerMarket;
import com.sydelia.farmersmarket.model.FMOrder;
import com.sydelia.farmersmarket.model.FMOrderItem;
import com.sydelia.farmersmarket.model.FMProduct;
import com.sydelia.farmersmarket.model.FMPromotion;
import com.sydelia.farmersmarket.model.FMReportedMarket;
import com.sydelia.farmersmarket.model.FMReportedProduct;
import com.sydelia.farmersmarket.model.FMReportedVendor;
import com.sydelia.farmersmarket.model.FMRequestRefund;
import com.sydelia.farmersmarket.model.FMReservation;
import com.sydelia.farmersmarket.model.FMTokenStorage;
import com.sydelia.farmersmarket.model.FMUser;
import com.sydelia.farmersmarket.model.FMVendorReview;
import com.sydelia.farmersmarket.model.FavoriteVendor;
import com.sydelia.farmersmarket.model.USDAMarket;
import com.sydelia.farmersmarket.util.FMConfigHelper;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseCrashReporting;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

public class FarmersMarketApplication extends Application {
	public static final String APPTAG = "Buy From Farm";
    public static final boolean APPDEBUG = false;

    public static final int MAX_SEARCH_RESULT = 100;

    /**
     * Fallback coordinates in degrees; they are not final, so any code can reassign them for the
     * whole process.
     */
    public static double DEFAULT_LATITUDE = 30.25;
    public static double DEFAULT_LONGITUDE = -97.75;


    private static final String KEY_SEARCH_DISTANCE = "searchDistance";
    public static final String KEY_HAS_PROMOTION = "HAS_PROMOTION";
    public static final String DO_NOT_SHOW_POPUP = "DO_NOT_SHOW_POP_UP";

    /**
     * Assigned only in onCreate, so every static getter and setter below depends on onCreate
     * having run first.
     */
    private static SharedPreferences preferences;
    private static FMConfigHelper configHelper;

	@Override
	public void onCreate() {
		super.onCreate();

		// Parse requires subclasses to be registered before Parse.initialize, so that queries and
		// pointers come back as these typed classes rather than plain ParseObject.
		ParseObject.registerSubclass(FMAccess.class);
		ParseObject.registerSubclass(FMProduct.class);		
        ParseObject.registerSubclass(FMUser.class);
        ParseObject.registerSubclass(FMFavoriteProduct.class);
        ParseObject.registerSubclass(FMFavoriteMarket.class);
        ParseObject.registerSubclass(FavoriteVendor.class);
        ParseObject.registerSubclass(FMPromotion.class);
        ParseObject.registerSubclass(FMVendorReview.class);
        ParseObject.registerSubclass(USDAMarket.class);
        ParseObject.registerSubclass(FMReportedVendor.class);
        ParseObject.registerSubclass(FMReportedMarket.class);
        ParseObject.registerSubclass(FMReportedProduct.class);

        ParseObject.registerSubclass(BFFVendor.class);
        ParseObject.registerSubclass(BFFFeatured.class);

        ParseObject.registerSubclass(FMManagerMarket.class);
        ParseObject.registerSubclass(FMReservation.class);
        ParseObject.registerSubclass(FMAsset.class);

        ParseObject.registerSubclass(FMOrder.class);
        ParseObject.registerSubclass(FMOrderItem.class);
        ParseObject.registerSubclass(FMTokenStorage.class);
        ParseObject.registerSubclass(FMCreditCard.class);
        ParseObject.registerSubclass(FMRequestRefund.class);

        ParseObject.registerSubclass(BFFPromotion.class);
        ParseObject.registerSubclass(BFFRedeemedPromotion.class);

        // Enable Crash Reporting
        ParseCrashReporting.enable(this.getApplicationContext());

        // Every screen works on a current user: a visitor browses as an automatic anonymous user.
        ParseUser.enableAutomaticUser();
		// Application id and client key are given in code, while the server address comes from
		// manifest meta-data through getServerUrl.
		Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("YOUR_PARSE_APPLICATION_ID")
                .clientKey("YOUR_PARSE_CLIENT_KEY")
                .server(getServerUrl())
                .build());


        // Runs only after Parse.initialize, because Facebook login builds on the initialized Parse
        // client; the Facebook app id comes from the app_id string resource.
        ParseFacebookUtils.initialize(getString(R.string.app_id));

        // Saved asynchronously and the result is ignored, so startup never waits on the network
        // for the installation record.
        ParseInstallation.getCurrentInstallation().saveInBackground();

		ParseACL defaultACL = new ParseACL();
        defaultACL.setPublicReadAccess(true);
		// The true argument also gives the current user read and write access on each object
		// created afterwards, on top of the public read set just above.
		ParseACL.setDefaultACL(defaultACL, true);

        // MODE_PRIVATE keeps the file readable only by this app; every key below lives in this one
        // file.
        preferences = getSharedPreferences("farm.buyfrom.android", MODE_PRIVATE);

        configHelper = new FMConfigHelper();
        // The helper is created once here and afterwards handed out by getConfigHelper, so callers
        // share one instance.
        configHelper.fetchConfigIfNeeded();
	}


    /** The parse-server named by the manifest's com.parse.SERVER_URL meta-data. */
    private String getServerUrl() {
        // A lookup failure is rethrown unchecked, so onCreate stops instead of initializing Parse
        // without a server.
        try {
            return getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.parse.SERVER_URL");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static float getSearchDistance() {
        // Reads 1.0 until setSearchDistance has stored a value.
        return preferences.getFloat(KEY_SEARCH_DISTANCE, 1.0f);
    }

    public static void setSearchDistance(float distance) {
        // commit writes synchronously on the calling thread; its boolean result is ignored.
        preferences.edit().putFloat(KEY_SEARCH_DISTANCE, distance).commit();
    }

    public static void setHasPromotion(boolean status) {
        preferences.edit().putBoolean(KEY_HAS_PROMOTION, status).commit();
    }


    public static Boolean getHasPromotion() {
        // An unset key reads as true, so promotions count as present until setHasPromotion(false)
        // is stored.
        return preferences.getBoolean(KEY_HAS_PROMOTION, true);
    }

    public static void setShowPopup(Boolean status) {
        // Stored under the DO_NOT_SHOW_POPUP key; getShowPopup reads the same key.
        preferences.edit().putBoolean(DO_NOT_SHOW_POPUP, status).commit();
    }

    public static FMConfigHelper getConfigHelper() {
        return configHelper;
    }


    public static Boolean getShowPopup() {
        // An unset key reads as true.
        return preferences.getBoolean(DO_NOT_SHOW_POPUP, true);
    }


}
