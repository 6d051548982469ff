/*
 * Loading screen that binds the base class's view fields to this app's layout. The middle block,
 * the loading text and the button row are all found under the root view given to the constructor,
 * so that root must contain those ids or the fields end up null.
 */
package ovh.sauzanaprod.utils;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ravencorp.ravenesslibrary.gestionapp.MyLoadingAbstract;
import com.ravencorp.ravenesslibrary.gestionapp.objet.ParamGestionApp;

import ovh.sauzanaprod.meteoarmenie.R;

public class MyLoading extends MyLoadingAbstract {
    public MyLoading(View root, Typeface defaultFont, Typeface defautBold, ParamGestionApp paramGestionApp, boolean withProgress, OnEvent onEvent) {
        super(root, defaultFont, defautBold, paramGestionApp, withProgress, onEvent);
    }

    @Override
    public View getBlockMiddle() { return root.findViewById(R.id.ll_block_middle); }

    @Override
    public void initViews() {
        tv_loading_value = (TextView) root.findViewById(R.id.tv_loading_value);
        ll_button = (LinearLayout) root.findViewById(R.id.ll_button);
    }
}
