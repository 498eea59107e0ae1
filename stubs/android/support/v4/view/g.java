// Stand-in for the support library's menu item helper, which the screens call under its shrunk
// name android.support.v4.view.g. No registry serves the library under that name, so this hands
// on to the menu item itself: the refresh item's action view is its progress indicator.
package android.support.v4.view;

import android.view.MenuItem;

public class g
{
    /** Hides the progress action view: the item shows as its plain button again. */
    public static boolean a(MenuItem item)
    {
        return item.collapseActionView();
    }

    /** Shows the item's progress action view in place of its button. */
    public static boolean b(MenuItem item)
    {
        return item.expandActionView();
    }
}
