/*
 * Keeps one GdprInjector for the whole process inside a lazily created holder; getInstance is
 * synchronized, so concurrent first calls share one holder. getComponent returns null until init
 * runs, and every init call replaces the component with a new one.
 */
package com.jalbebex.smartNursery.gdpr.injection;

public class GdprComponentHolder {

    private static GdprComponentHolder instance;

    private GdprInjector component;

    private GdprComponentHolder() {

    }

    public synchronized static GdprComponentHolder getInstance() {
        if (instance == null) {
            instance = new GdprComponentHolder();
        }
        return instance;
    }

    public void init() {
        component = GdprComponent
                .builder()
                .module(new GdprModule())
                .build();
    }

    public GdprInjector getComponent() {
        return component;
    }
}
