package ovh.sauzanaprod.objet;

import java.util.ArrayList;

public class UrlMaps {
    public ArrayList<UrlMap> maps = new ArrayList<>();

    public static class UrlMap {
        public String couche;
        public String url;
    }
}
