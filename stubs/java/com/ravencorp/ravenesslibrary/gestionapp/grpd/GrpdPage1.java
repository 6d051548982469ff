// Stand-in for the unserved com.ravencorp.ravenesslibrary: the first consent page (accept, or see the choices).
package com.ravencorp.ravenesslibrary.gestionapp.grpd;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.ravencorp.ravenesslibrary.divers.BddParam;

public abstract class GrpdPage1 extends GrpdPage {
    public GrpdPage1(View root, Typeface defautRegular, Typeface defautBold, Context cContext, int image_resource_logo, String appName, BddParam bddParam) {
        super(root, defautRegular, defautBold, cContext, image_resource_logo, appName, bddParam);
    }

    public void show(Runnable onAccept, Runnable onChoices) {
        show(appName + " et ses partenaires utilisent des données de votre appareil pour mesurer la qualité du réseau.",
                "Accepter", onAccept, "Paramétrer", onChoices);
    }
}
