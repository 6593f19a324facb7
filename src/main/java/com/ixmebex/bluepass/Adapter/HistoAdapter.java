/*
 * Shows a reservation history in a RecyclerView. Each ListHisto in the list becomes one row
 * inflated from list_historique, and onBindViewHolder fills that row's five TextViews. The adapter
 * keeps the caller's list by reference, so getItemCount and binding always read its current
 * contents. ViewHolder looks up the TextViews once per row, so binding only has to set text.
 */
package com.ixmebex.bluepass.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmebex.bluepass.R;
import com.ixmebex.bluepass.Structure.ListHisto;

import java.util.ArrayList;

public class HistoAdapter extends RecyclerView.Adapter<HistoAdapter.ViewHolder> {
    ArrayList<ListHisto> List_histo;
    LayoutInflater mInflater;
    Context mContext;

    /**
     * Stores the given list itself, not a copy. The context is kept, but rows are inflated with
     * the parent's context.
     */
    public HistoAdapter(Context context, ArrayList<ListHisto> list) {
        this.List_histo = list;
        mContext = context;
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType can be ignored because getItemViewType gives every position the same layout
            // id. attachToRoot is false since RecyclerView adds the row to parent itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_historique, parent, false);
            return new ViewHolder(view);

    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        ListHisto _list = List_histo.get(position);
        SpannableStringBuilder sp = new SpannableStringBuilder();
        holder.titre.setText(_list.getTitre());
        holder.dateDemande.setText(_list.getTimeDemande());
        holder.salle.setText(_list.getNomSalle());
        holder.dateReserv.setText(_list.getTimeReservation());
        // Only status "0" shows as refused; any other value shows as accepted. getStatus must not
        // be null, or equals throws.
        if (_list.getStatus().equals("0")){
            SpannableString str1= new SpannableString("Refusée");
            // End index 7 is the length of "Refusée", so only that word turns red. The admin name
            // is forced black, and admin must be non-null because its length is taken.
            str1.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), 0, 7, 0);
            SpannableString str2=new SpannableString(_list.getAdmin());
            str2.setSpan(new ForegroundColorSpan(Color.rgb(0, 0, 0)), 0, _list.getAdmin().length(), 0);
            sp.append(str1);
            sp.append(" par ");
            sp.append(str2);
            sp.append(" le ");
            sp.append(_list.getTimeReponse());
            // With admin "A1" and reply time "10:00", the row reads "Refusée par A1 le 10:00".
            // BufferType.SPANNABLE keeps the colour spans.
            holder.status.setText(sp, TextView.BufferType.SPANNABLE);       }
        else{
            SpannableString str1= new SpannableString("Acceptée");
            // End index 8 covers the eight characters of "Acceptée" in green.
            str1.setSpan(new ForegroundColorSpan(Color.rgb(0, 128, 0)), 0, 8, 0);
            SpannableString str2=new SpannableString(_list.getAdmin());
            str2.setSpan(new ForegroundColorSpan(Color.rgb(0, 0, 0)), 0, _list.getAdmin().length(), 0);
            sp.append(str1);
            sp.append(" par ");
            sp.append(str2);
            sp.append(" le ");
            sp.append(_list.getTimeReponse());
            holder.status.setText(sp, TextView.BufferType.SPANNABLE);

        }
    }

    @Override
    public int getItemCount() {
        return List_histo.size();
    }




    /**
     * Caches the five TextViews of a row. Their ids must exist in list_historique, or findViewById
     * gives null and binding fails.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView titre;
        TextView dateDemande;
        TextView salle;
        TextView dateReserv;
        TextView status;

        public ViewHolder(View itemView) {
            super(itemView);
            titre = itemView.findViewById(R.id.titre_histo);
            dateDemande = itemView.findViewById(R.id.date_demande);
            salle = itemView.findViewById(R.id.salle_histo);
            dateReserv = itemView.findViewById(R.id.date_histo);
            status = itemView.findViewById(R.id.statut_histo);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the layout id gives one view type for all rows.
        return R.layout.list_historique;
    }
}
