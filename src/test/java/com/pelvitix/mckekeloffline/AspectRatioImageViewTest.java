/*
 * Robolectric tests that measure an AspectRatioImageView, built from attributes and given a 100 x
 * 50 drawable, under AT_MOST 1000 specs. It is measured once inside a FrameLayout carrying the
 * ancestor id and once as an activity's content view without it. Both expected sizes keep the 2:1
 * ratio within whichever bound applies.
 */
package com.pelvitix.mckekeloffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * JUnit makes a new test object for each test, so every test gets its own started activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view of a 2:1 image, limited to half of the ancestor with the id "recycler". */
    private AspectRatioImageView view() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(50);
        view.setImageDrawable(image);
        return view;
    }

    private static void measure(View view) {
        // AT_MOST lets the view take any size up to 1000 in each direction.
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);
    }

    @Test
    public void keepsTheDrawableRatioWithinTheAncestorTimesTheRatios() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured, so its 400 x 300 reaches the view only through these
        // layout params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        AspectRatioImageView view = view();
        ancestor.addView(view);
        measure(view);

        // The ancestor allows 200 x 150; a 2:1 image fills the width.
        assertEquals(200, view.getMeasuredWidth());
        // Half the ancestor is 200 x 150; a height of 150 would need a width of 300, over the 200
        // allowed, so the width binds and 200 / 2 = 100.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void inAWindowWithoutThatAncestorKeepsTheRatioWithinItsSpec() {
        AspectRatioImageView view = view();
        activity.setContentView(view);
        measure(view);

        // With no ancestor of that id, the 1000 x 1000 spec is the bound: width 1000 and 1000 / 2
        // = 500.
        assertEquals(1000, view.getMeasuredWidth());
        assertEquals(500, view.getMeasuredHeight());
    }
}
