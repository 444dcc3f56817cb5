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
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void slidingPanelReadsItsDurationAndHidesAfterTheFade() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.duration, "750").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(750, duration.getInt(panel));
        assertEquals(300, duration.getInt(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));

        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void tintableImageViewTintsByItsColourStateList() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark").build();
        TintableImageView view = new TintableImageView(activity, attrs);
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
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // Both flags fit the drawable inside both bounds, capped by half of the named ancestor's height.
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(1000, 400));
        AttributeSet both = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.parentId, "@android:id/content").build();
        AspectRatioImageView capped = new AspectRatioImageView(activity, both);
        capped.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        parent.addView(capped);
        capped.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(200, capped.getMeasuredHeight());
    }
}
