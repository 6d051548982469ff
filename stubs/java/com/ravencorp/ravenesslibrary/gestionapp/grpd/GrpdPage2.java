// Stand-in for the unserved com.ravencorp.ravenesslibrary: the second consent page (accept or refuse).
package com.ravencorp.ravenesslibrary.gestionapp.grpd;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.ravencorp.ravenesslibrary.divers.BddParam;

public abstract class GrpdPage2 extends GrpdPage {
    public GrpdPage2(View root, Typeface defautRegular, Typeface defautBold, Context cContext, int image_resource_logo, String appName, BddParam bddParam, boolean onPopup) {
        super(root, defautRegular, defautBold, cContext, image_resource_logo, appName, bddParam);
    }

    public void show(Runnable onAccept, Runnable onRefuse) {
        show("Vos choix pour " + appName + " : la mesure du réseau par nos partenaires.",
                "Accepter", onAccept, "Refuser", onRefuse);
    }
}
