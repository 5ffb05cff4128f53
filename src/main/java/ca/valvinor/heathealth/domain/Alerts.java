/*
 * Bare holder of an alert message and a list of city names.
 */
package ca.valvinor.heathealth.domain;

import java.util.ArrayList;

public class Alerts {

    public String msg;
    public ArrayList<String> mCities;
}
