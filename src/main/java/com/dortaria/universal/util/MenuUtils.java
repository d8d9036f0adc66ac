package com.dortaria.universal.util;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

public class MenuUtils {
    /** Puts the menu's items on the activity's action bar, where there is room. */
    public static void setupMenu(Menu menu, Activity activity) {
        // Each item is shown on the bar only where room allows, otherwise in the overflow.
        for (int i = 0; i < menu.size(); i++)
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }
}
