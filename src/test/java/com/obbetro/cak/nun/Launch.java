/*
 * Builds the named activity class through setup, lets AppHost settle pending work, then measures
 * and lays out the decor view at a fixed 720 by 1280. The list rows exist as children only after
 * that layout, and the same size is used for the bitmap the window is drawn into, so printed rows
 * and the picture match.
 */
package com.obbetro.cak.nun;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one launcher screen in Robolectric, its host: mvn -q test -Dtest=Launch -Dscreen=Audio284570.
 * Prints the screen's title and the rows of its list, and saves a picture of the window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch
{
    @Test
    public void launch() throws Exception
    {
        // Defaults to Audio284570 when -Dscreen is not given; the name is resolved inside the app
        // package, so a wrong name fails with ClassNotFoundException.
        String screen = System.getProperty("screen", "Audio284570");
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(
            Class.forName("com.obbetro.cak.nun." + screen).asSubclass(Activity.class)).setup().get();
        host.settle();
        System.out.println("Title: " + activity.getTitle());
        // The lookup gives null on screens without this id, and the row loop then prints nothing.
        RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
        View window = activity.getWindow().getDecorView();
        // EXACTLY forces the 720 by 1280 size of the bitmap below, so layout, rows and picture all
        // agree.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        // Only rows the RecyclerView has laid out are children, so rows beyond the window are not
        // printed.
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            System.out.println("Row " + i + ": " + rowText(list.getChildAt(i)));
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Depth-first over the view tree: a TextView gives its text, a group joins its children's
     * non-empty texts with " | ", and other views give no text; e.g. a row holding title and
     * subtitle TextViews prints "Title | Sub".
     */
    private static String rowText(View view)
    {
        if (view instanceof TextView)
            return ((TextView)view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                String child = rowText(((ViewGroup)view).getChildAt(i));
                if (!child.isEmpty())
                    text.append(text.length() > 0 ? " | " : "").append(child);
            }
        return text.toString();
    }
}
