// Stand-in for the unserved com.ravencorp.ravenesslibrary: runs the app's first screens. The loading page, then,
// until the user has answered, the consent pages; the answer is kept and handed to setGrpdAccepted. No update check,
// cross-promotion or ad is run.
package com.ravencorp.ravenesslibrary.gestionapp;

import android.app.Activity;
import android.app.Application;

import com.ravencorp.ravenesslibrary.divers.BddParam;
import com.ravencorp.ravenesslibrary.divers.MyFonts;
import com.ravencorp.ravenesslibrary.gestionapp.autopromo.MyAutoPromoInterAbstract;
import com.ravencorp.ravenesslibrary.gestionapp.autopromo.objet.Campagne;
import com.ravencorp.ravenesslibrary.gestionapp.mediation.GestionPub;
import com.ravencorp.ravenesslibrary.gestionapp.objet.ParamGestionApp;

public abstract class GestionApp {
    private static final String KEY_GRPD = "grpd_accepted";

    protected Activity activity;
    protected MyFonts mf;
    private final BddParam bddParam;
    private final onEventGestionApp onEvent;

    public GestionApp(Application mainApp, Activity activity, String app, boolean admob, String packageName, BddParam bddParam, MyFonts mf,
                      onEventGestionApp onEventGestionApp, GestionPub.OnEventReward onEventReward, String privacyUrl, String admobPubId, Object unused) {
        this.activity = activity;
        this.mf = mf;
        this.bddParam = bddParam;
        this.onEvent = onEventGestionApp;
    }

    protected abstract void needUpdateClass();

    public abstract MyLoadingAbstract getMyLoadingAbstract(ParamGestionApp paramGestionApp, boolean b, MyLoadingAbstract.OnEvent onEvent);

    public abstract int getImageResourceLogo();

    public abstract GestionPub getGestionPub();

    public abstract MyAutoPromoInterAbstract getViewInterAutoPromo(Campagne campagne);

    public abstract int getLayoutBlockPageForceUpdateDownload();

    public abstract String getAppName();

    public abstract void setGrpdAccepted(boolean accept);

    public void start() {
        MyLoadingAbstract loading = getMyLoadingAbstract(new ParamGestionApp(), true, new MyLoadingAbstract.OnEvent() {});
        loading.show(getAppName());
        loading.hide();
        if (bddParam.get(KEY_GRPD) != null) {
            onEvent.onReady();
            return;
        }
        GestionPub pub = getGestionPub();
        pub.setup(activity, mf, bddParam);
        pub.getGrpdPage1().show(() -> answer(true), () -> pub.getGrpdPage2(false).show(() -> answer(true), () -> answer(false)));
    }

    private void answer(boolean accept) {
        bddParam.set(KEY_GRPD, String.valueOf(accept));
        setGrpdAccepted(accept);
        onEvent.onReady();
    }

    public interface onEventGestionApp {
        void onReady();
    }
}
