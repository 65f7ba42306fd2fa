/*
 * Builds a version string from two values of a class-path properties resource, keeping only the
 * first space-separated word of one; getVersion reloads the resource on every call.
 */
package com.torvitix;

import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {
    Properties properties;

    private final void initialize() {
        loadProperties();
    }

    private final void loadProperties() {
        ClassLoader cl = this.getClass().getClassLoader();
        properties = new Properties();
        try {
			// Any failure, a missing resource included, is swallowed and leaves properties empty;
			// getVersion then joins "null" for both values.
			InputStream is = cl.getResource(R.insert("",649)).openStream();
            properties.load( is );

            is.close();
        } catch (Exception e) {
        }
    }

    public static void main( String[] args ) {
        VersionInfo version = new VersionInfo();

        version.initialize();
    }

    public String getVersion() {
        String version = null;

        loadProperties();
        version = properties.getProperty(StringTable.valueOf(199,""));
        if( version != null ) {
            String[] parts = version.split( " " );

            version = parts[ 0 ];
        }
        return( version+R.insert("",4)+properties.getProperty(R.insert("",146))+"" );
    }
}
