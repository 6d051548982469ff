package ovh.sauzanaprod.meteoarmenie;

import android.app.Application;

import io.bravovia.Bravovia;

public class MeteoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Bravovia.initialize(this, getPackageName());
    }
}
