/*
 * Wraps URLEncoder.encode so that a null input, or any runtime failure during encoding, yields an
 * empty string, with the failure logged.
 */
package com.brarotro.tools.text;

import java.net.URLEncoder;

import org.apache.log4j.Category;

/**
 * Encode text for URLs
 */
public final class URLEncode {

    private static Category log = Category.getInstance(URLEncode.class);

    /**
     * URL-encode a string using the platform default encoding
     */
    public static String encode( String str ) {
        try {
            if( str == null ) return "";
            return URLEncoder.encode( str );
        } catch( RuntimeException e ) {
            log.warn( e.getMessage() );
            log.debug( e.getMessage(), e );
            return "";
        }
    }
    
}
