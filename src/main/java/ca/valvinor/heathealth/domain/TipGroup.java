/*
 * Coded and titled collection of tips; code, title and the tip list must all be non-null, and the
 * list is stored and returned as the same object that was passed in.
 */
package ca.valvinor.heathealth.domain;

import ca.valvinor.heathealth.infrastructure.Preconditions;

import java.util.List;

/**
 * A group of tips.
 */
public class TipGroup {
    private String _code;
    private String _title;
    private List<Tip> _tips;

    public TipGroup(String code, String title, List<Tip> tips) {
        Preconditions.shouldNotBeNull(code, "code");
        Preconditions.shouldNotBeNull(title, "title");
        Preconditions.shouldNotBeNull(tips, "tips");

        _code = code;
        _title = title;
        _tips = tips;
    }

    public String getCode() {
        return _code;
    }

    public String getTitle() {
        return _title;
    }

    public List<Tip> getTips() {
        return _tips;
    }
}
