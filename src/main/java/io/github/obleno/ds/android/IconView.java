/*
 * A plain View that draws one named icon in one color from its top-left corner, sized to its
 * smaller side; set() redraws only when the name or the color changes.
 */
package io.github.obleno.ds.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** A simple View that draws one icon sized to its smaller side. */
public final class IconView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String name;
    private int color;

    public IconView(Context c, String name, int color) {
        super(c);
        this.name = name;
        this.color = color;
    }

    public void set(String name, int color) {
        // name must not be null, because equals is called on it.
        if (!name.equals(this.name) || color != this.color) {
            this.name = name;
            this.color = color;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        Icons.draw(c, name, 0, 0, Math.min(getWidth(), getHeight()), color, p);
    }
}
