/*
 * Describes a door: string identifiers and settings plus three int values, all set by one
 * constructor and read through getters. No setter exists, so each value stays as first given.
 */
package com.ixmebex.bluepass.Structure;

import org.altbeacon.beacon.BeaconTransmitter;

public class Porte {
    private BeaconTransmitter transmitter;
    private String rpi; private String site; private String wireless; private String porte; private String porte3;
    private String id; private String uid; private String name; private int logoporte; private int cadena; private int backlinear;

    /**
     * The transmitter field is not among the parameters.
     */
    public Porte(String id, String name, int logoporte, int cadena, String uid, String rpi, String site, String wireless, String porte, String porte3, int backlinear){
        this.id = id; this.name = name; this.logoporte = logoporte; this.cadena = cadena; this.uid = uid; this.rpi = rpi;
        this.site = site; this.wireless = wireless; this.porte = porte; this.porte3 = porte3; this.backlinear = backlinear;
    }

    public String getId(){
        return id;
    }
    public String getUid(){return uid;}
    public String getName(){
        return name;
    }
    public BeaconTransmitter getTransmitter(){
        return transmitter;
    }
    public String getRpi(){
        return rpi;
    }
    public String getSite(){
        return site;
    }
    public int getLogoPorte(){return logoporte;}
    public int getCadena(){
        return cadena;
    }
    public String getWireless(){return wireless;}
    public String getPorte(){return porte;}
    public int getBacklinear(){ return backlinear;}
    public String getPorte3(){return porte3;}
}
