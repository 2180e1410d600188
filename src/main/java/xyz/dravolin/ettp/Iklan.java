/*
 * Holds one list item as four Strings; IklanAdapter shows juduliklan and isiiklan as row text and
 * hands filefoto to Picasso as the image source.
 */
package xyz.dravolin.ettp;

public class Iklan {
    private String idiklan;
    private String juduliklan;
    private String isiiklan;
    /**
     * Passed unchanged to Picasso's load, so it must be something Picasso can resolve, such as a
     * full http or https URL.
     */
    private String filefoto;

    public Iklan()
    {

    }
    public Iklan(String idiklan, String juduliklan, String isiiklan, String filefoto) {
        this.idiklan = idiklan;
        this.juduliklan = juduliklan;
        this.isiiklan = isiiklan;
        this.filefoto = filefoto;
    }

    public String getIdiklan() {
        return idiklan;
    }

    public void setIdiklan(String idiklan) {
        this.idiklan = idiklan;
    }

    public String getJuduliklan() {
        return juduliklan;
    }

    public void setJuduliklan(String juduliklan) {
        this.juduliklan = juduliklan;
    }

    public String getIsiiklan() {
        return isiiklan;
    }

    public void setIsiiklan(String isiiklan) {
        this.isiiklan = isiiklan;
    }

    public String getFilefoto() {
        return filefoto;
    }

    public void setFilefoto(String filefoto) {
        this.filefoto = filefoto;
    }
}
