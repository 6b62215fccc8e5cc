/*
 * Supplies inline images for Html.fromHtml. Each img source gets an empty placeholder drawable at
 * once, and Picasso loads the bitmap into that same object as its Target. When the bitmap arrives,
 * the placeholder takes the image's size and the text view's text is set again, so the view
 * re-measures and draws the picture.
 */
package net.zalderia.tint.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import androidx.appcompat.widget.AppCompatTextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import net.zalderia.tint.CacheActivity;

class HtmlImageGetter implements Html.ImageGetter {
    private Context context;
    private AppCompatTextView textView;

    HtmlImageGetter(CacheActivity activity, AppCompatTextView textView) {
        this.context = activity;
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Starts with no bitmap and empty bounds, so it draws nothing and takes no space until
        // loaded.
        PicassoDrawable drawable = new PicassoDrawable(null, null);
        Picasso.get().load(source).into(drawable);
        return drawable;
    }

    private class PicassoDrawable extends BitmapDrawable implements Target {
        protected Drawable loadedDrawable;

        PicassoDrawable(Resources resources, Bitmap bitmap) {
            super(resources, bitmap);
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            setLoadedDrawable(new BitmapDrawable(context.getResources(), bitmap));
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        /**
         * On failure the placeholder stays empty.
         */
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        public void setLoadedDrawable(Drawable drawable) {
            loadedDrawable = drawable;
            int w = loadedDrawable.getIntrinsicWidth();
            int h = loadedDrawable.getIntrinsicHeight();
            loadedDrawable.setBounds(0, 0, w, h);
            setBounds(0, 0, w, h);
            // Re-setting the text forces the view to lay out again with the loaded image
            textView.setText(textView.getText());
        }

        @Override
        public void draw(Canvas canvas) {
            // Draws only the loaded image, never this wrapper's own empty bitmap.
            if (loadedDrawable != null) {
                loadedDrawable.draw(canvas);
            }
        }
    }
}
