// Stand-in for the unserved com.ravencorp.ravenesslibrary: what both consent pages share. A page shows the app's
// logo (set by the app's myInit), a message and two buttons added to its root, and hands the choice on.
package com.ravencorp.ravenesslibrary.gestionapp.grpd;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ravencorp.ravenesslibrary.divers.BddParam;

public abstract class GrpdPage {
    protected View root;
    protected int image_resource_logo;
    protected final Context cContext;
    protected final String appName;
    private final Typeface defautRegular;
    private final Typeface defautBold;

    GrpdPage(View root, Typeface defautRegular, Typeface defautBold, Context cContext, int image_resource_logo, String appName, BddParam bddParam) {
        this.root = root;
        this.defautRegular = defautRegular;
        this.defautBold = defautBold;
        this.cContext = cContext;
        this.image_resource_logo = image_resource_logo;
        this.appName = appName;
    }

    public abstract void myInit();

    void show(String message, String first, Runnable onFirst, String second, Runnable onSecond) {
        myInit();
        ViewGroup group = (ViewGroup) root;
        TextView text = new TextView(cContext);
        text.setTypeface(defautRegular);
        text.setText(message);
        group.addView(text);
        group.addView(button(first, onFirst));
        group.addView(button(second, onSecond));
        root.setVisibility(View.VISIBLE);
    }

    private Button button(String label, Runnable onClick) {
        Button button = new Button(cContext);
        button.setTypeface(defautBold);
        button.setText(label);
        button.setOnClickListener(v -> {
            hide();
            onClick.run();
        });
        return button;
    }

    public void hide() {
        root.setVisibility(View.GONE);
        ViewGroup group = (ViewGroup) root;
        group.removeViews(1, group.getChildCount() - 1);
    }
}
