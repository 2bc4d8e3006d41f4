/*
 * Converts between the on-disk JSON manifest and an AssetList. Reading streams through JsonReader
 * and keeps the result only when a version field equal to MANIFEST_VERSION was seen. A mismatched
 * version, an unrecognised asset field, a missing required asset field or an I/O error each yield
 * an empty AssetList, so a bad manifest empties the cache index rather than failing. Writing
 * builds the same shape with org.json and returns it as one string.
 */
package com.zalvebex.caching;

import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.Log;

import com.zalvebex.log.FuseLog;
import com.zalvebex.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManifest {
	private static final String TAG = "Cache - CacheManifest";
	public static int MANIFEST_VERSION = 1;

	@NonNull
	public AssetList deserializeManifest(@NonNull InputStream inputStream) {
		AssetList assetList = new AssetList();
		// Stays false when no version key appears; parsed assets are then thrown away at the end.
		// The version key may come before or after assets.
		boolean versionCodeVerified = false;
		try {
			JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("version")) {
					int version = reader.nextInt();
					if (version == MANIFEST_VERSION) {
						versionCodeVerified = true;
					} else {
						Log.d(TAG, "Cache manifest version mismatch.  Expected: " + MANIFEST_VERSION + " found: " + version);
						throw new ManifestException();
					}
				} else if (name.equals("assets")) {
					reader.beginArray();
					while (reader.hasNext()) {
						Asset asset = readAsset(reader);
						// Assets are keyed by their stored id; a repeated id replaces the earlier
						// entry.
						assetList.put( asset.id, asset );
					}
					reader.endArray();
				}
			}
		} catch (IOException | ManifestException e) {
			FuseLog.w(TAG, "Could not read manifest file", e);
			return new AssetList();
		}
		return versionCodeVerified ? assetList : new AssetList();
	}


	public static class ManifestException extends Exception {
		public ManifestException() {
		}

		public ManifestException(Exception ex) {
			super(ex);
		}
	}

	private Asset readAsset(JsonReader reader) throws IOException, ManifestException {
		try {
			reader.beginObject();
			String id = null;
			// -2 marks ttl as absent, distinct from -1, which is a valid no-expiry value; fileSize
			// -1 likewise marks a missing size.
			long ttl = -2;
			String file = null;
			long fileSize = -1;
			Long downloadTimestamp = null;
			Long lastUpdateTimestamp = null;
			Long lastDisplayedTimestamp = null;
			Asset.NullProofHashSet<String> serveIds = new Asset.NullProofHashSet<>();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("id")) {
					id = reader.nextString();
				} else if (name.equals("ttl")) {
					ttl = reader.nextLong();
				} else if (name.equals("file")) {
					file = reader.nextString();
				} else if (name.equals("filesize")) {
					fileSize = reader.nextLong();
				} else if (name.equals("downloadTimestamp")) {
					downloadTimestamp = reader.nextLong();
				} else if (name.equals("lastUpdateTimestamp")) {
					lastUpdateTimestamp = reader.nextLong();
				} else if (name.equals("lastDisplayedTimestamp")) {
					lastDisplayedTimestamp = reader.nextLong();
				} else if (name.equals("serveIds")) {
					reader.beginArray();
					while (reader.hasNext()) {
						serveIds.add( reader.nextString() );
					}
					reader.endArray();
				} else {
					// One unrecognised field rejects the whole manifest, not just this asset.
					throw new ManifestException();
				}
			}
			reader.endObject();
			// id, file, ttl and filesize are required; the three timestamps may stay null and
			// serveIds may be empty.
			if (StringUtil.isNullOrEmpty(id) || StringUtil.isNullOrEmpty(file) || ttl <= -2 || fileSize < 0) {
				throw new ManifestException();
			}
			return new Asset(id, ttl, file, fileSize,
					downloadTimestamp,
					lastUpdateTimestamp,
					lastDisplayedTimestamp,
					serveIds);
		} catch (IllegalStateException ex) {
			// JsonReader throws IllegalStateException when the next token has the wrong kind, e.g.
			// an object where nextString expects a string; wrapping it lets deserializeManifest's
			// catch turn it into an empty list.
			throw new ManifestException(ex);
		}

	}

	/**
	 *   The manifest looks like:
	 *   { version: 1,
	 *       assets: [ { id, ttl, file, filesize, serveIds,
	 *	                  downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp
	 *	              }, ...
	 *	              ]
	 *   }
	 */
	@NonNull
	public String serializeManifest(AssetList assetList) {
		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("version", MANIFEST_VERSION);

			JSONArray assets = new JSONArray();

			for (String assetKey : assetList.keySet()) {
				Asset asset = assetList.get(assetKey);
				JSONObject jsonAsset = new JSONObject();
				// The id written is the list key, not asset.id.
				jsonAsset.put("id", assetKey);
				jsonAsset.put("ttl", asset.ttl);
				jsonAsset.put("file", asset.file);
				jsonAsset.put("filesize", asset.fileSize);
				if (asset.serveIds != null && asset.serveIds.size() > 0) {
					jsonAsset.put("serveIds", new JSONArray( asset.serveIds ) );
				} else {
					jsonAsset.put("serveIds", new JSONArray() );
				}
				// JSONObject.put with a null value removes the key, so a null timestamp is omitted
				// and readAsset reads it back as null.
				jsonAsset.put("downloadTimestamp", asset.downloadTimestamp);
				jsonAsset.put("lastUpdateTimestamp", asset.lastUpdateTimestamp);
				jsonAsset.put("lastDisplayedTimestamp", asset.lastDisplayedTimestamp);

				assets.put(jsonAsset);
			}

			jsonObject.put("assets", assets);

			return jsonObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Returns null when building the JSON fails.
		return null;
	}
}
