/*
 * Ad manager that supplies the two consent pages, each built from an include block in the host
 * activity, plus the banner view ids and the logo and app name those pages show. Both pages
 * receive the shared fonts, the activity and bddParam, and page 2 is also told whether it is
 * displayed in a popup.
 */
package ovh.sauzanaprod.utils;

import com.ravencorp.ravenesslibrary.gestionapp.grpd.GrpdPage1;
import com.ravencorp.ravenesslibrary.gestionapp.grpd.GrpdPage2;
import com.ravencorp.ravenesslibrary.gestionapp.mediation.GestionPub;
import com.ravencorp.ravenesslibrary.gestionapp.mediation.Mediation;

import ovh.sauzanaprod.meteoarmenie.R;

public class MyGestionPub extends GestionPub {
    public MyGestionPub(String adUnit) {
        super(adUnit);
    }

    @Override
    public GrpdPage1 getGrpdPage1() { return new MyGrpdPage1(activity.findViewById(R.id.include_block_rgpd_page_1), mf.getDefautRegular(), mf.getDefautBold(), activity, getImageResourceLogo(), getAppName(), bddParam); }

    @Override
    public GrpdPage2 getGrpdPage2(boolean onPopup) {
        return new MyGrpdPage2(activity.findViewById(R.id.include_block_rgpd_page_2), mf.getDefautRegular(), mf.getDefautBold(), activity, getImageResourceLogo(), getAppName(), bddParam, onPopup);
    }

    @Override
    protected Mediation createRegie(String ID_EMPLACEMENT_AD_UNIT) {
        return super.createRegie(ID_EMPLACEMENT_AD_UNIT);
    }

    /**
     * Top, middle and bottom banners all resolve to the same view id, so any placement lands in
     * the main_ad view.
     */
    @Override
    public int getIdBannerBottom() { return R.id.main_ad; }

    @Override
    public int getIdBannerMiddle() { return R.id.main_ad; }

    @Override
    public int getIdBannerTop() {
        return R.id.main_ad;
    }

    @Override
    public int getImageResourceLogo() {
        return R.mipmap.ic_launcher;
    }

    @Override
    public String getAppName() {
        return activity.getString(com.tm.core.R.string.app_name);
    }
}
