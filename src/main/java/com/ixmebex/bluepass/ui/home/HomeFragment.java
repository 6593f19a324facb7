/*
 * Scans for nearby Bluetooth LE devices for a fixed period, then uses Firebase Realtime Database
 * to show which of the found wireless modules open doors this device is allowed to use, and marks
 * the site's other modules as unavailable. The entry point is scanLeDevice(true). It clears the
 * per-scan lists, starts the scanner and posts scanEnd after SCAN_PERIOD. scanEnd chains three
 * listeners: the site status node, then the site's Liste_des_wireless node, then the device's
 * porteAutorisation node. The last one rebuilds the adapter's list and, through watch/unwatch,
 * registers per-module watchers that copy live module state back into porteAutorisation, which
 * fires it again. The lists liste_module, liste_wireless, liste_sortie, liste_nom, liste_type and
 * status are parallel and are read by index throughout. onDestroyView removes the receiver, the
 * pending callbacks, the scan and every listener.
 */
package com.ixmebex.bluepass.ui.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmebex.bluepass.Adapter.AdapterPorte;
import com.ixmebex.bluepass.MainActivity;
import com.ixmebex.bluepass.R;
import com.ixmebex.bluepass.Structure.Porte;
import com.ixmebex.bluepass.GestionSalle;
import com.ixmebex.bluepass.ChangeSite;
import com.baoyz.widget.PullRefreshLayout;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconTransmitter;

/**
 * Home screen fragment holding the view references, the Firebase references with the listener
 * attached to each, and the parallel lists rebuilt after every scan; every callback here runs on
 * the main thread and mutates these fields directly.
 */
public class HomeFragment extends Fragment {

    private HomeViewModel homeViewModel;
    AdapterPorte adapter;
    RecyclerView recyclerView;
    TextView no_porte;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place and followed by
     * notifyDataSetChanged, so assigning a new list here would leave the adapter showing the old
     * one.
     */
    List<Porte> list;
    ImageView logout;
    LinearLayout change_site;
    LinearLayout salle;
    LinearLayout relativ;
    TextView user_name;
    ImageView user_image;
    /**
     * Current listener on dref, kept so it can be removed before a new one is attached; without
     * the removal each scan would stack another listener on the same node.
     */
    ValueEventListener listen;
    DatabaseReference dref;
    /**
     * Reference to the site's Liste_des_wireless node; paired with wirelessListener for removal in
     * scanEnd, in scanLeDevice and in the status callback.
     */
    DatabaseReference wirelessRef;
    /**
     * ANDROID_ID of this device, used as the key under BleUsers in every per-device database path.
     */
    String id_android;
    TextView sitename;
    /**
     * Site name taken from the launching intent's "sitname" extra; it is part of every
     * Liste_des_modules and authorization path, and it is forwarded to GestionSalle.
     */
    String site;
    AlertDialog alert;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Request code for the system enable-Bluetooth dialog; onActivityResult starts a scan only
     * when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 55;
    Dialog dialog_ble;
    BeaconTransmitter beaconTransmitter;
    TextView scanning;
    ProgressBar progress;
    PullRefreshLayout pullRefresh;
    LinearLayout linear;
    /**
     * Empty task that is only ever removed from handler, in onDestroyView and when Bluetooth turns
     * off.
     */
    private Runnable runnable;
    /**
     * End-of-scan task, rebuilt on every scanLeDevice call; it is kept in a field so a later call,
     * onDestroyView or the Bluetooth-off receiver can cancel it before it runs.
     */
    Runnable scanEnd;
    String userId;
    /**
     * Scan length in milliseconds; scanEnd runs 5000 ms after scanLeDevice(true), so devices found
     * in that window are the only ones matched.
     */
    private static long SCAN_PERIOD = 5000;
    /**
     * Set false at the start of each porteAutorisation pass and true once an authorized door
     * matches a scanned module; together with offline it decides whether the empty-state text is
     * shown.
     */
    Boolean porte=false;
    /**
     * True from the start of a scan until scanEnd runs or scanLeDevice(false) is called.
     */
    private Boolean Scanning=false;
    private Handler handler;
    /**
     * Null until the first scanLeDevice call; the null checks before removeCallbacks rely on this.
     */
    private Handler scanHandler=null;
    public static final int REQUEST_BT_PERMISSIONS = 0;
    /**
     * Distinct device names seen in the current scan; each name is used as a child key of
     * Liste_des_wireless.
     */
    ArrayList<String> devices=new ArrayList<>();
    /**
     * The five lists from here down, together with status, are filled together in the wireless
     * listener, so index i in each describes the same matched device; any change must keep them
     * the same length.
     */
    ArrayList<String> liste_module=new ArrayList<>();
    ArrayList<String> liste_wireless=new ArrayList<>();
    ArrayList<String> liste_sortie=new ArrayList<>();
    ArrayList<String> liste_nom=new ArrayList<>();
    ArrayList<String> liste_type=new ArrayList<>();
    int i=0;
    Boolean clicked=false;
    /**
     * Keys of modules shown as unavailable, parallel to offlinenom, which holds their display
     * names; removals must use the same index in both lists.
     */
    ArrayList<String> offline=new ArrayList<>();
    ArrayList<String> offlinenom=new ArrayList<>();
    /**
     * Per matched device, "0" until a porteAutorisation entry matches it, then "1"; read after
     * each pass to move devices in or out of the offline lists.
     */
    ArrayList<String> status=new ArrayList<>();
    /**
     * True during the 2-second window after a first back press; a second press inside it finishes
     * the activity.
     */
    boolean doubleBackToExitPressedOnce = false;
    ValueEventListener wirelessListener;
    DatabaseReference statusRef;
    ValueEventListener statusListener;
    /**
     * Parallel to watchedListeners: entry w is the reference that listener w is attached to, so
     * unwatch can detach them pairwise.
     */
    ArrayList<DatabaseReference> watchedReferences=new ArrayList<>();
    ArrayList<ValueEventListener> watchedListeners=new ArrayList<>();

    /**
     * Builds the view, wires the buttons, writes the last sign-in time for this device, and then
     * either requests location permission or moves on to the Bluetooth check that leads to the
     * first scan.
     */
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Read before any database write, because the BleUsers path below is keyed by it.
        id_android = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // The launching intent must carry extras that include "sitname"; getExtras() returns null
        // for an intent without extras, and this chained call would then throw.
        site = getActivity().getIntent().getExtras().getString("sitname");
        relativ = view.findViewById(R.id.relativ);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Listens for adapter on/off changes while the view exists; it must stay paired with the
        // unregisterReceiver call in onDestroyView.
        requireActivity().registerReceiver(mReceiver , filter);
        logout = view.findViewById(R.id.logout);
        user_name = view.findViewById(R.id.name_login);
        user_image = view.findViewById(R.id.image_login);
        sitename = view.findViewById(R.id.sitename);
        sitename.setText(site);
        final FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // Assumes a user is already signed in, since getCurrentUser() returns null otherwise and
        // the uid could not be read.
        userId = mAuth.getCurrentUser().getUid();
        final long lastSignInTimestamp = FirebaseAuth.getInstance().getCurrentUser().getMetadata().getLastSignInTimestamp();
        // Stores the user's last sign-in time under BleUsers/<ANDROID_ID>/lastSignInTime, so the
        // record is per device rather than per user.
        FirebaseDatabase.getInstance().getReference().child("BleUsers").child(id_android).child("lastSignInTime").setValue(lastSignInTimestamp);
        change_site = view.findViewById(R.id.change);
        salle = view.findViewById(R.id.salle);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator( new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        list = new ArrayList<>();
        // The adapter is given the same list instance that the listeners later clear and refill.
        adapter = new AdapterPorte(getActivity(), (ArrayList<Porte>) list);
        recyclerView.setAdapter(adapter);
        no_porte = view.findViewById(R.id.no_carte);
        no_porte.setVisibility(View.GONE);
        scanning = view.findViewById(R.id.scanning);
        progress = view.findViewById(R.id.progress);
        pullRefresh = view.findViewById(R.id.refresh);
        // The spinner color is applied with MULTIPLY, so the drawable's own shading is tinted
        // rather than replaced.
        progress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF5722"), PorterDuff.Mode.MULTIPLY);
        // Created on the main thread during view creation, so posts to it run on the UI thread.
        handler=new Handler();
        linear = view.findViewById(R.id.linear);
        linear.setVisibility(View.GONE);
        // Empty body; it exists only so later removeCallbacks calls have a target.
        runnable = new Runnable() {
            @Override
            public void run() {

            }
        };

        // Picasso loads the profile photo; an exception thrown while starting the load falls back
        // to the default person image.
        if(mAuth.getCurrentUser()!=null){
            try {

                Picasso.get().load(mAuth.getCurrentUser().getPhotoUrl()).into(user_image);
            }catch (Exception e){
                user_image.setImageResource(R.drawable.person);
            }
            // getPhotoUrl() returns null for accounts without a photo; toString() then throws, and
            // the catch shows the default image as well.
            try {

                Log.d("user",mAuth.getCurrentUser().getPhotoUrl().toString());
            }catch (NullPointerException e){

                    user_image.setImageResource(R.drawable.person);

            }
            user_name.setText(FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        }
        pullRefresh.setColor(getResources().getColor(R.color.holo));
        // Pull-to-refresh simply runs a new scan; scanLeDevice cancels any pending scanEnd first,
        // so pulling during a scan restarts the 5-second timer instead of running two.
        pullRefresh.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scanLeDevice(true);
            }
        });
        // Opens ChangeSite in a cleared task and finishes this activity, so the back button does
        // not return to the old site.
        change_site.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ChangeSite.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startActivity(intent);
                getActivity().finish();
            }
        });
        // Sign-out is asynchronous; MainActivity is started only in the completion callback, and
        // the activity is captured into a local first so the callback uses that same instance.
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity activity = getActivity();
                AuthUI.getInstance()
                        .signOut(activity)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            public void onComplete(Task<Void> task) {
                                activity.startActivity(new Intent(activity, MainActivity.class));
                                activity.finish();
                            }
                        });
            }
        });
        // Opens GestionSalle with the current site and clears the task, mirroring the change-site
        // button.
        salle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), GestionSalle.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("sitname",site);
                startActivity(intent);
                getActivity().finish();
            }
        });
        // Returns null on devices without Bluetooth; every later use checks for that case.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Fine location is required before BLE scans return results on current Android versions;
        // without it the permission is requested with code 2, and onRequestPermissionsResult
        // repeats the Bluetooth branch below once it is granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            askForLocationPermission();
        }
        else {
            // No adapter means no Bluetooth hardware: only a toast is shown and no scan is
            // started.
            if (bluetoothAdapter == null) {
                Toast.makeText(getActivity(), "Bluetooth non activé", Toast.LENGTH_SHORT).show();
            } else {
                // Bluetooth is present but off: the empty-state text is shown and the system is
                // asked to enable it, and onActivityResult starts the scan if the user agrees.
                if (!bluetoothAdapter.isEnabled()) {
                    no_porte.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), "Bluetooth non activé", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent, REQUEST_CODE_ENABLE_BLUETOOTH);
                } else {
                    scanLeDevice(true);
                }


            }

        }
        // The root view must be focusable and focused to receive key events, otherwise the
        // back-press listener below never fires.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN of BACK is handled, so the matching ACTION_UP does not count as
                // a second press. Example: a press at 0 s sets the flag, a press at 1.5 s finishes
                // the activity, but a press at 2.5 s only shows the toast again because the flag
                // was cleared at 2 s.
                if (keyCode == KeyEvent.KEYCODE_BACK&& event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (doubleBackToExitPressedOnce) {
                        getActivity().finish();
                        return true;
                    }
                    doubleBackToExitPressedOnce = true;
                    Toast.makeText(getActivity(), "Veuillez faire appuyer/glisser le doigt à nouveau", Toast.LENGTH_SHORT).show();
                    // Posted to the main looper so the flag reset runs on the same thread as the
                    // key handling.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override

                        public void run() {
                            doubleBackToExitPressedOnce = false;
                        }
                    }, 2000);
                    // Returning true consumes the first press, so the host activity does not
                    // handle back by itself.
                    return true;
                }
                return false;
            }
        });
        return view;
    }
    /**
     * Any non-OK result, whatever its request code, shows the explanation snackbar, whose action
     * asks again; an OK result starts a scan only for the enable-Bluetooth request.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH) {
                Toast.makeText(getActivity(), "Bluetooth activé", Toast.LENGTH_SHORT).show();
                scanLeDevice(true);
            }}
        else {
            explain();
        }
    }

    /**
     * Despite its name, this asks the user to turn Bluetooth on through the system dialog, and the
     * answer comes back through onActivityResult.
     */
    private void askForPermission() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, REQUEST_CODE_ENABLE_BLUETOOTH);
    }

    /**
     * The snackbar is indefinite, so it stays until its action is used; the action reopens the
     * enable-Bluetooth dialog.
     */
    private void explain() {
        Snackbar snackbar = Snackbar.make(relativ, "Cette permission est nécessaire pour utiliser l'application", Snackbar.LENGTH_INDEFINITE)
                .setAction("Activer", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        askForPermission();
                    }
                });

        snackbar.show();
    }

    /**
     * Only request code 2, the location request, is handled. An empty grantResults, which is what
     * a cancelled request returns, leaves the screen unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length == 0) break;
                // Once granted, this repeats the same Bluetooth check as onCreateView, so the
                // first scan starts here instead of there.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (bluetoothAdapter == null) {
                        Toast.makeText(getActivity(), "Bluetooth non activé", Toast.LENGTH_SHORT).show();
                    } else {
                        if (!bluetoothAdapter.isEnabled()) {
                            no_porte.setVisibility(View.VISIBLE);
                            Toast.makeText(getActivity(), "Bluetooth non activé", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(intent, REQUEST_CODE_ENABLE_BLUETOOTH);
                        } else {
                            scanLeDevice(true);
                        }


                    }
                }
                else{
                    // shouldShowRequestPermissionRationale returns false after the user has chosen
                    // not to be asked again, so the only way left is the app settings screen;
                    // otherwise the user may be asked again.
                    if (!shouldShowRequestPermissionRationale(permissions[0])) {
                        displayOptions();

                    } else {
                        explainLocationPermission();

                    }
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Order of teardown: unregister the receiver added in onCreateView, cancel pending tasks so
     * scanEnd cannot touch destroyed views, stop the scan and remove the three chained listeners
     * through scanLeDevice(false), then detach every per-module watcher.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        requireActivity().unregisterReceiver(mReceiver);
        adapter.ondestroy();
        handler.removeCallbacks(runnable);
        if(scanHandler!=null){
            scanHandler.removeCallbacks(scanEnd);
        }
        linear.setVisibility(View.GONE);

        scanLeDevice(false);
        unwatch();
    }

    /**
     * addValueEventListener returns the listener it was given, and storing it at the same index as
     * its reference is what lets unwatch detach the pair later.
     */
    private void watch(DatabaseReference reference, ValueEventListener listener) {
        watchedReferences.add(reference);
        watchedListeners.add(reference.addValueEventListener(listener));
    }

    /**
     * Detaches every registered watcher and empties both lists. It is called at the start of each
     * porteAutorisation pass, so watchers from the previous pass do not pile up as that listener
     * fires repeatedly.
     */
    private void unwatch() {
        for (int w = 0; w < watchedReferences.size(); w++) {
            watchedReferences.get(w).removeEventListener(watchedListeners.get(w));
        }
        watchedReferences.clear();
        watchedListeners.clear();
    }

    /**
     * Scanner callback that only collects names into devices; the matching against the database
     * waits until scanEnd, after the scan period.
     */
    private ScanCallback mLeScanCallback=new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Devices without an advertised name are ignored, because the name is the only key
            // used for lookup.
            if(result.getDevice().getName()!=null){

                Log.d("nameeeeeeeee",result.getDevice().getName());
                String name=result.getDevice().getName();
                // names with characters that are invalid in database keys are skipped
                if(!devices.contains(name) && !name.contains(".") && !name.contains("#") && !name.contains("$")&& !name.contains("[")&& !name.contains("]")){
                    devices.add(name);
                }

            }

        }

        // Batch results and scan failures only call super, so no devices are added; after a failed
        // scan, scanEnd finds no matches and can at most list modules as offline.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Starts or stops a scan. Both paths first cancel the pending scanEnd and detach the status,
     * wireless and porteAutorisation listeners, so at most one chain is attached at a time. Only
     * enable=true posts scanEnd, which later attaches them again.
     */
    private void scanLeDevice(final boolean enable) {
        // getBluetoothLeScanner() gives null when the adapter is missing, and also while Bluetooth
        // is off, so the scanner is checked before each use.
        final BluetoothLeScanner bluetoothLeScanner =
                bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        // Cancelling here means a second call before the period ends replaces the pending
        // end-of-scan task instead of adding another.
        if(scanHandler!=null){
            scanHandler.removeCallbacks(scanEnd);
        }
        // A new handler and task are created on every call, so scanEnd always refers to the latest
        // task and its captured scanner.
        scanHandler=new Handler();
        // after the scan period, stop scanning and match the found devices against the site's modules
        scanEnd = new Runnable() {
            @Override
            public void run() {
                // Stops scanning first, so the devices list is stable while the database callbacks
                // below read it.
                Scanning=false;
                if(bluetoothLeScanner!=null){

                    bluetoothLeScanner.stopScan(mLeScanCallback);}

                // Hides the scanning indicator and stops the pull-to-refresh spinner that
                // scanLeDevice(true) started.
                linear.setVisibility(View.GONE);
                pullRefresh.setRefreshing(false);
                // Removes any listeners left from an earlier scan before the chain is attached
                // again below, so each node keeps a single listener.
                if(dref!=null){

                    dref.removeEventListener(listen);}
                if(wirelessRef!=null){

                    wirelessRef.removeEventListener(wirelessListener);}
                if(statusRef!=null){


                    statusRef.removeEventListener(statusListener);

                }
                for(int i=0;i<devices.size();i++){
                    Log.d("devicee",devices.get(i));
                }
                // Site authorization status for this device; only the value "1" lets the chain go
                // on, while any other value or a missing node empties the list and shows the
                // empty-state text.
                statusRef=FirebaseDatabase.getInstance().getReference("BleUsers/"+id_android+"/siteAutorisation/"+site+"/status/");
                statusListener=statusRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        if(dataSnapshot.exists()){
                            // The value is compared as text, so a stored number 1 and a stored
                            // string "1" both pass.
                            String statuss=dataSnapshot.getValue().toString();
                            if(statuss.equals("1")){

                                // This status listener can fire again whenever the node changes,
                                // so the wireless listener from a previous firing is removed
                                // before a new one is attached.
                                if(wirelessRef!=null){
                                    wirelessRef.removeEventListener(wirelessListener);
                                }
                                // Children of Liste_des_wireless are keyed by the advertised
                                // device name, which is how scanned names are looked up.
                                wirelessRef=FirebaseDatabase.getInstance().getReference("Liste_des_modules/"+site).child("Liste_des_wireless");
                                wirelessListener=wirelessRef.addValueEventListener(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        if (dataSnapshot.exists()) {
                                            // Every wireless callback rebuilds all the parallel
                                            // lists from scratch, so entries from a previous
                                            // firing never mix with the new ones.
                                            liste_module.clear();
                                            liste_wireless.clear();
                                            liste_sortie.clear();
                                            liste_nom.clear();
                                            liste_type.clear();
                                            offline.clear();
                                            offlinenom.clear();
                                            status.clear();
                                            // Keeps only scanned devices known to the site, in
                                            // scan order. Example: devices ["A1","X9"] where only
                                            // A1 exists under Liste_des_wireless gives one entry
                                            // at index 0, holding A1's module, relais, nom and
                                            // type with status "0".
                                            for (int u=0;u<devices.size();u++) {

                                                if(dataSnapshot.child(devices.get(u)).exists()) {

                                                    // A matched entry needs module, relais, nom and type
                                                    // children; getValue() on a missing child returns
                                                    // null and toString() would then throw.
                                                    liste_module.add(dataSnapshot.child(devices.get(u)).child("module").getValue().toString());
                                                    liste_wireless.add(devices.get(u));
                                                    liste_sortie.add(dataSnapshot.child(devices.get(u)).child("relais").getValue().toString());

                                                    liste_nom.add(dataSnapshot.child(devices.get(u)).child("nom").getValue().toString());

                                                    liste_type.add(dataSnapshot.child(devices.get(u)).child("type").getValue().toString());
                                                    status.add("0");

                                                }
                                            }
                                            // Every other site module whose key is shorter than 3
                                            // characters, was not scanned and whose type is not
                                            // "rfid" is listed as offline. Example: key "B2" not
                                            // seen in the scan becomes offline, while key "ABC" is
                                            // skipped whatever its state. Each such entry needs
                                            // type and nom children.
                                            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                                if (snapshot.getKey().length()<3&&!liste_wireless.contains(snapshot.getKey())&&!snapshot.child("type").getValue().toString().equals("rfid"))
                                                {
                                                    offline.add(snapshot.getKey());

                                                    offlinenom.add(snapshot.child("nom").getValue().toString());

                                                }
                                            }

                                            // Replaces the porteAutorisation listener, since the
                                            // wireless listener can also fire more than once.
                                            if (dref != null) {
                                                dref.removeEventListener(listen);
                                            }
                                            // Doors this device is authorized for at this site,
                                            // keyed by module id; the watchers below also write
                                            // mirrored state into this node.
                                            dref = FirebaseDatabase.getInstance().getReference("BleUsers/" + id_android + "/porteAutorisation/" + site);
                                            listen = dref.addValueEventListener(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                    // Runs first on every pass: the watchers of the
                                                    // previous pass are detached before this pass
                                                    // registers its own.
                                                    unwatch();
                                                    if (dataSnapshot.exists()) {
                                                        // The list and porte are reset on each pass, but
                                                        // status and offline are carried over from the
                                                        // wireless listener and earlier passes.
                                                        list.clear();
                                                        porte = false;
                                                        // Every authorization entry is checked against every
                                                        // matched index, so a module id shared by two
                                                        // scanned devices produces two rows.
                                                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                                            final String id_module = snapshot.getKey();
                                                            for (int i = 0; i < liste_module.size(); i++) {
                                                                // Output S1 row: the matched device's relais must be
                                                                // "S1", the entry must have etat, and the type must
                                                                // not be "rfid"; marking status "1" keeps this
                                                                // device out of the offline rows.
                                                                if (id_module.equals(liste_module.get(i)) && liste_sortie.get(i).equals("S1") && snapshot.child("etat").exists() && !liste_type.get(i).equals("rfid")) {
                                                                    porte = true;
                                                                    status.set(i,"1");
                                                                    no_porte.setVisibility(View.GONE);
                                                                    // rpi and namePorte must exist once etat does; rpi
                                                                    // is the middle segment of every module path watched
                                                                    // below.
                                                                    final String rpi = snapshot.child("rpi").getValue().toString();
                                                                    String porte_name = snapshot.child("namePorte").getValue().toString();
                                                                    final String module_nom = liste_nom.get(i);
                                                                    String state = snapshot.child("etat").getValue().toString();
                                                                    // The first icon comes from etatS2 and etatPorte,
                                                                    // the second from etat: "0"/"10" gives ferme and
                                                                    // "1"/"11" gives ouvert. Example: etat "10", etatS2
                                                                    // "0", etatPorte "H" gives porteouvert with ferme.
                                                                    if (snapshot.child("etatPorte").exists() && snapshot.child("etatS2").exists()) {
                                                                        String contact2 = snapshot.child("etatS2").getValue().toString();
                                                                        String rfid_state = snapshot.child("etatPorte").getValue().toString();
                                                                        // An etatS2 of "1" or "11" always shows door_forced,
                                                                        // whatever etatPorte holds; here any etat other than
                                                                        // "0"/"10" shows ouvert.
                                                                        if (contact2.equals("1") || contact2.equals("11")) {
                                                                            if (state.equals("0") || state.equals("10")) {
                                                                                // For S1 rows the door name goes in the ninth
                                                                                // argument and the tenth is empty; S3 rows below use
                                                                                // the opposite slots.
                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.door_forced, R.drawable.ferme, id_android, rpi, site, liste_wireless.get(i), porte_name, "", R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            } else {
                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.door_forced, R.drawable.ouvert, id_android, rpi, site, liste_wireless.get(i), porte_name, "", R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            }
                                                                        } else {
                                                                            if ((state.equals("0") || state.equals("10")) && rfid_state.equals("L")) {

                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteferme, R.drawable.ferme, id_android, rpi, site, liste_wireless.get(i), porte_name, "", R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            } else if ((state.equals("0") || state.equals("10")) && rfid_state.equals("H")) {
                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteouvert, R.drawable.ferme, id_android, rpi, site, liste_wireless.get(i), porte_name, "", R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            } else if ((state.equals("1") || state.equals("11")) && rfid_state.equals("L")) {
                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteferme, R.drawable.ouvert, id_android, rpi, site, liste_wireless.get(i), porte_name, "", R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            } else if ((state.equals("1") || state.equals("11")) && rfid_state.equals("H")) {

                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteouvert, R.drawable.ouvert, id_android, rpi, site, liste_wireless.get(i), porte_name, "", R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            } else if (contact2.equals("0") || contact2.equals("10")) {
                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteferme, R.drawable.ferme, id_android, rpi, site, liste_wireless.get(i), porte_name, "", R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();
                                                                            }

                                                                        }


                                                                    } else if (!snapshot.child("etatS2").exists() && snapshot.child("etatPorte").exists()) {
                                                                        String rfid_state = snapshot.child("etatPorte").getValue().toString();
                                                                        if (state.equals("0") || state.equals("10")) {
                                                                            if (rfid_state.equals("L")) {

                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteferme, R.drawable.ferme, id_android, rpi, site, liste_wireless.get(i), porte_name, "", R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            } else if (rfid_state.equals("H")) {
                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteouvert, R.drawable.ferme, id_android, rpi, site, liste_wireless.get(i), porte_name, "", R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            }

                                                                        } else if (state.equals("1") || state.equals("11")) {
                                                                            if (rfid_state.equals("L")) {
                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteferme, R.drawable.ouvert, id_android, rpi, site, liste_wireless.get(i), porte_name, "", R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            } else if (rfid_state.equals("H")) {

                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteouvert, R.drawable.ouvert, id_android, rpi, site, liste_wireless.get(i), porte_name, "", R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();
                                                                            }
                                                                        }

                                                                    }
                                                                    // The validation child is only logged and does not
                                                                    // affect the row.
                                                                    if (snapshot.child("validation").exists()) {
                                                                        Log.d("validdddd", snapshot.child("validation").getValue().toString());
                                                                    }

                                                                    // Mirrors the module's S/S1 Etat and Name into this
                                                                    // device's etat and namePorte. A write that changes
                                                                    // dref fires the porteAutorisation listener again,
                                                                    // which unwatches and rebuilds the whole list.
                                                                    watch(FirebaseDatabase.getInstance().getReference("Liste_des_modules/" + site + "/" + rpi + "/" + id_module + "/S/S1"), new ValueEventListener() {
                                                                        @Override
                                                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                            if (dataSnapshot.exists()) {


                                                                                // Both Etat and Name must exist under S/S1 once the
                                                                                // node exists, or toString() on a null value would
                                                                                // throw inside the callback.
                                                                                dref.child(id_module).child("etat").setValue(dataSnapshot.child("Etat").getValue().toString());

                                                                                dref.child(id_module).child("namePorte").setValue(dataSnapshot.child("Name").getValue().toString());
                                                                            }

                                                                        }

                                                                        @Override
                                                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                        }
                                                                    });
                                                                    // Only modules whose type is "access" get the extra
                                                                    // watchers for the door contact and for S2.
                                                                    watch(FirebaseDatabase.getInstance().getReference("Liste_des_modules/" + site + "/" + rpi + "/" + id_module + "/type"), new ValueEventListener() {
                                                                        @Override
                                                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                            if (dataSnapshot.exists() && dataSnapshot.getValue().toString().equals("access")) {
                                                                                // Registered inside a callback, so it lands in the
                                                                                // watched lists of the current pass and is detached
                                                                                // at the start of the next one.
                                                                                watch(FirebaseDatabase.getInstance().getReference("Liste_des_modules/" + site + "/" + rpi + "/" + id_module + "/nbreEntree"), new ValueEventListener() {
                                                                                    @Override
                                                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                                        if (dataSnapshot.exists()) {
                                                                                            // The entry count decides which input carries the
                                                                                            // door contact: "7", "8" or "2" read E/E1, any other
                                                                                            // value reads E/E3. Example: nbreEntree "4" mirrors
                                                                                            // E/E3/Etat into etatPorte.
                                                                                            if (dataSnapshot.getValue().toString().equals("7") || dataSnapshot.getValue().toString().equals("8")|| dataSnapshot.getValue().toString().equals("2")) {


                                                                                                watch(FirebaseDatabase.getInstance().getReference("Liste_des_modules/" + site + "/" + rpi + "/" + id_module + "/E/E1/Etat"), new ValueEventListener() {
                                                                                                    @Override
                                                                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                                                        if (dataSnapshot.exists()) {

                                                                                                            dref.child(id_module).child("etatPorte").setValue(dataSnapshot.getValue().toString());
                                                                                                        }
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                                                    }
                                                                                                });

                                                                                            } else {
                                                                                                watch(FirebaseDatabase.getInstance().getReference("Liste_des_modules/" + site + "/" + rpi + "/" + id_module + "/E/E3/Etat"), new ValueEventListener() {
                                                                                                    @Override
                                                                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                                                        if (dataSnapshot.exists()) {

                                                                                                            dref.child(id_module).child("etatPorte").setValue(dataSnapshot.getValue().toString());
                                                                                                        }
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                                                    }
                                                                                                });
                                                                                            }
                                                                                        }


                                                                                    }

                                                                                    @Override
                                                                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                                    }
                                                                                });
                                                                                // Mirrors S/S2 into etatS2; it is registered
                                                                                // independently of nbreEntree, so it runs even
                                                                                // before the count has been read.
                                                                                watch(FirebaseDatabase.getInstance().getReference("Liste_des_modules/" + site + "/" + rpi + "/" + id_module + "/S/S2/Etat"), new ValueEventListener() {
                                                                                    @Override
                                                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                                        if (dataSnapshot.exists()) {

                                                                                            dref.child(id_module).child("etatS2").setValue(dataSnapshot.getValue().toString());
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                                    }
                                                                                });
                                                                            }

                                                                        }

                                                                        @Override
                                                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                        }
                                                                    });
                                                                }
                                                                // Output S3 row, built like the S1 row but from
                                                                // etatS3, namePorteS3, etatS4 and etatPorte5; an
                                                                // index matches at most one of the two branches,
                                                                // since its relais cannot be both "S1" and "S3".
                                                                if (id_module.equals(liste_module.get(i)) && liste_sortie.get(i).equals("S3") && snapshot.child("etatS3").exists() && !liste_type.get(i).equals("rfid")) {
                                                                    status.set(i,"1");
                                                                    porte = true;
                                                                    no_porte.setVisibility(View.GONE);
                                                                    final String rpi = snapshot.child("rpi").getValue().toString();
                                                                    String porte_name = snapshot.child("namePorteS3").getValue().toString();
                                                                    final String module_nom = liste_nom.get(i);
                                                                    String state = snapshot.child("etatS3").getValue().toString();
                                                                    // Same icon mapping as the S1 block, using etatS4 in
                                                                    // place of etatS2 and etatPorte5 in place of
                                                                    // etatPorte.
                                                                    if (snapshot.child("etatPorte5").exists() && snapshot.child("etatS4").exists()) {
                                                                        String contact2 = snapshot.child("etatS4").getValue().toString();
                                                                        String rfid_state = snapshot.child("etatPorte5").getValue().toString();
                                                                        if (contact2.equals("1") || contact2.equals("11")) {

                                                                            if (state.equals("0") || state.equals("10")) {
                                                                                // S3 rows keep the ninth argument empty and put the
                                                                                // door name in the tenth.
                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.door_forced, R.drawable.ferme, id_android, rpi, site, liste_wireless.get(i), "", porte_name, R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();


                                                                            } else {
                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.door_forced, R.drawable.ouvert, id_android, rpi, site, liste_wireless.get(i), "", porte_name, R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            }
                                                                        } else {
                                                                            if ((state.equals("0") || state.equals("10")) && rfid_state.equals("L")) {

                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteferme, R.drawable.ferme, id_android, rpi, site, liste_wireless.get(i), "", porte_name, R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            } else if ((state.equals("0") || state.equals("10")) && rfid_state.equals("H")) {
                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteouvert, R.drawable.ferme, id_android, rpi, site, liste_wireless.get(i), "", porte_name, R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            } else if ((state.equals("1") || state.equals("11")) && rfid_state.equals("L")) {
                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteferme, R.drawable.ouvert, id_android, rpi, site, liste_wireless.get(i), "", porte_name, R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            } else if ((state.equals("1") || state.equals("11")) && rfid_state.equals("H")) {

                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteouvert, R.drawable.ouvert, id_android, rpi, site, liste_wireless.get(i), "", porte_name, R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            } else if (contact2.equals("0") || contact2.equals("10")) {
                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteferme, R.drawable.ferme, id_android, rpi, site, liste_wireless.get(i), "", porte_name, R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();
                                                                            }

                                                                        }


                                                                    } else if (!snapshot.child("etatS4").exists() && snapshot.child("etatPorte5").exists()) {
                                                                        String rfid_state = snapshot.child("etatPorte5").getValue().toString();
                                                                        if (state.equals("0") || state.equals("10")) {
                                                                            if (rfid_state.equals("L")) {

                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteferme, R.drawable.ferme, id_android, rpi, site, liste_wireless.get(i), "", porte_name, R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            } else if (rfid_state.equals("H")) {
                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteouvert, R.drawable.ferme, id_android, rpi, site, liste_wireless.get(i), "", porte_name, R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            }

                                                                        } else if (state.equals("1") || state.equals("11")) {
                                                                            if (rfid_state.equals("L")) {
                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteferme, R.drawable.ouvert, id_android, rpi, site, liste_wireless.get(i), "", porte_name, R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();

                                                                            } else if (rfid_state.equals("H")) {

                                                                                Porte porte = new Porte(id_module, module_nom, R.drawable.porteouvert, R.drawable.ouvert, id_android, rpi, site, liste_wireless.get(i), "", porte_name, R.drawable.back_ble);
                                                                                list.add(porte);
                                                                                adapter.notifyDataSetChanged();
                                                                            }
                                                                        }

                                                                    }
                                                                    if (snapshot.child("validation").exists()) {
                                                                        Log.d("validdddd", snapshot.child("validation").getValue().toString());
                                                                    }

                                                                    // Mirrors S/S3 Etat and Name into etatS3 and
                                                                    // namePorteS3, which fires this listener again
                                                                    // whenever those values change.
                                                                    watch(FirebaseDatabase.getInstance().getReference("Liste_des_modules/" + site + "/" + rpi + "/" + id_module + "/S/S3"), new ValueEventListener() {
                                                                        @Override
                                                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                            if (dataSnapshot.exists()) {


                                                                                dref.child(id_module).child("etatS3").setValue(dataSnapshot.child("Etat").getValue().toString());

                                                                                dref.child(id_module).child("namePorteS3").setValue(dataSnapshot.child("Name").getValue().toString());
                                                                            }

                                                                        }

                                                                        @Override
                                                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                        }
                                                                    });
                                                                    // Access modules watch E/E5 for the S3 door contact
                                                                    // and S/S4 for the second contact, with no
                                                                    // nbreEntree branch here.
                                                                    watch(FirebaseDatabase.getInstance().getReference("Liste_des_modules/" + site + "/" + rpi + "/" + id_module + "/type"), new ValueEventListener() {
                                                                        @Override
                                                                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                                                                            if (dataSnapshot.exists() && dataSnapshot.getValue().toString().equals("access")) {

                                                                                watch(FirebaseDatabase.getInstance().getReference("Liste_des_modules/" + site + "/" + rpi + "/" + id_module + "/E/E5/Etat"), new ValueEventListener() {
                                                                                    @Override
                                                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                                        if (dataSnapshot.exists()) {

                                                                                            dref.child(id_module).child("etatPorte5").setValue(dataSnapshot.getValue().toString());
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                                    }
                                                                                });
                                                                                watch(FirebaseDatabase.getInstance().getReference("Liste_des_modules/" + site + "/" + rpi + "/" + id_module + "/S/S4/Etat"), new ValueEventListener() {
                                                                                    @Override
                                                                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                                                                        if (dataSnapshot.exists()) {

                                                                                            dref.child(id_module).child("etatS4").setValue(dataSnapshot.getValue().toString());
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                                    }
                                                                                });
                                                                            }

                                                                        }

                                                                        @Override
                                                                        public void onCancelled(@NonNull DatabaseError databaseError) {

                                                                        }
                                                                    });
                                                                }

                                                            }

                                                        }
                                                        // Reconciles status with the offline lists. A
                                                        // matched device still "0" is added if absent; one
                                                        // marked "1" is removed. offlinenom is removed
                                                        // first, because its index is looked up in offline,
                                                        // and removing from offline first would make that
                                                        // lookup return -1.
                                                        for(int y=0;y<status.size();y++){
                                                            if(!status.get(y).equals("1")){
                                                                if(!offline.contains(liste_wireless.get(y))){
                                                                    offline.add(liste_wireless.get(y));
                                                                    offlinenom.add(liste_nom.get(y));
                                                                }
                                                            }
                                                            else{
                                                                if(offline.contains(liste_wireless.get(y))){
                                                                    offlinenom.remove(offline.indexOf(liste_wireless.get(y)));
                                                                    offline.remove(offline.indexOf(liste_wireless.get(y)));
                                                                }
                                                            }
                                                        }
                                                        // Offline rows are appended after the authorized
                                                        // rows, with an empty module id and rpi, the padlock
                                                        // icon and the disabled background.
                                                        if(!offline.isEmpty()){
                                                            no_porte.setVisibility(View.GONE);
                                                            for(int i=0;i<offline.size();i++){

                                                                Porte porte = new Porte("", offlinenom.get(i), R.drawable.porteferme, R.drawable.cadenablack, id_android, "", site, offline.get(i), "", "", R.drawable.back_disable);
                                                                list.add(porte);
                                                                adapter.notifyDataSetChanged();

                                                            }}
                                                        // The empty-state text appears only when the pass
                                                        // produced neither an authorized door nor an offline
                                                        // row.
                                                        if(porte==false && offline.isEmpty()){
                                                            adapter.notifyDataSetChanged();
                                                            no_porte.setVisibility(View.VISIBLE);
                                                        }
                                                    } else {
                                                        list.clear();
                                                        adapter.notifyDataSetChanged();
                                                        no_porte.setVisibility(View.VISIBLE);
                                                    }

                                                }

                                                @Override
                                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                                }
                                            });

                                        } else {
                                            // The site has no wireless list, so nothing can match
                                            // and the list is emptied.
                                            list.clear();
                                            adapter.notifyDataSetChanged();
                                            no_porte.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {

                                    }
                                });

                            }
                            else{
                                // A status other than "1" hides every door, even ones found in the
                                // scan.
                                list.clear();
                                adapter.notifyDataSetChanged();
                                no_porte.setVisibility(View.VISIBLE);
                            }
                        }
                        else{
                            list.clear();
                            adapter.notifyDataSetChanged();
                            no_porte.setVisibility(View.VISIBLE);
                        }
                    }


                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

            }
        };

            // Detaches the chain even when stopping, so a stopped scan leaves no database listener
            // behind; only scanEnd attaches them again.
            if(dref!=null) {
            dref.removeEventListener(listen);
        }
            if(wirelessRef!=null) {


                wirelessRef.removeEventListener(wirelessListener);
            }
            if(statusRef!=null) {


                statusRef.removeEventListener(statusListener);
            }
        // scanEnd is posted before the lists are cleared; this is safe because it runs no sooner
        // than 5000 ms later on this same thread.
        if(enable){
            scanHandler.postDelayed(scanEnd,SCAN_PERIOD);
            Scanning=true;
            pullRefresh.setRefreshing(true);
            liste_module.clear();
            liste_wireless.clear();
            liste_sortie.clear();
            liste_nom.clear();
            liste_type.clear();
            offline.clear();
            offlinenom.clear();
            status.clear();

            // devices is cleared only when a scanner exists; with a null scanner the names from
            // the previous scan stay, and scanEnd still matches them after the period.
            if(bluetoothLeScanner!=null){

                devices.clear();


                bluetoothLeScanner.startScan(mLeScanCallback);
            }

        }
        else {
            // Stopping clears devices at once; the pending scanEnd was already cancelled above, so
            // no matching follows.
            linear.setVisibility(View.GONE);
            Scanning=false;
            devices.clear();
            if(bluetoothLeScanner!=null){
                bluetoothLeScanner.stopScan(mLeScanCallback);
            }
        }
    }
    /**
     * Code 2 is the only request code handled in onRequestPermissionsResult.
     */
    private void askForLocationPermission() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
    }
    /**
     * Shown when the user denied the permission but may still be asked; the action requests it
     * again.
     */
    private void explainLocationPermission() {
         Snackbar snackbar = Snackbar.make(relativ, "Cette permission est nécessaire pour utiliser le Bluetooth", Snackbar.LENGTH_INDEFINITE)
                .setAction("Activer", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askForLocationPermission();
            }
        });

        snackbar.show();
    }
    /**
     * Shown when the system will not prompt again; the action opens this app's details page in
     * system settings, where the permission can be granted by hand.
     */
    private void displayOptions() {
        Snackbar snackbar = Snackbar.make(relativ, "Vous avez désactivé la permission", Snackbar.LENGTH_INDEFINITE)
                .setAction("Paramètres", new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Uri.fromParts("package", packageName, null) builds the package: URI that
                        // selects this app's details page.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);

                        intent.setData(uri);
                        startActivity(intent);
                    }
                });

        snackbar.show();
    }
    /**
     * Reacts only when Bluetooth turns off. It cancels the pending scanEnd so no matching runs,
     * empties the list, shows the empty-state text and asks the user to turn Bluetooth back on;
     * all other states are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // The integer state is compared as text; the ERROR default used when the extra is
                // missing never equals STATE_OFF, so it is ignored.
                final String state = String.valueOf(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
                Log.d("bleeeeeee", state);
                if(state.equals(String.valueOf(BluetoothAdapter.STATE_OFF))){
                    handler.removeCallbacks(runnable);
                    if(scanHandler!=null){
                        scanHandler.removeCallbacks(scanEnd);
                    }
                    linear.setVisibility(View.GONE);
                    list.clear();
                    adapter.notifyDataSetChanged();
                    no_porte.setVisibility(View.VISIBLE);
Toast.makeText(getActivity(),"Bluetooth non activé",Toast.LENGTH_SHORT).show();
                    Intent intent1 = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(intent1, REQUEST_CODE_ENABLE_BLUETOOTH);
                }
            }
        }
    };

}
