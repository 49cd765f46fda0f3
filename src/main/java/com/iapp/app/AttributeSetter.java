package com.iapp.app;

// A view that takes its attributes as key/value text, as ViewFactory.applyAttributes hands them on.
public interface AttributeSetter {
    void setAttribute(String key, String value);
}
