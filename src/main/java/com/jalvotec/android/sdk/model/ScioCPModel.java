/*
 * ScioModel extended with a list of version strings. The list is stored as given and returned
 * without copying, and the collection name is always passed to the parent.
 */
package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;

import java.util.List;

@ScioApi
public class ScioCPModel extends ScioModel {

    private List<String> scioVersions;

    public ScioCPModel(String id, String name, Type type, boolean lowConfidence, String collectionName,
            List<String> scioVersions) {
        super(id, name, type, lowConfidence, collectionName);
        this.scioVersions = scioVersions;
    }

    @ScioApi
    public List<String> getScioVersions() {
        return scioVersions;
    }
}
