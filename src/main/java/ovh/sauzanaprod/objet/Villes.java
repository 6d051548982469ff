package ovh.sauzanaprod.objet;

import java.util.ArrayList;

public class Villes {
    public ArrayList<Ville> villes = new ArrayList<>();

    public static class Ville {
        public String id;
        public String nom;
        public double lat;
        public double lng;
    }
}
