/*
 * A tip's text with an optional photo file name. The text is required, and the one-argument
 * constructor passes a null photo, so hasPhoto returns false.
 */
package ca.valvinor.heathealth.domain;

import ca.valvinor.heathealth.infrastructure.Preconditions;

/**
 * A tip.
 */
public class Tip {
    private String _content;
    private String _photoFileName;

    public Tip(String content) {
        this(content, null);
    }

    public Tip(String content, String photoFileName) {
        Preconditions.shouldNotBeNull(content, "content");

        _content = content;
        _photoFileName = photoFileName;
    }

    public String getContent() {
        return _content;
    }

    public boolean hasPhoto() {
        return _photoFileName != null;
    }

    public String getPhotoFileName() {
        return _photoFileName;
    }
}
