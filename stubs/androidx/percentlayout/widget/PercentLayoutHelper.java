// Stand-in for androidx.percentlayout (not served by the registry): the percent width that
// PercentRelativeLayout and PercentFrameLayout apply to their children.
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PercentLayoutHelper {

    public static class PercentLayoutInfo {
        /** Share of the parent's width, from 0 to 1; negative when not set. */
        public float widthPercent = -1f;
    }

    /** Reads app:layout_widthPercent ("50%") from a child's layout attributes. */
    static PercentLayoutInfo getPercentLayoutInfo(Context context, AttributeSet attrs) {
        PercentLayoutInfo info = new PercentLayoutInfo();
        int attr = context.getResources().getIdentifier("layout_widthPercent", "attr", context.getPackageName());
        if (attr == 0 || attrs == null) return info;
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{attr});
        // Only the width percent is read; the library also reads height, margin and aspect-ratio
        // percents.
        info.widthPercent = array.getFraction(0, 1, 1, -1f);
        array.recycle();
        return info;
    }

    /** Sets the width of each child that has a percent to that share of the parent's width. */
    static void adjustChildren(ViewGroup parent, int widthMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec) - parent.getPaddingLeft() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            ViewGroup.LayoutParams params = parent.getChildAt(i).getLayoutParams();
            PercentLayoutInfo info = null;
            if (params instanceof PercentRelativeLayout.LayoutParams) {
                info = ((PercentRelativeLayout.LayoutParams) params).getPercentLayoutInfo();
            } else if (params instanceof PercentFrameLayout.LayoutParams) {
                info = ((PercentFrameLayout.LayoutParams) params).getPercentLayoutInfo();
            }
            if (info != null && info.widthPercent >= 0) {
                params.width = Math.round(width * info.widthPercent);
            }
        }
    }
}
