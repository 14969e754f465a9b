/* Stand-in for androidx.cardview.widget.CardView, served only as an AAR: a FrameLayout with a rounded background colour that clips its children to it. */
package androidx.cardview.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    private final GradientDrawable card = new GradientDrawable();

    public CardView(Context context) {
        super(context);
        setBackground(card);
        setClipToOutline(true);
    }

    public void setCardBackgroundColor(int color) {
        card.setColor(color);
    }

    public void setRadius(float radius) {
        card.setCornerRadius(radius);
    }
}
