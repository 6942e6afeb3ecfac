/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 drawable. view builds one from an
 * attribute set, match names the dimension that follows the drawable's ratio, and exactly and
 * atMost build the measure specs. The second test places the view under an ancestor chosen by
 * parentId and checks that widthRatio of that ancestor's width bounds the content.
 */
package com.lordezo.nabulsi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A real activity supplies the context and, in the second test, the window whose root ends the
     * ancestor walk.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view for a 200x100 drawable with the given attributes. */
    private AspectRatioImageView view(Robolectric.AttributeSetBuilder builder) {
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static Robolectric.AttributeSetBuilder match(String dimension) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adjustDimension, dimension);
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void matchedDimensionsFollowTheDrawablesRatio() {
        // A fixed width of 300 gives a height of 300 * 100 / 200 = 150.
        AspectRatioImageView width = view(match("width"));
        width.measure(exactly(300), atMost(1000));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = view(match("height"));
        // A fixed height of 150 gives a width of 150 * 200 / 100 = 300.
        height.measure(atMost(1000), exactly(150));
        assertEquals(300, height.getMeasuredWidth());
        assertEquals(150, height.getMeasuredHeight());

        // Both: the drawable is scaled to fit inside the box.
        AspectRatioImageView both = view(match("width|height"));
        // Width is the tighter side: 300 / 200 = 1.5 is below 300 / 100 = 3, so scaling by 1.5
        // gives 300x150.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void ancestorWithParentIdBoundsTheSize() {
        AspectRatioImageView view = view(match("width")
                .addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5"));
        // The 20 px of horizontal padding is taken off the bound before the height is derived.
        view.setPadding(10, 0, 10, 0);
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured here, so the 400 in the expected value is the width from
        // its layout params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        parent.addView(view);

        // The exact 300 exceeds the 180 bound, so the bound sets the content width.
        view.measure(exactly(300), atMost(1000));
        // 400 * 0.5 - 20 padding = 180 wide content, so 90 high.
        assertEquals(90, view.getMeasuredHeight());

        // No ancestor in the window has the id: the walk ends at the window's root, unbounded.
        AspectRatioImageView unbound = view(match("width")
                .addAttribute(R.attr.parentId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5"));
        // Here the view is attached to the activity's window, whose ancestors carry no
        // android.R.id.list.
        activity.setContentView(unbound);
        unbound.measure(exactly(300), atMost(1000));
        // Without a bound it behaves like the plain width case: 300 wide gives 150 high.
        assertEquals(150, unbound.getMeasuredHeight());
    }
}
