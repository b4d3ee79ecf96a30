package com.lanberix.udiag.general.models;

/**
 * One maker name that has an image, in English and in Farsi.
 */
public class ImageName {
    private String enName;
    private String faName;

    public String getEnName() {
        return enName;
    }

    public void setEnName(String enName) {
        this.enName = enName;
    }

    public String getFaName() {
        return faName;
    }

    public void setFaName(String faName) {
        this.faName = faName;
    }
}
