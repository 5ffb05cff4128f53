/*
 * Serializable wrapper for a list of regions with a timestamp.
 */
package ca.valvinor.heathealth.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Regions implements Serializable{

    public ArrayList<Region> regions;
    public Date mDateTime;
}
