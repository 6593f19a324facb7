/*
 * Feeds a Spinner with room names. Each List_salle becomes one spinner_salle row whose text is the
 * room name, for both the closed spinner and its drop-down list. Positions map straight to list
 * indexes, and the list is held by reference, not copied.
 */
package com.ixmebex.bluepass.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmebex.bluepass.R;
import com.ixmebex.bluepass.Structure.List_salle;

import java.util.ArrayList;

public class SalleSpinnerAdapter extends BaseAdapter {

    ArrayList<List_salle> salles;
    Context context;

    public SalleSpinnerAdapter(Context applicationContext, ArrayList<List_salle> salles) {
        this.context = applicationContext;
        this.salles = salles;

    }

    /**
     * Six hex colour strings, going from lighter to darker orange.
     */
    String[] colorsOrange = {
            "#ed8257",
            "#bd6845",
            "#8e4e34",
            "#5e3422",
            "#47271a",
            "#2f1a11"
    };

    @Override
    public int getCount() {
        return salles.size();
    }

    @Override
    public Object getItem(int i) {
        return salles.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids follow list order and change if the list is
        // reordered.
        return i;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.spinner_salle, null);
        }
            TextView name = convertView.findViewById(R.id.spinner_text_salle);

            name.setText(salles.get(position).getName());

        // The drop-down row is whatever getView returns for the same position, so both use the
        // same look.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Every call inflates a fresh row and does not reuse convertView. parent supplies layout
        // params, with attachToRoot false.
        convertView = inflater.inflate(R.layout.spinner_salle,parent, false);
        TextView name = convertView.findViewById(R.id.spinner_text_salle);
        name.setText(salles.get(position).getName());
        return convertView;
    }
}
