/*
 * Supplies drawables for images in HTML text, returning each one at once as an empty placeholder
 * and filling it in later. getDrawable sorts the source into a local file, a remote URL or an
 * asset path, sets up a PlaceholderDrawable and starts a DownloadTask. The task decodes on a
 * background thread and, back on the UI thread, puts the result inside the placeholder, sizes it
 * and makes the view lay out and redraw. Remote images are read through ImageCache under the group
 * "GCZ", so a later call finds the saved file and takes the local path.
 */
package nl.bribelix.tfnxDroid.fragments.images;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;

import java.io.File;
import java.io.InputStream;

import nl.bribelix.tfnxDroid.ContentCache;
import nl.bribelix.tfnxDroid.GDAKApp;

public class HtmlImageGetter implements Html.ImageGetter {

    /**
     * Static, so each new getter overwrites the cap for all existing ones and their running tasks;
     * 0 turns the cap off in both getDrawable and DownloadTask.
     */
    private static int maxWidth;
    private final View view;

    /**
     * @param view
     *            A view that will be invalidated when images have been downloaded.
     * @param maxWidth
     *            The largest width an image is shown at.
     */
    public HtmlImageGetter(View view, int maxWidth) {
        this.view = view;
        this.maxWidth = maxWidth;
    }

    @Override
    public Drawable getDrawable(String source) {
        // use the cached copy of a remote image when there is one
        if (source.startsWith("http://") || source.startsWith("https://")) {
            // The same "GCZ" group is passed to CachingInputStream below, so this looks at the
            // file a previous download wrote.
            File f = ImageCache.cachedFile(source, "GCZ");
            if (f.exists()) {
                source = "file://" + f.getAbsolutePath();
            }
        }

        PlaceholderDrawable d = null;
        try {
            if (source.startsWith("file://")) {
                // lokaal

                d = new PlaceholderDrawable(view.getResources());

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(ContentCache.resolveLocalPath(source.replace("file://", "")),
                        options);

                // Example: a 1000x600 image with maxWidth 300 gives iWidth 300 and sampleSize 3.
                // That makes 333x200, and since 333 > 300 both sides are scaled down to about
                // 300x180.
                int iWidth = Math.min(HtmlImageGetter.maxWidth, options.outWidth);
                // Happens when maxWidth is 0, since min(0, width) is 0; the full width is used
                // then.
                if (iWidth == 0) {
                    iWidth = options.outWidth;
                }

                int sampleSize = 1;
                // Still 0 only if the bounds decode gave a width of 0, which would otherwise
                // divide by zero.
                if (iWidth != 0) {
                    // sampleSize is used for the real decode, so the bitmap comes out near the width
                    // it is shown at.
                    sampleSize = options.outWidth / iWidth;
                    // Integer division rounds down, so a 500-wide image with maxWidth 300 gets
                    // sampleSize 1, stays 500 wide and is then scaled by 0.6 to 300.
                    iWidth = options.outWidth / sampleSize;
                    int iHeight = options.outHeight / sampleSize;
                    if (HtmlImageGetter.maxWidth != 0 && iWidth > HtmlImageGetter.maxWidth) {
                        double scale = (1.0d * HtmlImageGetter.maxWidth) / iWidth;
                        iWidth *= scale;
                        iHeight *= scale;
                    }

                    // Setting bounds now lets the text reserve the image's space before it loads;
                    // remote and asset placeholders keep empty bounds until their task finishes.
                    d.setBounds(0, 0, iWidth, iHeight);

                }

                // The task decodes with the same sampleSize but works out the final size again
                // from the bitmap it gets.
                new DownloadTask(view, d, sampleSize).execute(source);

            } else if (source.startsWith("http://") || source.startsWith("https://")) {
                d = new PlaceholderDrawable(view.getResources());
                // The size of a remote image is unknown until it is read, so it is decoded at full
                // scale.
                new DownloadTask(view, d, 1).execute(source);
            } else {
                // vanuit assets
                ContentCache.dpToPx(15);

                d = new PlaceholderDrawable(view.getResources());
                new DownloadTask(view, d, 1).execute(source);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            d = null;
        }

        return d;
    }

    /**
     * Decodes in doInBackground off the UI thread; onPostExecute then applies the result on the UI
     * thread, and intrinsicWidth and intrinsicHeight carry the size from one to the other.
     */
    private class DownloadTask extends AsyncTask<String, Void, Drawable> {

        private final View view;
        private final PlaceholderDrawable drawable;
        private int intrinsicWidth, intrinsicHeight;
        private final int sampleSize;

        public DownloadTask(View view, PlaceholderDrawable drawable, int sampleSize) {

            this.view = view;
            this.drawable = drawable;

            this.sampleSize = sampleSize;
        }

        @Override
        protected Drawable doInBackground(String... params) {

            String source = params[0];

            Drawable bitmap = null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Values above 1 make the decoder return a smaller bitmap; 1 keeps full size.
            options.inSampleSize = sampleSize;

            try {
                if (source.startsWith("file://")) {
                    Bitmap bm = BitmapFactory.decodeFile(ContentCache.resolveLocalPath(source.replace("file://", "")), options);

                    if (bm != null) {
                        bitmap = new BitmapDrawable(GDAKApp.getInstance().getResources(), //
                                bm);

                        // The size is taken from the decoded bitmap rather than from getDrawable's
                        // estimate, and the cap below is applied to it again.
                        intrinsicWidth = bm.getWidth();
                        intrinsicHeight = bm.getHeight();

                        // Caps the width at maxWidth, unless it is 0, and keeps the aspect ratio.
                        if (HtmlImageGetter.maxWidth != 0 && intrinsicWidth > HtmlImageGetter.maxWidth) {
                            double scale = (1.0d * HtmlImageGetter.maxWidth) / intrinsicWidth;
                            intrinsicWidth *= scale;
                            intrinsicHeight *= scale;
                        }

                        bitmap.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                    }
                } else if (source.startsWith("http://") || source.startsWith("https://")) {
                    try {
                        ImageCache.CachingInputStream cis = new ImageCache.CachingInputStream("GCZ", source);

                        try {
                            bitmap = Drawable.createFromStream(cis, "src");
                        } finally {
                            // close copies whatever the decoder left unread, so the cache file is
                            // complete, and frees the url for other readers.
                            cis.close();
                        }

                        // If createFromStream gave null, these calls throw and the catch below
                        // returns null, so applyDrawable leaves the placeholder empty.
                        intrinsicWidth = bitmap.getIntrinsicWidth();
                        intrinsicHeight = bitmap.getIntrinsicHeight();

                        bitmap.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                    } catch (Exception ex) {
                        return null;
                    }
                } else {
                    InputStream is = GDAKApp.getInstance().getAssets().open(source);
                    bitmap = Drawable.createFromStream(is, null);
                    is.close();
                    // Asset images are drawn as a 15 dp square whatever their own size.
                    intrinsicWidth = ContentCache.dpToPx(15);
                    intrinsicHeight = intrinsicWidth;
                    bitmap.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                bitmap = null;
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            applyDrawable(result);
        }

        /**
         * Does nothing for a null result, so a failed load leaves the placeholder drawing nothing
         * with its old bounds.
         */
        protected void applyDrawable(Drawable bitmap) {
            if (bitmap != null) {
                drawable.drawable = bitmap;
                // The placeholder takes the decoded size. The parent is laid out again because the
                // text height changes. A view that has left the screen has no parent.
                drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);

                if (view.getParent() != null)
                    view.getParent().requestLayout();

                view.invalidate();
            }
        }
    }

    /**
     * Stands in the text for an image not loaded yet; the text keeps this same object, so setting
     * drawable and its bounds later shows the image without building the text again.
     */
    private class PlaceholderDrawable extends BitmapDrawable {
        Drawable drawable = null;

        PlaceholderDrawable(Resources res) {
            super(res);
        }

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }
}
