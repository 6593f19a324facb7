/*
 * Holds one reservation history entry as seven strings. The constructor sets them once and no
 * setter changes them. HistoAdapter reads them to fill one history row.
 */
package com.ixmebex.bluepass.Structure;

public class ListHisto {
    private String titre;
    private String timeDemande;
    private String nomSalle;
    private String timeReservation;
    private String Status;
    private String timeReponse;
    private String admin;

    /**
     * Arguments come in field order. HistoAdapter compares status with "0" to tell a refusal from
     * an acceptance, and it needs admin to be non-null.
     */
    public ListHisto(String Titre, String Timedemande, String NomSalle, String TimeReserv, String status, String TimeReponse, String Admin) {
        this.titre = Titre;
        this.timeDemande = Timedemande;
        this.nomSalle = NomSalle;
        this.timeReservation = TimeReserv;
        this.Status = status;
        this.timeReponse = TimeReponse;
        this.admin = Admin;


    }

    public String getTitre() {
        return titre;
    }

    public String getTimeDemande() {
        return timeDemande;
    }

    public String getNomSalle() {
        return nomSalle;
    }

    public String getTimeReservation() {
        return timeReservation;
    }

    public String getStatus() {
        return Status;
    }

    public String getTimeReponse() {
        return timeReponse;
    }

    public String getAdmin() {
        return admin;
    }
}
