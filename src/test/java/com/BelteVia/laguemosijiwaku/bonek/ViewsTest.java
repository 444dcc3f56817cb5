/*
 * Builds the custom views from attribute sets made by Robolectric, with no layout file, and checks
 * what each does with its attributes. SlidingPanel must read its duration and hide when its fade
 * ends, TintableImageView's colour filter must follow the view's state, and AspectRatioImageView
 * must size itself from the drawable. In the aspect-ratio cases a fixed-size FrameLayout with id
 * android.R.id.content is the ancestor that parentId names, and widthRatio or heightRatio takes a
 * share of that ancestor's size as a cap.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * A set-up plain Activity gives a themed context and a real window for the views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void slidingPanelReadsItsDurationAndHidesAfterTheFade() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.duration, "750").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        // The duration field is private and read by reflection: 750 from the attribute, and 300
        // when the attribute is absent.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(750, duration.getInt(panel));
        assertEquals(300, duration.getInt(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));

        // Calling the listener directly stands in for the end of the fade, after which the panel
        // must be GONE.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintsByItsColourStateList() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // A filter is set as soon as the view is built from the tint attribute, and disabling the
        // view changes its state and so the filter.
        assertNotEquals(null, view.getColorFilter());
        android.graphics.ColorFilter before = view.getColorFilter();
        view.setEnabled(false);
        view.refreshDrawableState();
        assertNotEquals(before, view.getColorFilter());
    }

    @Test
    public void aspectRatioImageViewMeasuresByItsRatiosAndFlags() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // With adjust width, the 200x100 drawable under an exact width of 300 gives a height of
        // 300 * 100 / 200 = 150, well under the 1000 limit.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // Both flags fit the drawable inside both bounds, capped by half of the named ancestor's height.
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(1000, 400));
        // heightRatio 0.5 of the 400 px ancestor caps at 200, so the square drawable is 200x200
        // inside the exact 600x600 spec.
        AspectRatioImageView capped = halfOfAncestor("width|height", R.attr.heightRatio, "@android:id/content", 100, 100);
        parent.addView(capped);
        capped.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(200, capped.getMeasuredHeight());
    }

    /** An image view that adjusts a width x height drawable, at half of the named ancestor. */
    private AspectRatioImageView halfOfAncestor(String adjust, int ratioAttr, String ancestor, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust).addAttribute(ratioAttr, "0.5")
                .addAttribute(R.attr.parentId, ancestor).build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewCapsTheSideItKeepsAndLooksNoFurtherThanTheWindow() {
        // Width only: half of a 200 px ancestor caps the width too, so a 2:1 drawable is 100x50.
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
        AspectRatioImageView wide = halfOfAncestor("width", R.attr.widthRatio, "@android:id/content", 200, 100);
        parent.addView(wide);
        // The exact 300 px width spec is overridden by the 100 px cap taken from the ancestor.
        wide.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(100, wide.getMeasuredWidth());
        assertEquals(50, wide.getMeasuredHeight());

        // Height only: half of the 400 px ancestor caps the height, so a 1:2 drawable is 100x200.
        AspectRatioImageView tall = halfOfAncestor("height", R.attr.heightRatio, "@android:id/content", 100, 200);
        parent.addView(tall);
        tall.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        assertEquals(100, tall.getMeasuredWidth());
        assertEquals(200, tall.getMeasuredHeight());

        // An ancestor id that no ancestor carries leaves the spec size as it is.
        AspectRatioImageView unmatched = halfOfAncestor("width", R.attr.widthRatio, "@android:id/button1", 200, 100);
        // Set as content, the view sits inside the window's own hierarchy, where no ancestor has
        // the id button1.
        activity.setContentView(unmatched);
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // Only the 2:1 proportion is asserted, since the width comes from the window's own
        // measuring and not from a cap.
        assertEquals(unmatched.getMeasuredWidth() / 2, unmatched.getMeasuredHeight());
    }
}
