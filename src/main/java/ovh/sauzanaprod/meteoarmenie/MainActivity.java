package ovh.sauzanaprod.meteoarmenie;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ravencorp.ravenesslibrary.divers.BddParam;
import com.ravencorp.ravenesslibrary.divers.MyFonts;
import com.ravencorp.ravenesslibrary.gestionapp.GestionApp;
import com.ravencorp.ravenesslibrary.gestionapp.mediation.GestionPub;

import java.util.UUID;

import io.bravovia.Bravovia;
import ovh.sauzanaprod.objet.Meteos;
import ovh.sauzanaprod.objet.UrlMaps;
import ovh.sauzanaprod.objet.Villes;
import ovh.sauzanaprod.utils.MyGestionApp;
import ovh.sauzanaprod.utils.WsApi;
import ovh.sauzanaprod.wrapper.WrapperGetMeteo;
import ovh.sauzanaprod.wrapper.WrapperGetSearchByLatLong;
import ovh.sauzanaprod.wrapper.WrapperGetSearchByName;
import ovh.sauzanaprod.wrapper.WrapperGetUrlMaps;

public class MainActivity extends Activity implements GestionApp.onEventGestionApp, GestionPub.OnEventReward,
        WrapperGetSearchByName.OnEventDataReceived, WrapperGetSearchByLatLong.OnEventDataReceived,
        WrapperGetMeteo.OnEventDataReceived, WrapperGetUrlMaps.OnEventDataReceived {

    private static final String UNIT_TEMP = "C";
    private static final String UNIT_VENT = "kmh";

    private WrapperGetSearchByName wrapperGetSearchByName;
    private WrapperGetSearchByLatLong wrapperGetSearchByLatLong;
    private WrapperGetMeteo wrapperGetMeteo;
    private WrapperGetUrlMaps wrapperGetUrlMaps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BddParam bddParam = new BddParam(this);
        MyFonts mf = new MyFonts(this);
        MyGestionApp gestionApp = new MyGestionApp(getApplication(), this, getString(R.string.app_name), false, getPackageName(), bddParam, mf, this, this);
        if (bddParam.get("identifiant") == null) {
            bddParam.set("identifiant", UUID.randomUUID().toString());
        }
        WsApi api = new WsApi(this, bddParam.get("identifiant"));
        wrapperGetSearchByName = new WrapperGetSearchByName(api);
        wrapperGetSearchByName.setOnEventListenerCall(this);
        wrapperGetSearchByLatLong = new WrapperGetSearchByLatLong(api);
        wrapperGetSearchByLatLong.setOnEventListenerCall(this);
        wrapperGetMeteo = new WrapperGetMeteo(api);
        wrapperGetMeteo.setOnEventListenerCall(this);
        wrapperGetUrlMaps = new WrapperGetUrlMaps(api);
        wrapperGetUrlMaps.setOnEventListenerCall(this);

        findViewById(R.id.bt_search).setOnClickListener(v -> wrapperGetSearchByName.execute(((EditText) findViewById(R.id.et_search)).getText().toString()));
        findViewById(R.id.bt_location).setOnClickListener(v -> searchNearby());
        if (Bravovia.Consent.get(this) != null) {
            Bravovia.Consent.askIfNeeded(this);
        }
        gestionApp.start();
    }

    @Override
    public void onReady() {
        findViewById(R.id.ll_main).setVisibility(LinearLayout.VISIBLE);
    }

    private void searchNearby() {
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return;
        }
        LocationManager locationManager = getSystemService(LocationManager.class);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                wrapperGetSearchByLatLong.execute(location);
                return;
            }
        }
        OnError(getString(R.string.position_inconnue), 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            searchNearby();
        }
    }

    @Override
    public void OnGetData(Villes villes) {
        ((TextView) findViewById(R.id.tv_error)).setText(villes.villes.isEmpty() ? getString(R.string.aucune_ville) : "");
        LinearLayout list = findViewById(R.id.ll_villes);
        list.removeAllViews();
        for (Villes.Ville ville : villes.villes) {
            TextView item = new TextView(this);
            item.setText(ville.nom);
            item.setOnClickListener(v -> {
                wrapperGetMeteo.execute(ville.id);
                wrapperGetUrlMaps.execute(ville.id, UNIT_TEMP, UNIT_VENT);
            });
            list.addView(item);
        }
    }

    @Override
    public void OnGetData(Meteos meteos) {
        StringBuilder text = new StringBuilder(meteos.ville);
        for (Meteos.Meteo meteo : meteos.meteos) {
            text.append('\n').append(meteo.date).append(" : ").append(meteo.ciel).append(", ")
                    .append(meteo.temp_min).append(" / ").append(meteo.temp_max).append(" °").append(meteos.unit_temp).append(", vent ")
                    .append(meteo.vent).append(' ').append(meteos.unit_vent).append(' ').append(meteo.vent_direction);
        }
        ((TextView) findViewById(R.id.tv_meteo)).setText(text);
    }

    @Override
    public void OnGetData(UrlMaps urlMaps) {
        StringBuilder text = new StringBuilder();
        for (UrlMaps.UrlMap map : urlMaps.maps) {
            text.append(map.couche).append(" : ").append(map.url).append('\n');
        }
        ((TextView) findViewById(R.id.tv_maps)).setText(text.toString().trim());
    }

    @Override
    public void OnError(String errorMsg, int code) {
        ((TextView) findViewById(R.id.tv_error)).setText(code != 0 ? errorMsg + " (" + code + ")" : errorMsg);
    }
}
