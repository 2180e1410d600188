/*
 * Binds a list of Iklan items to list rows. For each position, getView inflates a postiklan_item
 * row and writes the item's juduliklan and isiiklan into its two TextViews. It then calls
 * loadimageUrl, which asks Picasso to fetch filefoto into the rounded image. The constructor's
 * list is handed to the ArrayAdapter superclass and also kept in arrayListIklan, which getView
 * reads by position.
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

import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class IklanAdapter extends ArrayAdapter<Iklan> {

    Context context;
    List<Iklan> arrayListIklan;
    String bulanhariini;
    String bulanangka;
    String namalengkaphari;
    public IklanAdapter(@NonNull Context context, List<Iklan> arrayListIklan) {
        super(context, R.layout.postiklan_item, arrayListIklan);
        this.context = context;
        this.arrayListIklan = arrayListIklan;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflating without a parent and without reusing convertView gives every call a brand-new
        // row view.
        View view = inflater.inflate(R.layout.postiklan_item, null, true);
        TextView mTxtJudul = (TextView) view.findViewById(R.id.info_judul);
        TextView mTxtisijudul = (TextView) view.findViewById(R.id.isi_iklan);
        RoundedImageView Imgfotoiklan = (RoundedImageView) view.findViewById(R.id.image_iklan);
loadimageUrl(arrayListIklan.get(position).getFilefoto(),Imgfotoiklan);
        mTxtJudul.setText(arrayListIklan.get(position).getJuduliklan());
        mTxtisijudul.setText(arrayListIklan.get(position).getIsiiklan());
        return view;
    }

    private void loadimageUrl(String filefoto, RoundedImageView imgfotoiklan) {
        // Picasso fetches asynchronously and shows ic_loading in the meantime; both callbacks are
        // empty, so success and failure leave the view as Picasso left it.
        Picasso.with(context).load(filefoto)
                .placeholder( R.drawable.ic_loading )
                .into(imgfotoiklan, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }
                });

    }
}
