/*
 * Holds two strings, a domain and an upload token, as plain mutable properties with no Parcel or
 * serialization support of its own.
 */
package com.torsano.visitor.model.bean;

public class QiNiuResponse {
    private String domain;
    private String uploadToken;

    public String getDomain() {
        return domain;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }
}
