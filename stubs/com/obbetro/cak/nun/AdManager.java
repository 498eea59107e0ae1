// Stand-in for the ad service, which is not rebuilt here: it serves no ads, so the screens' ad slot
// stays empty and collapsed, and resuming has nothing to reload.
package com.obbetro.cak.nun;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager
{
    public static void attach(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    public static void resume()
    {
    }
}
