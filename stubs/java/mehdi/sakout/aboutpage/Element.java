// Stand-in for the AboutPage library's Element (the served version is AndroidX-based and has no
// setIcon/setColor): one row of the page.
package mehdi.sakout.aboutpage;

import android.content.Intent;

public class Element {
    String title;
    Integer iconRes;
    Integer color;
    Intent intent;

    public Element setTitle(String title) {
        this.title = title;
        return this;
    }

    public Element setIcon(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public Element setColor(int color) {
        this.color = color;
        return this;
    }

    public Element setIntent(Intent intent) {
        this.intent = intent;
        return this;
    }
}
