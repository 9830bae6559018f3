/*
 * A mutable holder for one point: an int id, three strings and a latitude and longitude, each with
 * a plain getter and setter and no checks.
 */
package com.app.appnstreet.model;

public class TitikRawanModel {
    private int id;
    private String alamat;
    private String waktuKejadian;
    private String jenisKriminalitas;
    /**
     * Unset coordinates stay 0.0 and unset strings stay null, so a half-filled point reads as
     * lying at 0,0.
     */
    private double latitude;
    private double longitude;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAlamat() {
        return alamat;
    }

    public void setAlamat(String alamat) {
        this.alamat = alamat;
    }

    public String getWaktuKejadian() {
        return waktuKejadian;
    }

    public void setWaktuKejadian(String waktuKejadian) {
        this.waktuKejadian = waktuKejadian;
    }

    public String getJenisKriminalitas() {
        return jenisKriminalitas;
    }

    public void setJenisKriminalitas(String jenisKriminalitas) {
        this.jenisKriminalitas = jenisKriminalitas;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
