package com.calralix.cloud.mb;

/**
 * 位置情報（緯度・経度）を表すクラスです。<br>
 * JSONでは {"__type":"GeoPoint","latitude":緯度,"longitude":経度} と表されます。
 */
public class NCMBGeoPoint {
    private double latitude;
    private double longitude;

    /**
     * @param latitude 緯度
     * @param longitude 経度
     */
    public NCMBGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * 緯度を返します。
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * 経度を返します。
     */
    public double getLongitude() {
        return longitude;
    }
}
