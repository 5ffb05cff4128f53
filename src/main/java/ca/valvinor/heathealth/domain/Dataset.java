/*
 * Serializable record of a dataset's code, name and timestamp, with its list of GeoEntity sites,
 * all kept in public fields.
 */
package ca.valvinor.heathealth.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Dataset.
 */
public class Dataset implements Serializable {

    public ArrayList<GeoEntity> mGeosites;
    public String datasetCode;
    public String datasetName;
    public Date mDateTime;
}
