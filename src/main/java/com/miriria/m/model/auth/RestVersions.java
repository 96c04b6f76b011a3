package com.miriria.m.model.auth;

import com.owlike.genson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The ApiVersions reply, e.g. {"apiVersion":[{"version":"1.0","basePath":"/server/rest"}]}.
 */
public class RestVersions {

    @JsonProperty("apiVersion")
    private List<ApiVersion> versions = new ArrayList<>();

    public RestVersions() {
    }

    public List<ApiVersion> getVersions() {
        return versions;
    }

    /**
     * One supported REST API version and the path to append to the server URL for it.
     */
    public static class ApiVersion {

        @JsonProperty("version")
        private String version;

        @JsonProperty("basePath")
        private String basePath;

        public ApiVersion() {
        }

        public String getVersion() {
            return version;
        }

        public String getBasePath() {
            return basePath;
        }
    }
}
