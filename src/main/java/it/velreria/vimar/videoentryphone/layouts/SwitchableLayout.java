/*
 * Abstract LinearLayout base for swappable panels: subclasses supply the name, save and teardown
 * behavior, and both standard view constructors pass straight through.
 */
package it.velreria.vimar.videoentryphone.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class SwitchableLayout extends LinearLayout implements SwitchableInterface {
    public SwitchableLayout(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public SwitchableLayout(Context context) {

        super(context);
    }

    public abstract void destroy();

    public abstract void saveChanges();
}
