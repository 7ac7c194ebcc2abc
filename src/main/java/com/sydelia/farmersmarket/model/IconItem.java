/*
 * Holds an icon resource id and its title as public fields.
 */
package com.sydelia.farmersmarket.model;

public class IconItem {

    public IconItem() {}
    public IconItem(int iconRes, String iconTitle){
        icon = iconRes;
        title = iconTitle;
    }
    public int icon;
    public String title;
}
