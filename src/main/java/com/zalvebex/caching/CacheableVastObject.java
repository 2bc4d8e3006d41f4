/*
 * Holds the file at videoUrl to fetch and cache, with the data that goes with it: the VASTModel,
 * serve and campaign ids, post-roll, end-card and close-button settings. The constructor turns a
 * relative ttl into an absolute expiryTime once. equals and hashCode use the same nine fields and
 * leave out filename, fileSize, model, headRequestStatusCode and expiryTime. So two objects for
 * different files, or built at different moments, can be equal. isSameFile compares by file
 * identity instead.
 */
package com.zalvebex.caching;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.vast.model.VASTModel;

import java.net.URL;

public class CacheableVastObject {
	@NonNull public final URL videoUrl;
	public final int providerId;
	@NonNull public final String filename;
	public final int fileSize;
	@NonNull public final VASTModel model;
	@Nullable public final String serveId;
	@Nullable public final Integer campaignId;
	public final int headRequestStatusCode;
	@Nullable public final Integer ttl;
	public final boolean shouldShowPostroll;
	@Nullable public final String endcardScript;
	@Nullable public final String callToAction;
	public final int closeButtonDelay;
	/**
	 * Absolute wall-clock millisecond time derived from ttl during construction; it is not
	 * recomputed later.
	 */
	public final long expiryTime;

	public CacheableVastObject( @NonNull URL videoUrl, int providerId, @NonNull String filename, int fileSize, @NonNull VASTModel model, @Nullable String serveId,
								@Nullable Integer campaignId, int headRequestStatusCode, @Nullable Integer ttl, boolean shouldShowPostroll,
								@Nullable String endcardScript, @Nullable String callToAction, int closeButtonDelay ) {
		this.videoUrl = videoUrl;
		this.providerId= providerId;
		this.filename= filename;
		this.fileSize= fileSize;
		this.model = model;
		this.serveId = serveId;
		this.campaignId= campaignId;
		this.headRequestStatusCode= headRequestStatusCode;
		this.ttl= ttl;
		this.shouldShowPostroll= shouldShowPostroll;
		this.endcardScript= endcardScript;
		this.callToAction= callToAction;
		this.closeButtonDelay= closeButtonDelay;

		// Only a positive ttl sets an expiry: ttl 60000 at construction time T gives T + 60000,
		// while a null, 0 or negative ttl gives Long.MAX_VALUE.
		if ( ttl != null && ttl > 0 ) {
			this.expiryTime = System.currentTimeMillis() + ttl;
		} else {
			// MAX_VALUE = never expires
			this.expiryTime= Long.MAX_VALUE;
		}
	}

	/**
	 * Compares the nullable fields null-safely; it must stay in step with hashCode, which hashes
	 * exactly the same nine fields.
	 */
	@Override
	public boolean equals( Object o ) {
		if ( this == o ) return true;
		if ( o == null || getClass() != o.getClass() ) return false;

		CacheableVastObject that = (CacheableVastObject) o;

		if ( providerId != that.providerId ) return false;
		if ( campaignId != null ? !campaignId.equals( that.campaignId ) : that.campaignId != null )
			return false;
		if ( shouldShowPostroll != that.shouldShowPostroll ) return false;
		if ( closeButtonDelay != that.closeButtonDelay ) return false;
		if ( !videoUrl.equals( that.videoUrl ) ) return false;
		if ( serveId != null ? !serveId.equals( that.serveId ) : that.serveId != null ) return false;
		if ( ttl != null ? !ttl.equals( that.ttl ) : that.ttl != null ) return false;
		if ( endcardScript != null ? !endcardScript.equals( that.endcardScript ) : that.endcardScript != null )
			return false;
		return callToAction != null ? callToAction.equals( that.callToAction ) : that.callToAction == null;

	}

	/**
	 * Combines the same field set as equals with the usual 31 multiplier; null fields contribute
	 * 0.
	 */
	@Override
	public int hashCode() {
		int result= videoUrl.hashCode();
		result= 31 * result + providerId;
		result= 31 * result + ( serveId != null ? serveId.hashCode() : 0 );
		result= 31 * result + ( campaignId != null ? campaignId.hashCode() : 0 );
		result= 31 * result + ( ttl != null ? ttl.hashCode() : 0 );
		result= 31 * result + ( shouldShowPostroll ? 1 : 0 );
		result= 31 * result + ( endcardScript != null ? endcardScript.hashCode() : 0 );
		result= 31 * result + ( callToAction != null ? callToAction.hashCode() : 0 );
		result= 31 * result + closeButtonDelay;
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb= new StringBuilder( "CacheableVastObject{" );
		sb.append( "videoUrl=" ).append( videoUrl );
		sb.append( ", providerId=" ).append( providerId );
		sb.append( ", filename='" ).append( filename ).append( '\'' );
		sb.append( ", fileSize=" ).append( fileSize );
		sb.append( ", model=" ).append( model );
		sb.append( ", serveId='" ).append( serveId ).append( '\'' );
		sb.append( ", campaignId=" ).append( campaignId );
		sb.append( ", headRequestStatusCode=" ).append( headRequestStatusCode );
		sb.append( ", ttl=" ).append( ttl );
		sb.append( ", shouldShowPostroll=" ).append( shouldShowPostroll );
		sb.append( ", endcardScript='" ).append( endcardScript ).append( '\'' );
		sb.append( ", callToAction='" ).append( callToAction ).append( '\'' );
		sb.append( ", closeButtonDelay=" ).append( closeButtonDelay );
		sb.append( '}' );
		return sb.toString();
	}

	/**
	 * Matches on filename and fileSize, the same pair CacheManager.generateHash turns into a cache
	 * id, so true means both map to one cached file; a null argument gives false.
	 */
	public boolean isSameFile( CacheableVastObject queuedAd ) {
		if ( queuedAd == null ) {
			return false;
		}
		return filename.equals(queuedAd.filename) && fileSize == queuedAd.fileSize;
	}
}
