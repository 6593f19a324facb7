/*
 * Record of one room: display name, two colour strings and an id, all set once by the constructor.
 * SalleSpinnerAdapter reads only the name.
 */
package com.ixmebex.bluepass.Structure;

//renvoie le nom de la salle et sa couleur
public class List_salle{

    private String name;
    private String color;
    private String colorText;
    private String id;

    /**
     * Values are stored as given, with no parsing or checks.
     */
    public List_salle(String name, String color, String colorText, String id) {
        this.name = name;
        this.color = color;
        this.colorText = colorText;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getColorText() {
        return colorText;
    }

    public String getId(){return id;}
}
