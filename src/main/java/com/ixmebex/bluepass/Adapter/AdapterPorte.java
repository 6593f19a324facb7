/*
 * Lists doors as RecyclerView rows and, when a row whose lock image is the closed padlock is
 * tapped, runs one opening request for it. A request goes through a colored confirmation dialog, a
 * Firebase write of the user's display name on the module's S1 or S3 output, BLE beacon
 * advertising whose first identifier comes from the wireless id and user uid, and a waiting dialog
 * with a 10-second timeout. Meanwhile a value listener on the user's validation node ends the
 * request on "1" or "13" (opening) or "2" (denial dialog). All rows share one set of fields for
 * the dialog, timer, transmitter and database listener, so only the latest request is tracked and
 * each new tap first detaches the previous listener. The ending paths stop advertising, cancel the
 * timer, write "0" back to the validation node and reset the row background and flags, and
 * ondestroy repeats that teardown for the owner.
 */
package com.ixmebex.bluepass.Adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmebex.bluepass.R;
import com.ixmebex.bluepass.Structure.Porte;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.Identifier;

/**
 * Binds each Porte of the given list to one listeporte row; apart from the list and context, its
 * fields describe a single opening request in progress, not one per row.
 */
public class AdapterPorte extends RecyclerView.Adapter<AdapterPorte.ViewHolder> {

    /**
     * Caller's list, read by position in onBindViewHolder and sized in getItemCount; the adapter
     * keeps the reference it was given, so changes made by the caller appear only after the
     * adapter is notified.
     */
    ArrayList<Porte> portes;
    /**
     * Used to load drawables, inflate dialog layouts, build dialogs and toasts, and create the
     * beacon transmitter; because it shows dialogs it must be able to host windows, such as an
     * activity.
     */
    Context context;
    /**
     * Validation node of the latest request; null until the first tap on a locked row, reassigned
     * on each such tap, and the target of every "0" reset.
     */
    DatabaseReference Data_fb;
    /**
     * Handle returned by addValueEventListener, kept so that exact listener can be removed from
     * Data_fb on re-tap, OK, timeout or ondestroy.
     */
    ValueEventListener listener;
    /**
     * Created fresh on each confirmed request to post the 10-second timeout.
     */
    Handler handler;
    /**
     * Timeout task; assigned inside the postDelayed call, so removeCallbacks cancels exactly the
     * task that was posted.
     */
    Runnable runnable;
    /**
     * Confirmation or denial dialog currently held; a confirmation is built only while this is
     * null, and the exit paths set it back to null.
     */
    AlertDialog alert;
    /**
     * Transmitter of the latest request, replaced on each "Oui"; stopped on success, denial, OK,
     * timeout and ondestroy.
     */
    BeaconTransmitter beaconTransmitter;
    /**
     * Waiting dialog with the OK button, shown while the beacon advertises and dismissed by OK,
     * timeout or a validation result.
     */
    Dialog dialog_ble;
    /**
     * True from the tap until the request ends; it gates the confirmation, the opening toast and
     * the denial dialog, so a later result on a listener still attached only resets state without
     * a toast or dialog.
     */
    Boolean click=false;

    /**
     * Stores the list and context only; no database listener, timer or transmitter exists until a
     * row is tapped and confirmed.
     */
    public AdapterPorte(Context context,ArrayList<Porte> data) {
        portes=data;
        this.context=context;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false so RecyclerView adds the row itself while the parent still
        // supplies layout params; viewType is ignored and each row uses listeporte, matching
        // getItemViewType.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listeporte, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Fills one row and installs its tap handler; the values are copied into finals so the
        // anonymous listeners keep the values of this bind, and a rebind of a recycled holder
        // replaces the handler.
        final Porte m = portes.get(position);

        // idModule, site and rpi build the module path, uid and site build the validation path,
        // and idWireless with uid forms the beacon identifier.
        final String idModule = m.getId();
        final String name = m.getName();
        final String site = m.getSite();
        final String rpi = m.getRpi();
        final String uid=m.getUid();
        final String idWireless=m.getWireless();
        final String nomPorte=m.getPorte();
        final String nomPorte3=m.getPorte3();
        // Reset to VISIBLE first because a recycled holder may still carry GONE from a row with no
        // exit name.
        holder.nameSortie.setVisibility(View.VISIBLE);
        // nomPorte takes priority over nomPorte3, otherwise the label is hidden; for example porte
        // "" and porte3 "Sortie B" shows "Sortie B".
        if(!nomPorte.equals("")) {
            holder.nameSortie.setText(nomPorte);
        }else if(!nomPorte3.equals("")){
            holder.nameSortie.setText(nomPorte3);
        }else{
            holder.nameSortie.setVisibility(View.GONE);
        }
        holder.nameSite.setText("Site : "+site);
        // getLogoPorte, getCadena and getBacklinear supply drawable resource ids; the padlock set
        // here is the image tested when the row is tapped.
        holder.LogoPorte.setBackground(ContextCompat.getDrawable(context,
                m.getLogoPorte()));
        holder.Cadena.setBackground(ContextCompat.getDrawable(context,
                m.getCadena()));
        holder.NamePorte.setText(name);
        // The clickable area switches to back_click while a request waits and back_ble after it
        // ends; a rebind restores the value from the Porte.
        holder.liner_ble.setBackground(ContextCompat.getDrawable(context,
                m.getBacklinear()));


        // Starts a request only for closed rows; every branch below writes to the shared fields,
        // so a tap on another row takes over the request already tracked.
        holder.liner_ble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drawables loaded from the same resource share a ConstantState, so this holds
                // only when the padlock shows R.drawable.ferme; taps on rows with any other
                // padlock do nothing.
                if(holder.Cadena.getBackground().getConstantState()==ContextCompat.getDrawable(context,
                        R.drawable.ferme).getConstantState()){
                    // Detaches the earlier request's listener before writing "0" to its node, in
                    // that order, so the old listener does not receive that reset.
                    if(Data_fb!=null){
                        Data_fb.removeEventListener(listener);
                        Data_fb.setValue("0");
                    }
                // Must be true before the confirmation guard below, which builds the dialog only
                // while click is true.
                click=true;

                // Writes the site name to BleUsers/<uid>/action at tap time, before confirmation,
                // so answering "Non" does not undo this write.
                FirebaseDatabase.getInstance().getReference("BleUsers").child(uid).child("action").setValue(site);

                    // Output S1 is used when nomPorte is set, S3 when only nomPorte3 is; with both
                    // empty no dialog appears, yet the validation listener below is still
                    // attached.
                    if (!nomPorte.equals("")) {


                        // The message layout is inflated without a parent because setView hands it
                        // to the dialog, which provides the parent.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = inflater.inflate(R.layout.alert_dialog, null);
                        // Builds the question with door and site colored; for example nomPorte
                        // "Hall" and site "Nord" yields "Voulez vous vraiment ouvrir la porte Hall
                        // sur le site Nord ?" with both names in that red-orange.
                        final SpannableStringBuilder str = new SpannableStringBuilder();
                        SpannableString porte = new SpannableString(nomPorte);
                        // The span runs from 0 to the full name length so the whole name is
                        // colored; flag 0 applies no special span behavior.
                        porte.setSpan(new ForegroundColorSpan(Color.rgb(245, 80, 53)), 0, nomPorte.length(), 0);

                        SpannableString sit = new SpannableString(site);
                        sit.setSpan(new ForegroundColorSpan(Color.rgb(245, 80, 53)), 0, site.length(), 0);
                        str.append("Voulez vous vraiment ouvrir la porte ");
                        str.append(porte);
                        str.append(" sur le site ");
                        str.append(sit);
                        str.append(" ?");

                        alertDialog.setView(dialogView);
                        // With cancelable false here and outside touches disabled later, the
                        // dialog ends only through Oui or Non, whose handlers reset alert and
                        // click.
                        alertDialog.setCancelable(false);
                        alertDialog.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Records the signed-in user's display name under
                                // Liste_des_modules/<site>/<rpi>/<idModule>/S/S1/Personne; this
                                // requires a current Firebase user.
                                FirebaseDatabase.getInstance().getReference("Liste_des_modules" + "/" + site + "/" + rpi + "/" + idModule + "/S/S1/Personne").setValue(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());

                                dialog.dismiss();
                                // back_click marks the row as waiting until a result, OK or
                                // timeout restores back_ble.
                                holder.liner_ble.setBackground(ContextCompat.getDrawable(context,
                                        R.drawable.back_click));

                                // A new waiting dialog is built on each confirmation and kept in
                                // the shared field so the OK button, the timeout and the
                                // validation listener can all dismiss it.
                                dialog_ble = new Dialog(context);
                                dialog_ble.setContentView(R.layout.dialog_ble);
                                dialog_ble.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                Button oky = dialog_ble.findViewById(R.id.oky);

                                // OK cancels the request: resets flags and background, cancels the
                                // timeout so it cannot show the failure toast later, stops
                                // advertising, resets the validation node, detaches the listener
                                // and closes the dialog.
                                oky.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        click = false;
                                        alert = null;
                                        holder.liner_ble.setBackground(ContextCompat.getDrawable(context,
                                                R.drawable.back_ble));

                                        if (handler != null) {
                                            handler.removeCallbacks(runnable);
                                        }
                                        if (beaconTransmitter != null) {

                                            beaconTransmitter.stopAdvertising();
                                        }
                                        if (Data_fb != null) {
                                            // Reads the node once first because setValue would
                                            // create a missing node; only an existing node is
                                            // reset, and since the read completes later, the
                                            // persistent listener removed just below does not see
                                            // the "0".
                                            Data_fb.addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    if (dataSnapshot.exists()) {
                                                        Data_fb.setValue("0");

                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                        }

                                        if (Data_fb != null) {
                                            Data_fb.removeEventListener(listener);
                                        }
                                        dialog_ble.dismiss();
                                    }
                                });

                                // identifiant du beacon : "idWireless-uid" en ASCII
                                byte[] beaconUuid=(idWireless+"-"+uid).getBytes(StandardCharsets.US_ASCII);

                                // Identifier.fromBytes with littleEndian false keeps the bytes in
                                // the given order; the layout below reserves bytes 4 to 19,
                                // sixteen bytes, for the first identifier, then two bytes each for
                                // id2 "1" and id3 "5" and one byte for the power.
                                Beacon beacon = new Beacon.Builder()
                                        .setId1((Identifier.fromBytes(beaconUuid, 0, beaconUuid.length, false).toString()))
                                        .setId2("1")
                                        .setId3("5")
                                        .setManufacturer(0x0118)
                                        .setTxPower(-40)
                                        .setDataFields(Arrays.asList(new Long[]{0xFFl}))
                                        .build();
                                // Change the layout below for other beacon types
                                BeaconParser beaconParser = new BeaconParser()
                                        .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
                                // The callback only logs, so a start failure does not end the
                                // request; the 10-second timeout still closes it.
                                beaconTransmitter = new BeaconTransmitter(context, beaconParser);
                                beaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
                                    @Override
                                    public void onStartFailure(int errorCode) {
                                        Log.e("", "Advertisement start failed with code: " + errorCode);
                                    }

                                    @Override
                                    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                                        Log.i("", "Advertisement start succeeded.");
                                    }
                                });
                                // The no-argument Handler binds to the looper of the calling
                                // thread, here the UI thread running the dialog callback, so the
                                // timeout can touch views and dialogs.
                                handler = new Handler();

                                // Fires 10000 ms (10 s) after confirmation unless a validation
                                // result or OK removes it first; it then shows the failure toast
                                // and runs the same teardown as the OK button.
                                handler.postDelayed(runnable = new Runnable() {
                                    @Override
                                    public void run() {

                                                    Toast.makeText(context,"Connexion échouée..",Toast.LENGTH_LONG).show();
                                                    click=false;
                                                    alert=null;
                                                    holder.liner_ble.setBackground(ContextCompat.getDrawable(context,
                                                            R.drawable.back_ble));
                                               if(beaconTransmitter!=null){
                                                   beaconTransmitter.stopAdvertising();
                                               }

                                                    if (Data_fb != null) {
                                                        Data_fb.addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                if (dataSnapshot.exists()) {
                                                                    Data_fb.setValue("0");

                                                                }
                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {

                                                            }
                                                        });
                                                    }

                                                    if (Data_fb != null) {
                                                        Data_fb.removeEventListener(listener);
                                                    }
                                                    dialog_ble.dismiss();

                                    }
                                }, 10000);
                                // The waiting dialog can be closed only by OK, the timeout or a
                                // validation result, each of which also stops the beacon.
                                dialog_ble.setCanceledOnTouchOutside(false);
                                dialog_ble.setCancelable(false);
                                dialog_ble.show();

                            }
                        });

                        // Data_fb is used here without a null test because, by the time the user
                        // can tap, this same onClick has already assigned it to the validation
                        // node further down.
                        alertDialog.setNegativeButton("Non", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Data_fb.setValue("0");
                                dialog.dismiss();
                                alert=null;
                                holder.liner_ble.setBackground(ContextCompat.getDrawable(context,
                                        R.drawable.back_ble));
                                click=false;

                            }
                        });

                        // Showing Alert Message
                        if (alert == null && click == true) {
                            // click was set true just above, so this comes down to alert being
                            // null; a confirmation is only created when no other dialog is held in
                            // alert.
                            alert = alertDialog.create();
                            // Transparent window background lets the custom layout's own
                            // background show instead of the default frame.
                            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            // The dialog's buttons exist only once it is shown, so their styling
                            // runs in onShow rather than right after create.
                            alert.setOnShowListener( new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface arg0) {
                                    // dp to px with rounding: at density 2.0, 40 dp gives 40*2+0.5
                                    // = 80.5, cast to 80 px, and 5 dp gives 10.5, cast to 10 px.
                                    final float scale = context.getResources().getDisplayMetrics().density;

                                    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (40 * scale + 0.5f));
                                    int topMargin = (int) (5*scale +0.5f);

                                    // Applies 5 dp on the left and top only, separating the two
                                    // buttons from each other and from the message.
                                    buttonLayoutParams.setMargins(topMargin, topMargin, 0, 0);

                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackground(ContextCompat.getDrawable(context,
                                            R.drawable.back_but));
                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(alert.getButton(DialogInterface.BUTTON_POSITIVE).getTypeface(), Typeface.BOLD);

                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(buttonLayoutParams);

                                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setBackground(ContextCompat.getDrawable(context,
                                            R.drawable.back_but));
                                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
                                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(alert.getButton(DialogInterface.BUTTON_NEGATIVE).getTypeface(), Typeface.BOLD);
                                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setLayoutParams(buttonLayoutParams);


                                }
                            });

                            TextView alertText = dialogView.findViewById(R.id.alert_message);
                            // BufferType.SPANNABLE keeps the colored spans of the built message.
                            alertText.setText(str, TextView.BufferType.SPANNABLE);
                            alert.setCanceledOnTouchOutside(false);
                            if (!alert.isShowing()) {
                                // Size is applied after show() so it replaces the size the dialog
                                // computes on showing; 300 by 160 dp at density 3.0 gives 900 by
                                // 480 px.
                                alert.show();
                                final float scale = context.getResources().getDisplayMetrics().density;
                                alert.getWindow().setLayout((int)(300 * scale + 0.5f),(int)(160 * scale + 0.5f));
                            }
                        }
                    } else if (!nomPorte3.equals("")) {
                        // Same flow as the S1 branch, with an orange highlight and S3/Personne as
                        // the write target; the matching opening result for this branch is "13".
                        AlertDialog.Builder alertDialog3 = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                        LayoutInflater inflater2 = (LayoutInflater) context.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView3 = inflater2.inflate(R.layout.alert_dialog, null);
                        final SpannableStringBuilder str3 = new SpannableStringBuilder();
                        SpannableString porte3 = new SpannableString(nomPorte3);
                        // Orange span over the whole exit name, distinguishing this dialog from
                        // the S1 one.
                        porte3.setSpan(new ForegroundColorSpan(Color.rgb(230, 126, 34)), 0, nomPorte3.length(), 0);

                        SpannableString sit3 = new SpannableString(site);
                        sit3.setSpan(new ForegroundColorSpan(Color.rgb(230, 126, 34)), 0, site.length(), 0);
                        str3.append("Voulez vous vraiment ouvrir la porte ");
                        str3.append(porte3);
                        str3.append(" sur le site ");
                        str3.append(sit3);
                        str3.append(" ?");

                        alertDialog3.setView(dialogView3);
                        alertDialog3.setCancelable(false);
                        alertDialog3.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Names the user on output S3 of the same module path used by the
                                // S1 branch.
                                FirebaseDatabase.getInstance().getReference("Liste_des_modules" + "/" + site + "/" + rpi + "/" + idModule + "/S/S3/Personne").setValue(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());

                                dialog.dismiss();
                                holder.liner_ble.setBackground(ContextCompat.getDrawable(context,
                                        R.drawable.back_click));

                                // Replaces the shared waiting dialog, as in the S1 branch, so the
                                // later cleanup paths close this one.
                                dialog_ble = new Dialog(context);
                                dialog_ble.setContentView(R.layout.dialog_ble);
                                dialog_ble.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                Button oky = dialog_ble.findViewById(R.id.oky);

                                // Same cancel sequence as the S1 OK button: flags, background,
                                // timeout, beacon, node reset if present, listener removal,
                                // dismiss.
                                oky.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        click = false;
                                        alert = null;
                                        holder.liner_ble.setBackground(ContextCompat.getDrawable(context,
                                                R.drawable.back_ble));

                                        if (handler != null) {
                                            handler.removeCallbacks(runnable);
                                        }
                                        if (beaconTransmitter != null) {

                                            beaconTransmitter.stopAdvertising();
                                        }
                                        if (Data_fb != null) {
                                            Data_fb.addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    if (dataSnapshot.exists()) {
                                                        Data_fb.setValue("0");

                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                        }

                                        if (Data_fb != null) {
                                            Data_fb.removeEventListener(listener);
                                        }
                                        dialog_ble.dismiss();
                                    }
                                });
                                // Same identifier bytes as the S1 branch, so both outputs
                                // advertise the same beacon for a given wireless id and user.
                                byte[] beaconUuid=(idWireless+"-"+uid).getBytes(StandardCharsets.US_ASCII);

                                Beacon beacon = new Beacon.Builder()
                                        .setId1((Identifier.fromBytes(beaconUuid, 0, beaconUuid.length, false).toString()))
                                        .setId2("1")
                                        .setId3("5")
                                        .setManufacturer(0x0118)
                                        .setTxPower(-40)
                                        .setDataFields(Arrays.asList(new Long[]{0xFFl}))
                                        .build();
                                // Change the layout below for other beacon types
                                BeaconParser beaconParser = new BeaconParser()
                                        .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
                                // Replaces any earlier transmitter in the shared field; only the
                                // latest one is stopped by the cleanup paths.
                                beaconTransmitter = new BeaconTransmitter(context, beaconParser);
                                beaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
                                    @Override
                                    public void onStartFailure(int errorCode) {
                                        Log.e("", "Advertisement start failed with code: " + errorCode);
                                    }

                                    @Override
                                    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                                        Log.i("", "Advertisement start succeeded.");
                                    }
                                });

                                handler = new Handler();

                                // Same 10-second timeout and teardown as the S1 branch.
                                handler.postDelayed(runnable = new Runnable() {
                                    @Override
                                    public void run() {

                                        Toast.makeText(context,"Connexion échouée..",Toast.LENGTH_LONG).show();
                                        click=false;
                                        alert=null;
                                        holder.liner_ble.setBackground(ContextCompat.getDrawable(context,
                                                R.drawable.back_ble));
                                        if(beaconTransmitter!=null){
                                            beaconTransmitter.stopAdvertising();
                                        }

                                        if (Data_fb != null) {
                                            Data_fb.addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    if (dataSnapshot.exists()) {
                                                        Data_fb.setValue("0");
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });
                                        }

                                        if (Data_fb != null) {
                                            Data_fb.removeEventListener(listener);
                                        }
                                        dialog_ble.dismiss();

                                    }
                                }, 10000);
                                dialog_ble.setCanceledOnTouchOutside(false);
                                dialog_ble.setCancelable(false);
                                dialog_ble.show();

                            }
                        });

                        // Like the S1 "Non": resets the validation node, which is already assigned
                        // by the time the button can be tapped, and clears flags and background.
                        alertDialog3.setNegativeButton("Non", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Data_fb.setValue("0");
                                dialog.dismiss();
                                alert=null;
                                holder.liner_ble.setBackground(ContextCompat.getDrawable(context,
                                        R.drawable.back_ble));
                                click=false;
                            }
                        });

                        // Showing Alert Message
                        if (alert == null && click == true) {
                            // Same guard as the S1 branch: built only when no dialog is held in
                            // alert.
                            alert = alertDialog3.create();
                            alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            alert.setOnShowListener( new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface arg0) {
                                    final float scale = context.getResources().getDisplayMetrics().density;
                                    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (40 * scale + 0.5f));
                                    int topMargin = (int) (5*scale +0.5f);

                                    buttonLayoutParams.setMargins(topMargin, topMargin, 0, 0);

                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackground(ContextCompat.getDrawable(context, R.drawable.back_but));
                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(alert.getButton(DialogInterface.BUTTON_POSITIVE).getTypeface(), Typeface.BOLD);

                                    alert.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(buttonLayoutParams);

                                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setBackground(ContextCompat.getDrawable(context, R.drawable.back_but));
                                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.WHITE);
                                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTypeface(alert.getButton(DialogInterface.BUTTON_NEGATIVE).getTypeface(), Typeface.BOLD);
                                    alert.getButton(DialogInterface.BUTTON_NEGATIVE).setLayoutParams(buttonLayoutParams);

                                }
                            });
                            // The message view comes from this branch's own inflated layout, so
                            // the S3 text is not written into the S1 layout.
                            TextView alertText = (TextView) dialogView3.findViewById(R.id.alert_message);
                            alertText.setText(str3, TextView.BufferType.SPANNABLE);
                            alert.setCanceledOnTouchOutside(false);
                            if (!alert.isShowing()) {
                                alert.show();
                                final float scale = context.getResources().getDisplayMetrics().density;
                                // Same fixed 300 by 160 dp window size as the S1 confirmation.
                                alert.getWindow().setLayout((int)(300 * scale + 0.5f),(int)(160 * scale + 0.5f));
                            }
                        }

                    }

                    // "1" ou "13" : ouverture, "2" : accès refusé
                    Data_fb = FirebaseDatabase.getInstance().getReference("BleUsers" + "/" + uid + "/porteAutorisation" + "/" + site + "/" + idModule + "/validation");
                    // The listener is called with the node's current value right after attaching
                    // and then on each change; its handle is kept for later removal.
                    listener=Data_fb.addValueEventListener(new ValueEventListener() {
                                @Override
                                public void onDataChange (DataSnapshot dataSnapshot){

                                    // toString turns a stored number or string into text, so a
                                    // stored 13, numeric or text, both yield "13".
                                    if (dataSnapshot.exists()) {
                                        String etat = dataSnapshot.getValue().toString();
                                        Log.d("etatttttttt", etat);
                                        Log.d("moduleee", idModule);

                                        // Outcome dispatch: "1" opens only rows with nomPorte,
                                        // "13" only rows with nomPorte3, "2" shows denial, "0" is
                                        // ignored; for example "13" on a row with nomPorte "Hall"
                                        // matches no branch.
                                        if (etat.equals("1") && !nomPorte.equals("")) {
                                            // Success cleanup cancels the timeout, closes the
                                            // waiting dialog and stops the beacon but leaves this
                                            // listener attached, so later values still arrive with
                                            // click false.
                                            if (handler != null) {
                                                handler.removeCallbacks(runnable);
                                            }

                                            if (dialog_ble != null) {
                                                if (dialog_ble.isShowing()) {
                                                    dialog_ble.dismiss();
                                                }
                                            }

                                            if (beaconTransmitter != null) {
                                                beaconTransmitter.stopAdvertising();
                                            }
                                            // The toast appears only while the request is active,
                                            // so a "1" arriving after OK or success stays silent.
                                            if(click){

                                                Toast.makeText(context, "Ouverture de la porte..", Toast.LENGTH_SHORT).show();
                                            }
                                            // Writing "0" calls this listener again with "0",
                                            // which lands in the empty last branch: "1", cleanup,
                                            // "0", nothing more.
                                            Data_fb.setValue("0");
                                            alert = null;

                                            holder.liner_ble.setBackground(ContextCompat.getDrawable(context,
                                                    R.drawable.back_ble));

                                            click = false;
                                        } else if (etat.equals("2") && !nomPorte.equals("")) {
                                            // accès refusé
                                            Log.d("validdddd", etat);
                                            if (handler != null) {
                                                handler.removeCallbacks(runnable);
                                            }

                                            if (dialog_ble != null) {
                                                if (dialog_ble.isShowing()) {
                                                    dialog_ble.dismiss();
                                                }
                                            }

                                            if (beaconTransmitter != null) {
                                                beaconTransmitter.stopAdvertising();
                                            }
                                                // Denial dialog with a single "Fermer" button and a
                                                // fixed message instead of the colored question.
                                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                                                LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                                                        Context.LAYOUT_INFLATER_SERVICE);
                                                final View dialogView = inflater.inflate(R.layout.alert_dialog, null);

                                                alertDialog.setView(dialogView);
                                                alertDialog.setCancelable(false);
                                                // Fermer writes "0", restores the row and clears
                                                // alert and click, leaving the listener attached.
                                                alertDialog.setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        Data_fb.setValue("0");
                                                        dialog.dismiss();
                                                        holder.liner_ble.setBackground(ContextCompat.getDrawable(context,
                                                                R.drawable.back_ble));
                                                        alert = null;
                                                        click = false;
                                                    }
                                                });

                                                // Showing Alert Message
                                                if (click) {
                                                    alert = alertDialog.create();

                                                    alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                    // Only the positive button exists here, so only it
                                                    // is styled.
                                                    alert.setOnShowListener( new DialogInterface.OnShowListener() {
                                                        @Override
                                                        public void onShow(DialogInterface arg0) {

                                                            final float scale = context.getResources().getDisplayMetrics().density;

                                                            LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (40 * scale + 0.5f));
                                                            int topMargin = (int) (5*scale +0.5f);

                                                            buttonLayoutParams.setMargins(topMargin, topMargin, 0, 0);

                                                            alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackground(ContextCompat.getDrawable(context,
                                                                    R.drawable.back_but));
                                                            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                                                            alert.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                                                            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(alert.getButton(DialogInterface.BUTTON_POSITIVE).getTypeface(), Typeface.BOLD);

                                                            alert.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(buttonLayoutParams);
                                                        }
                                                    });
                                                    TextView alertText = dialogView.findViewById(R.id.alert_message);
                                                    // Message margins of 10 dp on the sides and 20 dp on
                                                    // top; at density 2.0 that is 20 px and 40 px.
                                                    LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                    final float scale = context.getResources().getDisplayMetrics().density;
                                                        int leftRightMargin = (int) (10  * scale + 0.5f);
                                                    int topBottomMargin = (int) (20 * scale + 0.5f);
                                                    textLayoutParams.setMargins(leftRightMargin, topBottomMargin, leftRightMargin, 0);
                                                    textLayoutParams.gravity = Gravity.CENTER;
                                                    alertText.setLayoutParams(textLayoutParams);
                                                    alertText.setText("Accès non autorisé\nVérifiez vos plages horaires");
                                                    alertText.setGravity(Gravity.CENTER);
                                                    alert.setCanceledOnTouchOutside(false);
                                                    if (!alert.isShowing()) {
                                                        // Shown only if this newly created dialog is not
                                                        // already on screen, then sized like the
                                                        // confirmation.
                                                        alert.show();

                                                        final float scale2 = context.getResources().getDisplayMetrics().density;
                                                        alert.getWindow().setLayout((int)(300 * scale2 + 0.5f),(int)(160 * scale2 + 0.5f));
                                                    }
                                                }
                                            }
                                        else if (etat.equals("13") && !nomPorte3.equals("")) {
                                            if (handler != null) {
                                                handler.removeCallbacks(runnable);
                                            }

                                            if (dialog_ble != null) {
                                                if (dialog_ble.isShowing()) {
                                                    dialog_ble.dismiss();
                                                }
                                            }

                                            if (beaconTransmitter != null) {
                                                beaconTransmitter.stopAdvertising();
                                            }

                                            if(click){

                                                Toast.makeText(context, "Ouverture de la porte..", Toast.LENGTH_SHORT).show();
                                            }
                                            // As in the "1" branch, this write produces a "0"
                                            // callback that matches only the empty branch.
                                            Data_fb.setValue("0");
                                            alert = null;

                                            holder.liner_ble.setBackground(ContextCompat.getDrawable(context,
                                                    R.drawable.back_ble));

                                            click = false;
                                        } else if (etat.equals("2") && !nomPorte3.equals("")) {
                                            // accès refusé
                                            Log.d("validdddd", etat);
                                            if (handler != null) {
                                                handler.removeCallbacks(runnable);
                                            }

                                            if (dialog_ble != null) {
                                                if (dialog_ble.isShowing()) {
                                                    dialog_ble.dismiss();
                                                }
                                            }

                                            if (beaconTransmitter != null) {
                                                beaconTransmitter.stopAdvertising();
                                            }
                                            // Same denial dialog as the S1 case, built from a
                                            // separate inflated layout.
                                            AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                                                    Context.LAYOUT_INFLATER_SERVICE);
                                            final View dialogView = inflater.inflate(R.layout.alert_dialog, null);

                                            alertDialog2.setView(dialogView);
                                            alertDialog2.setCancelable(false);
                                            alertDialog2.setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                    Data_fb.setValue("0");
                                                    dialog.dismiss();
                                                    holder.liner_ble.setBackground(ContextCompat.getDrawable(context,
                                                            R.drawable.back_ble));
                                                    alert = null;
                                                    click = false;

                                                }
                                            });

                                            // Showing Alert Message
                                            if (click) {
                                                // Same click gate as the S1 denial: no dialog once
                                                // the request has ended.
                                                alert = alertDialog2.create();

                                                alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                                alert.setOnShowListener( new DialogInterface.OnShowListener() {
                                                    @Override
                                                    public void onShow(DialogInterface arg0) {
                                                        final float scale3 = context.getResources().getDisplayMetrics().density;

                                                        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (40 * scale3 + 0.5f));
                                                        int topMargin = (int) (5*scale3 +0.5f);

                                                        buttonLayoutParams.setMargins(topMargin, topMargin, 0, 0);

                                                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackground(ContextCompat.getDrawable(context,
                                                                R.drawable.back_but));
                                                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.WHITE);
                                                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                                                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(alert.getButton(DialogInterface.BUTTON_POSITIVE).getTypeface(), Typeface.BOLD);

                                                        alert.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(buttonLayoutParams);
                                                    }
                                                });
                                                TextView alertText = dialogView.findViewById(R.id.alert_message);
                                                LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                final float scale = context.getResources().getDisplayMetrics().density;
                                                int leftRightMargin = (int) (10  * scale + 0.5f);
                                                int topBottomMargin = (int) (20 * scale + 0.5f);
                                                textLayoutParams.setMargins(leftRightMargin, topBottomMargin, leftRightMargin, 0);
                                                textLayoutParams.gravity = Gravity.CENTER;
                                                alertText.setLayoutParams(textLayoutParams);
                                                alertText.setText("Accès non autorisé\nVérifiez vos plages horaires");
                                                alertText.setGravity(Gravity.CENTER);
                                                alert.setCanceledOnTouchOutside(false);
                                                if (!alert.isShowing()) {
                                                    alert.show();

                                                    final float scale2 = context.getResources().getDisplayMetrics().density;
                                                    alert.getWindow().setLayout((int)(300 * scale2 + 0.5f),(int)(160 * scale2 + 0.5f));
                                                }
                                            }
                                        } else if (etat.equals("0")) {

                                        }
                                    }
                                }

                                // Read failures are ignored; the request then ends only through OK
                                // or the 10-second timeout.
                                @Override
                                public void onCancelled (DatabaseError databaseError){

                                }
                                });

                        }
                    }
                });

    }

    @Override
    public int getItemCount() {
        // One row per Porte, counted from the caller's list at each call.
        return portes.size();
    }

    /**
     * Caches the row's views once per inflated layout so binds avoid repeated findViewById calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView NamePorte;
        public ImageView LogoPorte;
        public ImageView Cadena;
        public TextView nameSite;
        public RelativeLayout liner_ble;
        public TextView nameSortie;

        public ViewHolder(View view) {
            super(view);
            NamePorte = view.findViewById(R.id.name_porte);
            LogoPorte = view.findViewById(R.id.logo_porte);
            Cadena = view.findViewById(R.id.logo_cadena);
            nameSite = view.findViewById(R.id.name_site);
            liner_ble=view.findViewById(R.id.linear_ble);
            nameSortie=view.findViewById(R.id.name_sortie);
        }
    }

    /**
     * Teardown for the owner to call: cancels the timeout, stops advertising, resets the
     * validation node if present and detaches the listener; each step is skipped while its field
     * is null, for example before any tap, and open dialogs, click and alert are left as they are.
     */
    public void ondestroy(){

        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        if(beaconTransmitter!=null){
            beaconTransmitter.stopAdvertising();
        }
        if (Data_fb != null) {
            // The existence read avoids creating the node; its callback runs after the listener
            // removal below, so that listener does not see the "0".
            Data_fb.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        Data_fb.setValue("0");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        if (Data_fb != null) {
            Data_fb.removeEventListener(listener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the layout id as the view type, so all rows share one type and onCreateViewHolder
        // inflates listeporte for each.
        return R.layout.listeporte;
    }
}
