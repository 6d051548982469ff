/*
 * Supplies the app-specific pieces that the shared app manager asks for: the loading screen, the
 * ad manager, logo and name resources, the update-block view id and consent handling. Each getter
 * builds or looks up its result from the activity and fonts held by the base class, so the
 * activity's layout must contain the include views it references.
 */
package ovh.sauzanaprod.utils;

import android.app.Activity;
import android.app.Application;

import com.ravencorp.ravenesslibrary.divers.BddParam;
import com.ravencorp.ravenesslibrary.divers.MyFonts;
import com.ravencorp.ravenesslibrary.gestionapp.GestionApp;
import com.ravencorp.ravenesslibrary.gestionapp.MyLoadingAbstract;
import com.ravencorp.ravenesslibrary.gestionapp.autopromo.MyAutoPromoInterAbstract;
import com.ravencorp.ravenesslibrary.gestionapp.autopromo.objet.Campagne;
import com.ravencorp.ravenesslibrary.gestionapp.mediation.GestionPub;
import com.ravencorp.ravenesslibrary.gestionapp.objet.ParamGestionApp;

import io.bravovia.Bravovia;

import ovh.sauzanaprod.meteoarmenie.R;

public class MyGestionApp extends GestionApp {
    public MyGestionApp(Application mainApp, Activity activity, String app, boolean admob, String packageName, BddParam bddParam, MyFonts mf, onEventGestionApp onEventGestionApp, GestionPub.OnEventReward onEventReward) {
        super(mainApp, activity, app, admob, packageName, bddParam, mf, onEventGestionApp, onEventReward, "https://weather.example/privacy_policy.html", "pub-0000000000000000", null);
    }

    @Override
    protected void needUpdateClass() {}

    @Override
    public MyLoadingAbstract getMyLoadingAbstract(ParamGestionApp paramGestionApp, boolean b, MyLoadingAbstract.OnEvent onEvent) {
        // The loading block is looked up in the current activity layout, so that include must be
        // present or findViewById yields null; the regular and bold fonts come from the shared
        // font holder.
        return new MyLoading(activity.findViewById(R.id.include_page_loading), mf.getDefautRegular(), mf.getDefautBold(), paramGestionApp, b, onEvent);
    }

    @Override
    public int getImageResourceLogo() {
        return R.mipmap.ic_launcher;
    }

    @Override
    public GestionPub getGestionPub() {
        // Builds a fresh ad manager on every call instead of reusing one.
        return new MyGestionPub("");
    }

    @Override
    public MyAutoPromoInterAbstract getViewInterAutoPromo(Campagne campagne) {
        return null;
    }

    @Override
    public int getLayoutBlockPageForceUpdateDownload() {
        return R.id.include_block_page_update_app;
    }

    @Override
    public String getAppName() {
        // The name is read from the com.tm.core resource class, not this app's R.
        return activity.getString(com.tm.core.R.string.app_name);
    }

    /**
     * Passes the user's data-consent choice on to the consent SDK, scoped to the activity.
     */
    @Override
    public void setGrpdAccepted(boolean accept) { Bravovia.Consent.set(activity, accept); }
}
