// Stand-in for the unserved com.ravencorp.ravenesslibrary: the ad manager. It shows no ad; it hands out the app's
// consent pages.
package com.ravencorp.ravenesslibrary.gestionapp.mediation;

import android.app.Activity;

import com.ravencorp.ravenesslibrary.divers.BddParam;
import com.ravencorp.ravenesslibrary.divers.MyFonts;
import com.ravencorp.ravenesslibrary.gestionapp.grpd.GrpdPage1;
import com.ravencorp.ravenesslibrary.gestionapp.grpd.GrpdPage2;

public abstract class GestionPub {
    protected Activity activity;
    protected MyFonts mf;
    protected BddParam bddParam;

    public GestionPub(String adUnit) {
    }

    public void setup(Activity activity, MyFonts mf, BddParam bddParam) {
        this.activity = activity;
        this.mf = mf;
        this.bddParam = bddParam;
    }

    public abstract GrpdPage1 getGrpdPage1();

    public abstract GrpdPage2 getGrpdPage2(boolean onPopup);

    protected Mediation createRegie(String adUnit) {
        return new Mediation();
    }

    public abstract int getIdBannerBottom();

    public abstract int getIdBannerMiddle();

    public abstract int getIdBannerTop();

    public abstract int getImageResourceLogo();

    public abstract String getAppName();

    public interface OnEventReward {
    }
}
