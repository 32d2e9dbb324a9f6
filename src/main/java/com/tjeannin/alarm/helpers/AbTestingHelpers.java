/*
 * Assigns the user to one category picked at random from the given array and stores it in private
 * shared preferences, keyed by the concatenated category names, so later calls with the same array
 * return the same category. clear wipes every stored assignment at once and returns whether the
 * commit succeeded.
 */
package com.tjeannin.alarm.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class AbTestingHelpers {

    private static final String PREFERENCES_NAME = "ab_testing_preferences";

    public static String getUserCategory(Context context, String[] categories){
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Arrays such as {"ab","c"} and {"a","bc"} both produce the key "abc" and so share one
        // stored answer.
        String key = concatenateStringArray(categories);
        String category = sharedPreferences.getString(key, null);
        if (category == null){
            category = categories[new Random().nextInt(categories.length)];
            sharedPreferences.edit().putString(key, category).apply();
        }
        return category;
    }

    private static String concatenateStringArray(String[] items){
        StringBuilder concatenated = new StringBuilder();
        for (String item : items) {
            concatenated.append(item);
        }
        return concatenated.toString();
    }

    public static boolean clear(Context context){
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

}
