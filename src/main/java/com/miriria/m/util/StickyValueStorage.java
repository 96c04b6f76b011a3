/*
 * Keeps field values in memory only, grouped into bundles keyed by batch id, page id and field
 * reference id, then keyed by field name inside each bundle.
 */
package com.miriria.m.util;

import java.util.HashMap;
import java.util.Map;

/**
 * This class manages persistence of sticky fields for the duration of the JVM
 *
 */
public class StickyValueStorage {

    /**
     * Maps bundle id to a map of field name to value; saveValue creates a bundle's inner map on
     * first use.
     */
    private Map<String, Map<String, String>> valueMap = new HashMap<>();

    public void saveValue(String batchId,String lastScannedPageId, String fieldRefId, String fieldName, String fieldValue) {
        String bundleId = createBundleId(batchId,lastScannedPageId,fieldRefId);
        if(!valueMap.containsKey(bundleId)) {
            valueMap.put(bundleId, new HashMap<String, String>());
        }
        valueMap.get(bundleId).put(fieldName,fieldValue);
    }

    /**
     * Returns an empty string when the bundle was never saved, but null when the bundle exists
     * without this field name.
     */
    public String load(String batchId,String lastScannedPageId, String fieldRefId, String  fieldName){

        String bundleId = createBundleId(batchId,lastScannedPageId,fieldRefId);
        if(valueMap.containsKey(bundleId)){
            return valueMap.get(bundleId).get(fieldName);
        }
        return "";
    }

    /**
     * Plain concatenation with no separator: b1, p2 and f3 give b1p2f3.
     */
    private String createBundleId(String batchId,String lastScannedPageId, String fieldRefId){
        return  (batchId + lastScannedPageId + fieldRefId);
    }


    //getters/setters
    public Map<String, Map<String, String>> getValueMap() {
        return valueMap;
    }

    public void setValueMap(Map<String, Map<String, String>> valueMap) {
        this.valueMap = valueMap;
    }
}
