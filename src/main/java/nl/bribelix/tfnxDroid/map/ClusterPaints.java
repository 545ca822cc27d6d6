/*
 * Holds the paints, matrices and bitmaps shared by all ClusterRenderers of one overlay, created
 * once so no drawing call allocates them. scaleMatrix is overwritten by every renderer's draw
 * call, so its contents are only meaningful within one call.
 */
package nl.bribelix.tfnxDroid.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

import java.util.List;

import nl.bribelix.tfnxDroid.R;

public class ClusterPaints
{
    final Matrix identityMatrix = new Matrix();
    final Matrix scaleMatrix = new Matrix();
    final List<MapIcon> styles;
    final Paint textPaint;
    final Paint redPaint;
    final Paint bluePaint;
    final Bitmap correctedIcon;
    int textOffset;

    /**
     * @param styles
     *            cluster styles
     * @param density
     *            screen density
     */
    ClusterPaints(final List<MapIcon> styles, final float density, final Context context)
    {
        super();
        this.styles = styles;
        textPaint = new Paint();
        textPaint.setStyle(Style.FILL_AND_STROKE);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        // The text size scales with density; for example, 14 at density 2 gives 28 px.
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        redPaint = new Paint();
        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Style.FILL);

        bluePaint = new Paint();
        bluePaint.setAntiAlias(true);
        bluePaint.setColor(Color.BLUE);
        bluePaint.setStyle(Style.FILL);

        // ascent is negative, so textOffset is too. ClusterRenderer subtracts it, which moves the
        // count's baseline down by half the ascent to center the digits on the icon. An ascent of
        // -26 gives -13.
        textOffset = (int) (textPaint.getFontMetrics().ascent / 2);
        correctedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.corrected);
    }
}
