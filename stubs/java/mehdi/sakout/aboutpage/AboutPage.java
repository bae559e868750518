// Stand-in for the AboutPage library (the served version is AndroidX-based and has no
// Element.setIcon/setColor): image, description, then rows and group titles in builder order.
package mehdi.sakout.aboutpage;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class AboutPage {
    private final Context mContext;
    private final LinearLayout mLayout;
    private final ImageView mImage;
    private final TextView mDescription;

    public AboutPage(Context context) {
        mContext = context;
        mLayout = new LinearLayout(context);
        mLayout.setOrientation(LinearLayout.VERTICAL);
        mImage = new ImageView(context);
        mDescription = newRow();
        mLayout.addView(mImage);
        mLayout.addView(mDescription);
    }

    public AboutPage isRTL(boolean rtl) {
        ViewCompat.setLayoutDirection(mLayout,
                rtl ? ViewCompat.LAYOUT_DIRECTION_RTL : ViewCompat.LAYOUT_DIRECTION_LTR);
        return this;
    }

    public AboutPage setDescription(String description) {
        mDescription.setText(description);
        return this;
    }

    public AboutPage setImage(int imageRes) {
        mImage.setImageResource(imageRes);
        return this;
    }

    public AboutPage addGroup(String name) {
        TextView group = newRow();
        group.setText(name);
        group.setTypeface(Typeface.DEFAULT_BOLD);
        mLayout.addView(group);
        return this;
    }

    public AboutPage addItem(final Element element) {
        TextView row = newRow();
        row.setText(element.title);
        if (element.iconRes != null) {
            Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(mContext, element.iconRes)).mutate();
            if (element.color != null) {
                DrawableCompat.setTint(icon, element.color);
            }
            row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        if (element.intent != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(element.intent);
                }
            });
        }
        mLayout.addView(row);
        return this;
    }

    public View create() {
        ScrollView page = new ScrollView(mContext);
        page.addView(mLayout);
        return page;
    }

    private TextView newRow() {
        TextView row = new TextView(mContext);
        // The padding is in raw pixels, so rows look tighter on dense screens, whereas the library
        // builds its rows from its own inflated layouts.
        row.setPadding(32, 24, 32, 24);
        row.setCompoundDrawablePadding(24);
        return row;
    }
}
