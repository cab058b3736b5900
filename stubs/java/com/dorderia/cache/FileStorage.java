// Stand-in for the Dorderia marketing SDK's FileStorage: where in-app message assets are cached, one file per
// campaign and asset uri. Nothing is downloaded here (the assets lie on the marketing servers): downloadAsset only
// records the request, so only files put there by other means count as cached.
package com.dorderia.cache;

import com.dorderia.errors.MktoException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileStorage {

    /** The cache folder of an app package. */
    public static final String DIRECTORY_FORMAT = "/data/data/%s/cache/mkto_inapp";

    private static final Map<String, FileStorage> instances = new HashMap<>();

    public final String packageName;
    private final List<String> requestedDownloads = Collections.synchronizedList(new ArrayList<>());

    private FileStorage(String packageName) {
        this.packageName = packageName;
    }

    public static synchronized FileStorage getInstance(String packageName) {
        FileStorage storage = instances.get(packageName);
        if (storage == null) {
            storage = new FileStorage(packageName);
            instances.put(packageName, storage);
        }
        return storage;
    }

    /** The cache file of an asset: campaign id, then a hash of the uri. */
    public File getAssetFile(String uri, String campaignId) {
        return new File(String.format(DIRECTORY_FORMAT, packageName),
                campaignId + "_" + Integer.toHexString(uri.hashCode()));
    }

    public void downloadAsset(String uri, String campaignId) throws MktoException, IOException {
        if (uri == null || campaignId == null) {
            throw new MktoException("Invalid asset uri or campaign id");
        }
        requestedDownloads.add(campaignId + " " + uri);
    }
}
