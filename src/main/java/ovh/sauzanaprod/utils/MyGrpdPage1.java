package ovh.sauzanaprod.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;

import com.ravencorp.ravenesslibrary.divers.BddParam;
import com.ravencorp.ravenesslibrary.gestionapp.grpd.GrpdPage1;

import ovh.sauzanaprod.meteoarmenie.R;

public class MyGrpdPage1 extends GrpdPage1 {
    public MyGrpdPage1(View root, Typeface defautRegular, Typeface defautBold, Context cContext, int image_resource_logo, String appName, BddParam bddParam) {
        super(root, defautRegular, defautBold, cContext,image_resource_logo, appName, bddParam);
    }

    @Override
    public void myInit() {
        ((ImageView) root.findViewById(R.id.iv_logo)).setImageResource(image_resource_logo);
    }
}
