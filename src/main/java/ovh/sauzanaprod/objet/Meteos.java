package ovh.sauzanaprod.objet;

import java.util.ArrayList;

public class Meteos {
    public String ville;
    public String unit_temp;
    public String unit_vent;
    public ArrayList<Meteo> meteos = new ArrayList<>();

    public static class Meteo {
        public String date;
        public double temp_min;
        public double temp_max;
        public String ciel;
        public double vent;
        public String vent_direction;
    }
}
