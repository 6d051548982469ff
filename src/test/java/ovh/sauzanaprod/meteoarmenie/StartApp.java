package ovh.sauzanaprod.meteoarmenie;

import static org.robolectric.Shadows.shadowOf;
import static ovh.sauzanaprod.meteoarmenie.AppDriver.click;
import static ovh.sauzanaprod.meteoarmenie.AppDriver.screen;
import static ovh.sauzanaprod.meteoarmenie.AppDriver.waitFor;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obrazo.sdk.utils.MetricsCache;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Starts the app under Robolectric against the stand-in servers, answers the consent pages (-Dconsent=accept|refuse),
 * searches a city by name (-Dcity=...) or near a location (-Dlat=... -Dlng=...), opens the first city found and prints
 * what the screen shows at each step; then waits for Teragence's test to end and prints what the SDKs logged. Run by
 * the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** Tags the host (Android, Robolectric) logs under, left out of the SDK log. */
    private static final List<String> HOST_TAGS = List.of("OverlayConfig", "PackageParser", "LifecycleMonitor");

    @BeforeClass
    public static void servers() throws IOException {
        AppDriver.startServers();
    }

    private static void print(String step, MainActivity activity) {
        System.out.println("\n== " + step);
        for (String line : screen(activity)) {
            System.out.println(line);
        }
    }

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print("Démarrage", activity);
        boolean refuse = System.getProperty("consent", "accept").equals("refuse");
        if (refuse) {
            click(activity, "Paramétrer");
            click(activity, "Refuser");
        } else {
            click(activity, "Accepter");
        }
        print("Consentement donné", activity);

        ViewGroup villes = activity.findViewById(R.id.ll_villes);
        TextView error = activity.findViewById(R.id.tv_error);
        if (System.getProperty("lat") != null) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(Double.parseDouble(System.getProperty("lat")));
            location.setLongitude(Double.parseDouble(System.getProperty("lng")));
            shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
            click(activity, "Autour de moi");
        } else {
            ((EditText) activity.findViewById(R.id.et_search)).setText(System.getProperty("city", "Erevan"));
            click(activity, "Rechercher");
        }
        waitFor(() -> villes.getChildCount() > 0 || error.length() > 0);
        print("Recherche", activity);

        if (villes.getChildCount() > 0) {
            villes.getChildAt(0).performClick();
            TextView meteo = activity.findViewById(R.id.tv_meteo);
            TextView maps = activity.findViewById(R.id.tv_maps);
            waitFor(() -> meteo.length() > 0 && maps.length() > 0 || error.length() > 0);
            print("Ville", activity);
        }
        if (!refuse) {
            waitFor(() -> ShadowLog.getLogsForTag("Bravovia").stream().anyMatch(item -> item.msg.equals("Teragence reports sent")));
        }
        System.out.println("\n== Journal des SDK");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= Log.DEBUG && !HOST_TAGS.contains(item.tag)) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        long obrazoStart = MetricsCache.getInstance2().getStartTime();
        System.out.println("ObraZo: " + (obrazoStart > 0 ? "started at " + new Date(obrazoStart) : "not started"));
    }
}
