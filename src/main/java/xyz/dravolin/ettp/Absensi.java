/*
 * Holds one attendance record as eight Strings, set either all at once through the full
 * constructor or one by one through setters after the empty constructor; MyAdapter reads them
 * through the getters to build one history row.
 */
package xyz.dravolin.ettp;

public class Absensi {
    private String idabsensi;
    private String iduser;
    /**
     * MyAdapter compares this with today's date formatted as yyyy-MM-dd and otherwise parses it
     * with that same pattern, so a value in any other shape is never shown as a date.
     */
    private String waktu;
    private String jam;
    private String pengurangan;
    private String lambatcepat;
    private String tepatwaktu;
    /**
     * MyAdapter shows the arrival icon only on an exact, case-sensitive match with "Datang"; every
     * other value gets the departure icon.
     */
    private String datangpulang;
public Absensi()
{

}
    /**
     * Arguments map to fields in declaration order; since all eight are Strings, two swapped
     * arguments at a call site still compile.
     */
    public Absensi(String idabsensi, String iduser, String waktu, String jam, String pengurangan, String lambatcepat, String tepatwaktu, String datangpulang) {
        this.idabsensi = idabsensi;
        this.iduser = iduser;
        this.waktu = waktu;
        this.jam = jam;
        this.pengurangan = pengurangan;
        this.lambatcepat = lambatcepat;
        this.tepatwaktu = tepatwaktu;
        this.datangpulang = datangpulang;
    }

    public String getIdabsensi() {
        return idabsensi;
    }

    public void setIdabsensi(String idabsensi) {
        this.idabsensi = idabsensi;
    }

    public String getIduser() {
        return iduser;
    }

    public void setIduser(String iduser) {
        this.iduser = iduser;
    }

    public String getWaktu() {
        return waktu;
    }

    public void setWaktu(String waktu) {
        this.waktu = waktu;
    }

    public String getJam() {
        return jam;
    }

    public void setJam(String jam) {
        this.jam = jam;
    }

    public String getPengurangan() {
        return pengurangan;
    }

    public void setPengurangan(String pengurangan) {
        this.pengurangan = pengurangan;
    }

    public String getLambatcepat() {
        return lambatcepat;
    }

    public void setLambatcepat(String lambatcepat) {
        this.lambatcepat = lambatcepat;
    }

    public String getTepatwaktu() {
        return tepatwaktu;
    }

    public void setTepatwaktu(String tepatwaktu) {
        this.tepatwaktu = tepatwaktu;
    }

    public String getDatangpulang() {
        return datangpulang;
    }

    public void setDatangpulang(String datangpulang) {
        this.datangpulang = datangpulang;
    }
}
