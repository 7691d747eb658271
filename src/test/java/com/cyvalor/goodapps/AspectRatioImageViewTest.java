/*
 * Checks that AspectRatioImageView measures itself from its drawable's aspect ratio under the fit
 * attribute, using a real view built by Robolectric. Every view gets the same 200 by 100 bitmap,
 * so each expected height is half the measured width.
 */
package com.cyvalor.goodapps;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The height bound is AT_MOST, the usual case under a parent of fixed size.
     */
    private AspectRatioImageView measure(String fit, int width, int height) {
        return measure(fit, width, height, MeasureSpec.AT_MOST);
    }

    /**
     * The width is always an AT_MOST bound and only the height mode varies, so UNSPECIFIED can
     * stand in for a parent that scrolls vertically.
     */
    private AspectRatioImageView measure(String fit, int width, int height, int heightMode) {
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, heightMode));
        return view;
    }

    /**
     * Builds the view from the given attributes and gives it a 200 by 100 bitmap, the 2:1 ratio
     * that every expectation in this class is derived from.
     */
    private static AspectRatioImageView view(AttributeSetBuilder attributes) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes.build());
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap));
        return view;
    }

    @Test
    public void sizesItselfFromTheDrawablesAspectRatio() {
        // With fit "3" and a 300 by 300 bound, the width fills to 300 and the height follows the
        // 2:1 ratio: 300 / 2 = 150.
        AspectRatioImageView both = measure("3", 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // With fit "1" and a bound 400 wide and 1000 tall, the height comes from the width: 400 /
        // 2 = 200, well under the 1000 bound.
        AspectRatioImageView heightToWidth = measure("1", 400, 1000);
        assertEquals(200, heightToWidth.getMeasuredHeight());

        // In a vertical scroll container the height is unspecified: the width alone sets the size.
        AspectRatioImageView scrolled = measure("3", 300, 0, MeasureSpec.UNSPECIFIED);
        assertEquals(300, scrolled.getMeasuredWidth());
        assertEquals(150, scrolled.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatIsNoAncestorAddsNoCap() {
        // The view is the activity's content, so its ancestors are real but none has the id named
        // by parentId. The height then stays at 150, the plain value for a 2:1 image 300 wide,
        // whatever widthRatio says.
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "3")
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5"));
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 300));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredHeight());
    }
}
