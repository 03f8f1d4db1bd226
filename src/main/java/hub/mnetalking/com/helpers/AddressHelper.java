/*
 * Static helpers that turn stored address data into display values. Category strings are paths
 * split on the › character, and getCategoryList applies that split to column 0 of each cursor row
 * to gather unique entries at one depth. getFullAddress joins street and city, and getImages turns
 * the semicolon-separated photo field into URL-encoded names.
 */
package hub.mnetalking.com.helpers;

import android.database.Cursor;
import android.text.TextUtils;

import hub.mnetalking.com.models.Address;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class AddressHelper {

    public static String getCategory(String categoryString, int index){
        String cat = null;
        if(categoryString != null){
            // For "A›B›C", index 1 gives "B". An index past the last part, or a null string, gives
            // null. Parts are not trimmed.
            String[] categories = categoryString.split("\u203a");
            if(categories.length > index){
                cat = categories[index];
            }
        }
        return cat;
    }

    public static List<String> getCategoryList(Cursor cat_cur, int index) {
        List<String> categories = new ArrayList<String>();
        // Reading starts at the cursor's current position. Categories are kept in first-seen
        // order. The cursor is closed at the end, so the caller must not use it afterwards.
        while (!cat_cur.isAfterLast()) {
            String category = AddressHelper.getCategory(cat_cur.getString(0), index);
            if(category != null && !categories.contains(category)) {
                categories.add(category);
            }
            cat_cur.moveToNext();
        }
        cat_cur.close();
        return categories;
    }

    public static String getFullAddress(Address address) {
        String fullAddr = "";
        if (!TextUtils.isEmpty(address.address)) {
            fullAddr += address.address;
        }
        if (!TextUtils.isEmpty(address.city)) {
            if (fullAddr.length() > 0) {
                fullAddr += ", ";
            }
            fullAddr += address.city;
        }
        return fullAddr;
    }

    public static String[] getImages(Address address){
        String[] images = null;
        boolean hasPhoto = false;
        if(address.photo != null){
            // The trim is written back onto the Address itself, not only onto the local copy.
            address.photo = address.photo.trim();
        }
        if(!TextUtils.isEmpty(address.photo)){
            images = address.photo.split(";");
            for(int i = 0; i < images.length; i++){
                if(!TextUtils.isEmpty(images[i])){
                    try {
                        images[i] = images[i].trim();

                        images[i] = URLEncoder.encode(images[i], "UTF-8");
                        // URLEncoder writes a space as +, so "a b.jpg" becomes "a+b.jpg" and then
                        // "a%20b.jpg".
                        images[i] = images[i].replace("+", "%20");

                        hasPhoto = true;
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        }
        // Null is also returned when every entry was empty, so callers get either null or at least
        // one encoded name.
        if(!hasPhoto){
            images = null;
        }
        return images;
    }
}
