package ovh.sauzanaprod.meteoarmenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ovh.sauzanaprod.meteoarmenie.AppDriver.click;
import static ovh.sauzanaprod.meteoarmenie.AppDriver.screen;
import static ovh.sauzanaprod.meteoarmenie.AppDriver.waitFor;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import io.bravovia.Bravovia;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void servers() throws IOException {
        AppDriver.startServers();
    }

    private static MainActivity accepted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "Accepter");
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptingTheFirstConsentPageGrantsTheConsentAndOpensTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(activity).contains("[bouton] Paramétrer"));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_main).getVisibility());

        click(activity, "Accepter");

        assertTrue(Bravovia.Consent.get(activity).getGranted());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_main).getVisibility());
    }

    @Test
    public void refusingOnTheSecondPageRefusesTheConsent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "Paramétrer");
        click(activity, "Refuser");

        assertFalse(Bravovia.Consent.get(activity).getGranted());
        assertFalse(screen(activity).contains("[bouton] Refuser"));
    }

    @Test
    public void searchingByNameListsTheCitiesAndOpensTheForecastAndMaps() {
        MainActivity activity = accepted();
        ((EditText) activity.findViewById(R.id.et_search)).setText("DILI");
        click(activity, "Rechercher");
        waitFor(() -> screen(activity).contains("[bouton] Dilidjan"));

        click(activity, "Dilidjan");
        waitFor(() -> text(activity, R.id.tv_meteo).startsWith("Dilidjan") && !text(activity, R.id.tv_maps).isEmpty());

        assertEquals(4, text(activity, R.id.tv_meteo).split("\n").length);
        assertTrue(text(activity, R.id.tv_meteo).contains("neige, -9.0 / 0.0 °C, vent 7.0 kmh S"));
        assertTrue(text(activity, R.id.tv_maps).contains("temperature : " + AppDriver.weather.url() + "maps/temperature.png"));
    }

    @Test
    public void searchingNearbyListsTheNearestCitiesFirst() {
        MainActivity activity = accepted();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.78);
        location.setLongitude(43.90);
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        click(activity, "Autour de moi");
        waitFor(() -> ((android.view.ViewGroup) activity.findViewById(R.id.ll_villes)).getChildCount() > 0);

        assertEquals("Gyumri", ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.ll_villes)).getChildAt(0)).getText().toString());
    }

    @Test
    public void anErrorAnswerShowsItsMessageAndCodeAndNoCityFoundSaysSo() {
        MainActivity activity = accepted();
        click(activity, "Rechercher");
        waitFor(() -> !text(activity, R.id.tv_error).isEmpty());

        assertEquals("Saisissez le nom d'une ville (400)", text(activity, R.id.tv_error));

        ((EditText) activity.findViewById(R.id.et_search)).setText("Paris");
        click(activity, "Rechercher");
        waitFor(() -> text(activity, R.id.tv_error).equals("Aucune ville trouvée"));
    }
}
