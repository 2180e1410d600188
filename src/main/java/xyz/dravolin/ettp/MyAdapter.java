/*
 * Binds Absensi records to history_item rows. For each position, getView builds today's Indonesian
 * weekday and month names from the device clock. A record whose waktu equals today as yyyy-MM-dd
 * is labelled "HARI INI" with the full date, and any other waktu is reformatted as dd MMM yyyy.
 * getView then picks an arrival or departure icon from datangpulang and builds three sentences
 * from the remaining fields. The day and month names live in fields, so each call overwrites the
 * values left by the previous one.
 */
package xyz.dravolin.ettp;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MyAdapter extends ArrayAdapter<Absensi> {
    Context context;
    List<Absensi> arrayListAbsensi;
String bulanhariini;
String bulanangka;
String namalengkaphari;
    public MyAdapter(@NonNull Context context, List<Absensi> arrayListAbsensi) {
        super(context, R.layout.history_item, arrayListAbsensi);
        this.context = context;
        this.arrayListAbsensi = arrayListAbsensi;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.history_item, null, true);
        TextView mTxtTanggal = (TextView) view.findViewById(R.id.txt_tanggal_hystori);
        TextView mTxtKeterangan = (TextView) view.findViewById(R.id.txt_keterangan);
        TextView mTxtDatang = (TextView) view.findViewById(R.id.txt_datang);
        TextView mTxtPulang = (TextView) view.findViewById(R.id.txt_pulang);
        CircleImageView  absenimage = (CircleImageView) view.findViewById(R.id.User_image);
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), and the chain below matches each
        // constant by name.
        Calendar calendar = Calendar.getInstance();
        int harinama = calendar.get(Calendar.DAY_OF_WEEK);

        Calendar calFordate = Calendar.getInstance();
        // Pattern "M" gives the month without a leading zero, for example "3" for March, which is
        // why the chain below compares against "1" to "12" rather than "03".
        SimpleDateFormat blnini = new SimpleDateFormat("M");
        String blnsaatini = blnini.format(calFordate.getTime());
        // "dd" is always two digits, for example "05", and is used only in the today label.
        SimpleDateFormat tglini = new SimpleDateFormat("dd");
        String tglhariini = tglini.format(calFordate.getTime());
        SimpleDateFormat thnini = new SimpleDateFormat("yyyy");
        String thnsaatini = thnini.format(calFordate.getTime());


        // The chain covers all seven DAY_OF_WEEK values, so namalengkaphari is always set before
        // it is used.
        if (harinama==Calendar.SUNDAY)
        {
            namalengkaphari = "Minggu";

        } else if (harinama==Calendar.MONDAY)
        {
            namalengkaphari = "Senin";

        } else if (harinama==Calendar.TUESDAY)
        {
            namalengkaphari = "Selasa";

        } else if (harinama==Calendar.WEDNESDAY)
        {
            namalengkaphari = "Rabu";

        } else if (harinama==Calendar.THURSDAY)
        {
            namalengkaphari = "Kamis";

        } else if (harinama==Calendar.FRIDAY)
        {
            namalengkaphari = "Jumat";

        } else if (harinama==Calendar.SATURDAY)
        {
            namalengkaphari = "Sabtu";

        }

        // "M" always yields one of these twelve strings, so bulanhariini is always set before the
        // today label uses it.
        if (blnsaatini.equals("1"))
        {
            bulanhariini = "Januari";

        } else if (blnsaatini.equals("2"))
        {
            bulanhariini = "Februari";


        } else if (blnsaatini.equals("3"))
        {
            bulanhariini = "Maret";

        } else if (blnsaatini.equals("4"))
        {
            bulanhariini = "April";

        } else if (blnsaatini.equals("5"))
        {
            bulanhariini= "Mei";

        } else if (blnsaatini.equals("6"))
        {
            bulanhariini = "Juni";

        } else if (blnsaatini.equals("7"))
        {
            bulanhariini = "Juli";

        } else if (blnsaatini.equals("8"))
        {
            bulanhariini = "Agustus";

        } else if (blnsaatini.equals("9"))
        {
            bulanhariini = "September";

        } else if (blnsaatini.equals("10"))
        {
            bulanhariini = "Oktober";

        } else if (blnsaatini.equals("11"))
        {
            bulanhariini = "November";

        } else if (blnsaatini.equals("12"))
        {
            bulanhariini = "Desember";

        }




        // This is the same pattern the records use, so an exact string match means the record is
        // dated today on the device clock.
        SimpleDateFormat wktsaatini = new SimpleDateFormat("yyyy-MM-dd");
        String haridatabase = wktsaatini.format(calFordate.getTime());

   // For a record dated today, on a Thursday the 05th of month 3, the label reads "HARI INI -
   // Kamis, 05 Maret" followed by the four-digit year.
   if (arrayListAbsensi.get(position).getWaktu().equals(haridatabase))
   {
       String penunjukwaktu="HARI INI - "+namalengkaphari+", "+tglhariini+" "+bulanhariini+" "+thnsaatini;
       mTxtTanggal.setText(penunjukwaktu);
   }
   else
   {
       String penunjukwaktu=arrayListAbsensi.get(position).getWaktu();
       // For older records, MMM uses the default locale's short month name, so an English locale
       // shows "05 Mar" plus the year. A waktu that fails to parse leaves mTxtTanggal unchanged
       // and only prints the stack trace.
       SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd");
       SimpleDateFormat output = new SimpleDateFormat("dd MMM yyyy");
       Date tanggalabsen = null;  // parse input
       try {
           tanggalabsen = input.parse(penunjukwaktu);
           mTxtTanggal.setText(output.format(tanggalabsen));

       } catch (ParseException e) {
           e.printStackTrace();
       }
   }

        // Only an exact "Datang" chooses the arrival icon; any other text falls through to the
        // departure icon.
        if (arrayListAbsensi.get(position).getDatangpulang().equals("Datang")) {
            absenimage.setImageResource(R.drawable.ic_fingerprint_dtg);

        } else {
            absenimage.setImageResource(R.drawable.ic_fingerprint_plg);

        }


        // With lambatcepat "15", this reads "Anda", then the tepatwaktu text, then "15 Menit".
        mTxtDatang.setText("Anda "+arrayListAbsensi.get(position).getTepatwaktu()+" "+arrayListAbsensi.get(position).getLambatcepat()+" Menit");

        // With jam "07:30" and datangpulang "Datang", this reads "Anda Datang Pukul 07:30".
        mTxtKeterangan.setText("Anda "+arrayListAbsensi.get(position).getDatangpulang()+" Pukul "+arrayListAbsensi.get(position).getJam());

        // With pengurangan "2.5", this reads "Potongan Presentasi Sebesar 2.5 %".
        mTxtPulang.setText("Potongan Presentasi Sebesar "+arrayListAbsensi.get(position).getPengurangan()+" %");

        return view;
    }
}
