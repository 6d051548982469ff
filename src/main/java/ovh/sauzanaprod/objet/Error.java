package ovh.sauzanaprod.objet;

public class Error {
    private boolean ERROR;
    private String ERROR_MESSAGE = "";
    private int ERROR_CODE;

    public boolean isERROR() { return ERROR; }

    public String getERROR_MESSAGE() { return ERROR_MESSAGE; }

    public int getERROR_CODE() { return ERROR_CODE; }
}
