/*
 * Stand-in for Google Analytics' HitBuilders (an analytics server, not served by any registry):
 * builds each hit as a map of parameter names to values.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds each hit as a map of parameter names to values, starting with its hit type.
 */
public class HitBuilders {

    // Parameter names of a hit.
    static final String HIT_TYPE = "&t";
    static final String SCREEN_NAME = "&cd";
    static final String SESSION_CONTROL = "&sc";
    static final String EXCEPTION_DESCRIPTION = "&exd";
    static final String EXCEPTION_FATAL = "&exf";
    static final String EVENT_CATEGORY = "&ec";
    static final String EVENT_ACTION = "&ea";
    static final String EVENT_LABEL = "&el";

    public static class HitBuilder {

        private final Map<String, String> _params = new HashMap<>();

        protected HitBuilder(String hitType) {
            set(HIT_TYPE, hitType);
        }

        /**
         * Unlike the library's public set, which returns the builder, this one is protected and
         * returns nothing.
         */
        protected void set(String name, String value) {
            _params.put(name, value);
        }

        /**
         * A copy of the parameters set so far.
         */
        public Map<String, String> build() {
            return new HashMap<>(_params);
        }
    }

    public static class AppViewBuilder extends HitBuilder {

        public AppViewBuilder() {
            super("appview");
        }

        /**
         * Makes this hit start a new session.
         */
        public AppViewBuilder setNewSession() {
            set(SESSION_CONTROL, "start");
            return this;
        }
    }

    public static class ExceptionBuilder extends HitBuilder {

        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            set(EXCEPTION_DESCRIPTION, description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            set(EXCEPTION_FATAL, fatal ? "1" : "0");
            return this;
        }
    }

    public static class EventBuilder extends HitBuilder {

        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            set(EVENT_CATEGORY, category);
            return this;
        }

        public EventBuilder setAction(String action) {
            set(EVENT_ACTION, action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            set(EVENT_LABEL, label);
            return this;
        }
    }
}
