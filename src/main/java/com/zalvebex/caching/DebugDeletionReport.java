/*
 * Builds the text of a JSON array of deletion records, one put call per record, and toString
 * closes it. Values are appended as they are, with priority_status written as a quoted string and
 * deletion_Status as 0 or 1.
 */
package com.zalvebex.caching;

import android.support.annotation.NonNull;

import com.zalvebex.util.StringUtil;

public class DebugDeletionReport {

    private StringBuilder sb = new StringBuilder( "[" );
    /**
     * Suppresses the separating comma before the first record only.
     */
    private boolean firstVal = true;

    public DebugDeletionReport() {
    }

	/**
	 * @param asset - the asset deleted
	 * @param deleted - true if file was deleted
	 * @param timeStamp - a timestamp of when the asset was deleted
	 */
	public void put( @NonNull Asset asset,
					 int status,
					 boolean deleted,
					 long timeStamp ){
        if ( firstVal ) {
            firstVal = false;
        } else {
            sb.append( "," );
        }

        sb.append( "{\"file_name\":\"" ).append( asset.file )
                .append( "\",\"serve_id\":\"" )
                .append( StringUtil.join( asset.serveIds, "," ) )
                .append( "\",\"priority_status\":\"" )
                .append( status )
                .append( "\",\"deletion_Status\":" )
                .append( ( deleted ? 1 : 0 ) )
                .append( ",\"deletion_timestamp\":" )
                .append( timeStamp )
                .append( "}" );

    }

    @Override
    public String toString() {
        // Appends to the same builder, so every call adds another ']'; call it once, after the
        // last put.
        sb.append( "]" );
        return sb.toString();
    }
}
