/*
 * Holds the amount and nutrient values of an item. The getters round energy to whole numbers and
 * map the measuring-system text to a short unit suffix; the gram values are returned as read.
 */
package com.obrilin.fddbscanner.fddb.xml.item;

import org.simpleframework.xml.Element;

public class Data {
    @Element
    public String amount_measuring_system;
    @Element
    public int amount;
    /**
     * Optional; when the element is missing, this int keeps its default of 0.
     */
    @Element(required = false)
    public int diary_serving_amount;
    @Element
    public double kj;
    @Element
    public double kcal;
    @Element
    public double fat_gram;
    @Element
    public double kh_gram;
    @Element
    public double protein_gram;

    public int getAmount() {
        return amount;
    }

    public int getServingAmount() {
        return diary_serving_amount;
    }

    public String getAMS() {
        return amount_measuring_system;
    }

    /**
     * Rounds half up and then narrows to int, so 2092.5 gives 2093 and 2092.4 gives 2092.
     */
    public int getKj(){
        return (int) (Math.round(kj));
    }

    public int getKcal(){
        return (int) (Math.round(kcal));
    }

    public double getFat(){ return fat_gram; }

    public double getKh(){ return kh_gram; }

    public double getProtein(){ return protein_gram; }

    /**
     * The comparison ignores case, so "mass (gram)" gives "g" and "Volume (ml)" gives "ml". Any
     * other text gives "?".
     */
    public String getUnit(){
        String amsPosfix;
        if(getAMS().equalsIgnoreCase("Mass (gram)"))
            amsPosfix = "g";
        else if(getAMS().equalsIgnoreCase("Volume (ml)"))
            amsPosfix = "ml";
        else
            amsPosfix = "?";

        return amsPosfix;
    }
}
