package com.obrilin.fddbscanner.fddb.xml.profile;

import org.simpleframework.xml.Element;

/**
 * Instanzen dieser Klasse repraesentieren einen mit dem FDDB-Server synchronisierten Benutzer.
 */
public class Profile {
    /**
     * Every element here is required, and a profile missing any one of them fails to parse.
     */
    @Element
    public String gender;
    @Element
    public int yearofbirth;
    /**
     * Birth month and day are not checked, so values are returned exactly as parsed without
     * enforcing 1-12 or 1-31.
     */
    @Element
    public int monthofbirth;
    @Element
    public int dayofbirth;
    @Element
    public int heightcm;
    /**
     * Held in kJ, not kcal.
     */
    @Element
    public int dvkj;
    @Element
    public Settings settings;



    /**
     * Liefert das Geschlecht als String.
     *
     * @return Geschlecht als String
     */
    public String getGender() {
        return gender;
    }

    /**
     * Liefert das Geburtsjahr als int (YYYY).
     *
     * @return Geburtsjahr als int (YYYY)
     */
    public int getYearOfBirth() {
        return yearofbirth;
    }

    /**
     * Liefert den Geburtsmonat als int (01-12).
     *
     * @return Geburtsmonat als int (01-12)
     */
    public int getMonthOfBirth() {
        return monthofbirth;
    }

    /**
     * Liefert den Geburtstag als int (1-31).
     *
     * @return Geburtstag als int (1-31)
     */
    public int getDayOfBirth() {
        return dayofbirth;
    }

    /**
     * Liefert die Koerpergroesse im cm als int.
     *
     * @return Koerpergroesse im cm (int)
     */
    public int getHeight() {
        return heightcm;
    }

    /**
     * Liefert das Kaloriendeficit in kj.
     *
     * @return Kaloriendeficit in kj (int)
     */
    public int getDvkj() {
        return dvkj;
    }

    /**
     * Liefert Settings (DaySeparators)
     *
     * @return Settings
     */
    public Settings getSettings() {
        return settings;
    }
}
