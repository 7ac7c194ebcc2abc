/*
 * Wraps a Parse "USDAMarket" row that describes a farmers market: its name, street address, season
 * schedule, photo, location and a set of per-product "Y" flags. Column keys mix capitalised names
 * such as "MarketName", "State", "Website" and "Season1Time" with lowercase ones such as "street",
 * "city" and "zip", so each key must be spelled exactly as written. String getters return "" for
 * unset columns, and the address and product helpers build display text from them. The static
 * queries all start from getQuery, which uses cache-then-network and sorts by most recent update,
 * and then add a name match, a 15-mile radius or a featured flag.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("USDAMarket")
public class USDAMarket extends ParseObject {
    /*
        getter for geoPoint of USDA DATA
     */
    public ParseGeoPoint getGeoPoint() {
        // Null when the row has no location. The geo queries below filter on this same "geoPoint"
        // column.
        return getParseGeoPoint("geoPoint");
    }


    public String getName() {
        return (getString("MarketName") == null ? "" : getString("MarketName"));
    }

    public void setName(String name) {
        put("MarketName", name);
    }

    public String getStreet() {
        return (getString("street") == null ? "" : getString("street"));
    }

    public void setStreet(String street) {
        put("street", street);
    }

    public String getCity() {
        return (getString("city") == null ? "" : getString("city"));
    }

    public String getState() {
        return (getString("State") == null ? "" : getString("State"));
    }

    public String getZip() {
        return (getString("zip") == null ? "" : getString("zip"));
    }

    /*
     Market website, and schedule info
     */
    public void setWebsite(String website) {put("Website", website);}
    public String getWebsite(){
        return (getString("Website") == null ? "" : getString("Website"));
    }
    public String getSeason1Date() {
        return (getString("Season1Date") == null ? "" : getString("Season1Date"));
    }
    public String getSeason1Time() {
        return (getString("Season1Time") == null ? "" : getString("Season1Time"));
    }
    public void setSeason1Time(String season1Time) { put("Season1Time", season1Time); }


    public String getLocation(){
        // Reads the free-text "Location" column, which is separate from the "geoPoint"
        // coordinates.
        return (getString("Location") == null ? "" : getString("Location"));
    }
    public ParseFile getPhotoFile() {
        return getParseFile("photo");
    }

    public void setPhotoFile(ParseFile file) {
        put("photo", file);
    }

    public static ParseQuery<USDAMarket> getQuery() {
        ParseQuery<USDAMarket> query = ParseQuery.getQuery(USDAMarket.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.orderByDescending("updatedAt");
        return query;
    }

    /*
        queries with geo point of USDA data
     */
    public static ParseQuery<USDAMarket> queryByGeoPoint(ParseGeoPoint location) {
        ParseQuery<USDAMarket> query = getQuery();
        // The radius is fixed at 15 miles, whereas FMUser.queryForGeoPoint takes its distance in
        // kilometers.
        query.whereWithinMiles("geoPoint", location, 15);
        return query;
    }

    public static ParseQuery<USDAMarket> queryByName(String nameKeyword) {
        ParseQuery<USDAMarket> query = getQuery();
        // Substring match against the "MarketName" column.
        query.whereContains("MarketName", nameKeyword);
        return query;
    }

    public static ParseQuery<USDAMarket> queryForFeatured() {
        ParseQuery<USDAMarket> query = getQuery();
        query.whereEqualTo("isFeatured", true);
        // Returns at most five featured markets.
        query.setLimit(5);
        return query;
    }

    public static ParseQuery<USDAMarket> queryForFeaturedGeoPoint(ParseGeoPoint location) {
        ParseQuery<USDAMarket> query = queryForFeatured();
        // Adds the same 15-mile radius on top of the featured filter and its five-result limit.
        query.whereWithinMiles("geoPoint", location, 15);
        return query;
    }

    public String marketSubtitle() {
        // Because the getters return "" for unset columns, an all-unset row yields only the
        // separators. For example, "1 Main St", "Town", "ST" and "12345" give "1 Main St, Town, ST
        // 12345".
        String street = (getStreet() != null ? getStreet() : "");
        String city = (getCity() != null ? getCity() : "");
        String state = (getState() != null ? getState() : "");
        String zip = (getZip() != null ? getZip() : "");
        return street + ", " + city + ", " + state + " " + zip;
    }
    /*
     getter methods, adjusted for USDA DATA
     */
    public String getFriendlyStreet() {
        return (getStreet() != null ? getStreet() : "");
    }

    public String getCityState() {
        String city = (getCity() != null ? getCity() : "");
        String state = (getState() != null ? getState() : "");
        String zip = (getZip() != null ? getZip() : "");
        // Same as marketSubtitle without the street, for example "Town, ST 12345".
        return city + ", " + state + " " + zip;
    }
    public String getAddress() {
        return marketSubtitle();
    }
    public String getSchedule() {
        // The schedule is only the Season1Time text; Season1Date is not included.
        return getSeason1Time();
    }





    /*
     getter methods for the different vendor types offered at the specific market
     */
    public String hasBakedGoods() {
        String bakedGoods = "";
        // "Y" in either case counts, and any other value or an unset column gives "". Each label
        // carries a trailing ", " so that marketTypes can join the labels by plain concatenation.
        if(getString("Bakedgoods") != null && getString("Bakedgoods").equalsIgnoreCase("Y"))
        {
            bakedGoods = "Baked Goods, ";
        }
        return bakedGoods;
    }
    public String hasCheese() {
        String cheese = "";
        if(getString("Cheese") != null && getString("Cheese").equalsIgnoreCase("Y"))
        {
            cheese = "Cheese, ";
        }
        return cheese;
    }
    public String hasCrafts() {
        String crafts= "";
        if(getString("Crafts") != null && getString("Crafts").equalsIgnoreCase("Y"))
        {
            crafts = "Crafts, ";
        }
        return crafts;
    }
    public String hasEggs() {
        String eggs= "";
        if(getString("Eggs") != null && getString("Eggs").equalsIgnoreCase("Y"))
        {
            eggs = "Eggs, ";
        }
        return eggs;
    }
    public String hasFlowers() {
        String flowers= "";
        if(getString("Flowers") != null && getString("Flowers").equalsIgnoreCase("Y"))
        {
            flowers = "Flowers, ";
        }
        return flowers;
    }
    public String hasHerbs() {
        String herbs= "";
        if(getString("Herbs") != null && getString("Herbs").equalsIgnoreCase("Y"))
        {
            herbs = "Herbs, ";
        }
        return herbs;
    }
    public String hasHoney() {
        String honey= "";
        if(getString("Honey") != null && getString("Honey").equalsIgnoreCase("Y"))
        {
            honey = "Honey, ";
        }
        return honey;
    }
    public String hasJams() {
        String jams= "";
        if(getString("Jams") != null && getString("Jams").equalsIgnoreCase("Y"))
        {
            jams = "Jams, ";
        }
        return jams;
    }
    public String hasMaple() {
        String maple= "";
        if(getString("Maple") != null && getString("Maple").equalsIgnoreCase("Y"))
        {
            maple = "Maple, ";
        }
        return maple;
    }
    public String hasMeat() {
        String meat= "";
        if(getString("Meat") != null && getString("Meat").equalsIgnoreCase("Y"))
        {
            meat = "Meat, ";
        }
        return meat;
    }
    public String hasNursery() {
        String nursery= "";
        if(getString("Nursery") != null && getString("Nursery").equalsIgnoreCase("Y"))
        {
            nursery = "Nursery, ";
        }
        return nursery;
    }
    public String hasNuts() {
        String nuts= "";
        if(getString("Nuts") != null && getString("Nuts").equalsIgnoreCase("Y"))
        {
            nuts = "Nuts, ";
        }
        return nuts;
    }
    public String hasPlants() {
        String plants= "";
        if(getString("Plants") != null && getString("Plants").equalsIgnoreCase("Y"))
        {
            plants= "Plants, ";
        }
        return plants;
    }
    public String hasPoultry() {
        String poultry= "";
        if(getString("Poultry") != null && getString("Poultry").equalsIgnoreCase("Y"))
        {
            poultry = "Poultry, ";
        }
        return poultry;
    }
    public String hasSeafood() {
        String seafood= "";
        if(getString("Seafood") != null && getString("Seafood").equalsIgnoreCase("Y"))
        {
            seafood = "Seafood, ";
        }
        return seafood;
    }
    public String hasSoap() {
        String soap= "";
        if(getString("Soap") != null && getString("Soap").equalsIgnoreCase("Y"))
        {
            soap = "Soap, ";
        }
        return soap;
    }
    public String hasTrees() {
        String trees= "";
        if(getString("Trees") != null && getString("Trees").equalsIgnoreCase("Y"))
        {
            trees = "Trees, ";
        }
        return trees;
    }
    public String hasVegetables() {
        String vegetables= "";
        if(getString("Vegetables") != null && getString("Vegetables").equalsIgnoreCase("Y"))
        {
            vegetables = "Vegetables, ";
        }
        return vegetables;
    }

    /*
    method to access all vendor types available at the market
     */
    public String marketTypes(){
        String types = "";
        // Uses a fixed order that starts with vegetables and ends with baked goods, not the order
        // in which the has methods are declared. For example, Vegetables "Y" and Eggs "y" give
        // "Vegetables, Eggs, " with the trailing separator kept, and no flags give "".
        types += hasVegetables() + hasTrees() + hasPlants() + hasSoap() + hasSeafood() + hasPoultry() + hasNuts()
                + hasNursery() + hasMeat() + hasMaple() + hasJams() + hasHoney() + hasHerbs() + hasFlowers() +
                hasEggs() + hasCrafts() + hasCheese() + hasBakedGoods();
        return types;
    }

    // ids that start with a digit get a letter prefix
    public String pushId() {
        String pId =getObjectId();
        // Needs a saved object, because a null objectId throws here. For example, an id "4xYz"
        // becomes "BFF4xYz", while "aB12" is returned unchanged.
        if(Character.isDigit(pId.charAt(0))) {
            pId = "BFF" + pId;
        }
        return pId;
    }



}
