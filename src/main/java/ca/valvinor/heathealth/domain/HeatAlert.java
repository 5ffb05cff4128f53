/*
 * Describes a heat alert as a level out of numLevels steps, with an optional title and a
 * description, all fixed at construction.
 */
package ca.valvinor.heathealth.domain;

/**
 * Heat alert.
 */
public class HeatAlert {
    private int _numLevels;
    private int _level;
    private String _title;
    private String _description;

    public HeatAlert(int numLevels, int level, String title, String description) {
        _numLevels = numLevels;
        _level = level;
        _title = title;
        _description = description;
    }

    public int getNumLevels() {
        return _numLevels;
    }

    public int getLevel() {
        return _level;
    }

    /**
     * JSONHelper.parseHeatAlert passes a null title when the JSON title is null, so check this
     * before using getTitle.
     */
    public boolean hasTitle() {
        return _title != null;
    }

    public String getTitle() {
        return _title;
    }

    public String getDescription() {
        return _description;
    }
}
