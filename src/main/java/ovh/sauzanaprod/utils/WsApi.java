/*
 * HTTP client for the weather service. Each public method appends an endpoint path to URL_BASE,
 * sends GET parameters that always include the caller and app identity, runs the response through
 * testError and only then parses it with Gson into the matching result type. Transport, server and
 * parse failures all surface as thrown exceptions, which the async wrappers turn into error
 * callbacks.
 */
package ovh.sauzanaprod.utils;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ravencorp.ravenesslibrary.divers.ExceptionBase;
import com.ravencorp.ravenesslibrary.divers.GetHtml;

import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import ovh.sauzanaprod.meteoarmenie.R;
import ovh.sauzanaprod.objet.Meteos;
import ovh.sauzanaprod.objet.UrlMaps;
import ovh.sauzanaprod.objet.Villes;

public class WsApi {
    private Context cContext;
    private String identifiant;
    private GetHtml _gh;
    /**
     * Can be overridden through a JVM system property; endpoint paths are appended directly, so
     * the base must end with a slash.
     */
    private String URL_BASE = System.getProperty("weather.url", "https://weather.example/api/");

    public WsApi(Context _cContext, String _identifiant) {
        _gh = new GetHtml(_cContext, true);
        _gh.activateNewProtection = true;
        cContext = _cContext;
        identifiant = _identifiant;

        // Shows a short on-screen notice when the base points at a dev host.
        if(URL_BASE.startsWith("http://dev.")) Toast.makeText(cContext, "MODE DEV", Toast.LENGTH_SHORT).show();
    }

    private HashMap<String, String> getParamInfoCo() {
        HashMap<String, String> params = new HashMap<>();
        params.put("username", identifiant);
        params.put("os", "ANDROID");
        params.put("locale", Locale.getDefault().toString());
        params.put("package", cContext.getPackageName());

        try {
            // versionCode is numeric; if the package lookup fails the string "0.0.0" is sent
            // instead so the request still goes out.
            params.put("version", String.valueOf(cContext.getPackageManager().getPackageInfo(cContext.getPackageName(), 0).versionCode));
        }
        catch (Exception ex) {
            params.put("version", "0.0.0");
            ex.printStackTrace();
        }

        return params;
    }

    public Meteos getMeteo(String ville) throws Exception {
        String url = URL_BASE + "temp/" + ville;
        HashMap<String, String> params = getParamInfoCo();
        // Only the weather call sends the device time zone ID, for example "Asia/Yerevan".
        params.put("timezone", TimeZone.getDefault().getID());
        String results = _gh.get(url, params);
        testError(results);

        return new Gson().fromJson(results, Meteos.class);
    }

    public UrlMaps getUrlMaps(String ville, String unit_temp, String unit_vent) throws Exception {
        String url = URL_BASE + "get_url_maps/" + ville;
        HashMap<String, String> params = getParamInfoCo();
        params.put("unit_temp", unit_temp);
        params.put("unit_vent", unit_vent);

        String results = _gh.get(url, params);
        testError(results);

        return new Gson().fromJson(results, UrlMaps.class);
    }

    public Villes getVillesFromName(String search) throws Exception {
        String url = URL_BASE + "find_ville/search_by_name";
        HashMap<String, String> params = getParamInfoCo();
        params.put("search", search);

        String results = _gh.get(url, params);
        testError(results);

        return new Gson().fromJson(results, Villes.class);
    }

    public Villes getVillesFromLatLong(String lat, String lng) throws Exception {
        String url = URL_BASE + "find_ville/search_by_latlong";
        HashMap<String, String> params = getParamInfoCo();
        params.put("lat", lat);
        params.put("lng", lng);

        String results = _gh.get(url, params);
        testError(results);

        return new Gson().fromJson(results, Villes.class);
    }

    /**
     * An empty body throws "Server Error" before the parsed object is used. Otherwise an error is
     * raised when the ERROR flag is set or the message is non-empty: a non-zero ERROR_CODE gives
     * an ExceptionBase with the raw server message, else a plain Exception with that message or
     * the localized fallback. For example {"ERROR":true,"ERROR_MESSAGE":"","ERROR_CODE":0} throws
     * the fallback text.
     */
    private void testError(String results) throws Exception {
        ovh.sauzanaprod.objet.Error error = new Gson().fromJson(results, ovh.sauzanaprod.objet.Error.class);

        if (results.equals("")) {
            throw new Exception("Server Error");
        } else if (error.isERROR() || !error.getERROR_MESSAGE().equals("")) {
            String aff = error.getERROR_MESSAGE();
            if (aff.equals("")) {
                aff = cContext.getString(R.string.une_erreur_est_survenue);
            }
            if (error.getERROR_CODE() != 0) {
                throw new ExceptionBase(error.getERROR_MESSAGE(), error.getERROR_CODE());
            } else {
                throw new Exception(aff);
            }
        }
    }
}
