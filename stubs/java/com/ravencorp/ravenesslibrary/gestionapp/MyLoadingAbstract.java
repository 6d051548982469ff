// Stand-in for the unserved com.ravencorp.ravenesslibrary: the loading page, shown while the app starts.
package com.ravencorp.ravenesslibrary.gestionapp;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ravencorp.ravenesslibrary.gestionapp.objet.ParamGestionApp;

public abstract class MyLoadingAbstract {
    protected View root;
    protected TextView tv_loading_value;
    protected LinearLayout ll_button;

    public MyLoadingAbstract(View root, Typeface defaultFont, Typeface defautBold, ParamGestionApp paramGestionApp, boolean withProgress, OnEvent onEvent) {
        this.root = root;
        initViews();
        tv_loading_value.setTypeface(defaultFont);
    }

    public abstract View getBlockMiddle();

    public abstract void initViews();

    public void show(String text) {
        tv_loading_value.setText(text);
        ll_button.setVisibility(View.GONE);
        getBlockMiddle().setVisibility(View.VISIBLE);
        root.setVisibility(View.VISIBLE);
    }

    public void hide() {
        root.setVisibility(View.GONE);
    }

    public interface OnEvent {
    }
}
