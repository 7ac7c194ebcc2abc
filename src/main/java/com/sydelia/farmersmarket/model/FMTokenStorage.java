/*
 * Keeps a Weibo access token for a user: the Weibo user id, the token string, its expiry as a
 * long, and a pointer to the app user. queryForUserId finds the stored tokens for a Weibo user id.
 */
package com.sydelia.farmersmarket.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName("TokenStorage")
public class FMTokenStorage extends ParseObject {
    public String getWeiboTokenUId() { return this.getString("uId"); }
    public void setWeiboTokenUId(String tokenId) { this.put("uId", tokenId); }
    public String getWeiboToken() {return this.getString("weiboToken");}
    public void setWeiboToken(String token) { this.put("weiboToken", token); }
    /**
     * The expiry is a raw long whose unit is set by whoever calls setWeiboExpiredAt.
     */
    public long getWeiboExpiredAt() { return this.getLong("tokenExpiredAt"); }
    public void setWeiboExpiredAt(long expiredAt) { this.put("tokenExpiredAt", expiredAt); }
    public FMUser getUser() { return (FMUser)get("user"); }
    public void setUser(FMUser user) { put("user", user);}
    public static ParseQuery<FMTokenStorage> getQuery() {
        ParseQuery<FMTokenStorage> query = ParseQuery.getQuery(FMTokenStorage.class);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        return query;
    }
    public static ParseQuery<FMTokenStorage> queryForUserId(String uid) {
        ParseQuery<FMTokenStorage> query = FMTokenStorage.getQuery();
        query.whereEqualTo("uId", uid);
        // Sorted newest first, so when a Weibo id has several saved tokens the first result is the
        // latest one.
        query.orderByDescending("createdAt");
        return query;
    }
}
