package com.brarotro.xml;

/**
 * Marker interface shared by the WordML document and its factory.
 */
public interface WordMLConstants {
}
