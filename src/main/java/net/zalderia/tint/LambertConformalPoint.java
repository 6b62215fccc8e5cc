/*
 * Projects a latitude and longitude in degrees onto a Lambert conformal conic grid with two
 * standard parallels, giving easting and northing in meters. The static constants are angles in
 * radians and are computed once, when the class loads. The cone exponent and scale come from the
 * parallels phiLat2 and phiLat3, and the origin radius comes from phiLat1. Each constructor call
 * then applies only the formulas for that one point.
 */
package net.zalderia.tint;

import android.location.Location;

/**
 * Projection from latitude and longitude to Lambert conformal conic coordinates in meters.
 */
public class LambertConformalPoint {
    /**
     * The literal is the squared eccentricity. mLat2 and mLat3 use it directly, and the t terms
     * use its root.
     */
    private static final double eccentricity = Math.sqrt(6.694380022903409e-3);

    private static final double phiLat1 = 1.003870693771904;
    private static final double tLat1 =
        Math.sqrt(
            (1 - Math.sin(phiLat1)) / (1 + Math.sin(phiLat1)) *
            Math.pow(
                (1 + eccentricity * Math.sin(phiLat1)) / (1 - eccentricity * Math.sin(phiLat1)),
                eccentricity));

    private static final double phiLat2 = 1.035562022849969;
    /**
     * Each parallel needs m = cos φ / sqrt(1 − e² sin² φ) and t = tan(π/4 − φ/2) times ((1 + e sin
     * φ)/(1 − e sin φ))^(e/2), which is what the root of the product expands to.
     */
    private static final double mLat2 =
        Math.cos(phiLat2) / Math.sqrt(1 - Math.sin(phiLat2) * 6.694380022903409e-3 * Math.sin(phiLat2));
    private static final double tLat2 =
        Math.sqrt(
            (1 - Math.sin(phiLat2)) / (1 + Math.sin(phiLat2)) *
            Math.pow(
                (1 + eccentricity * Math.sin(phiLat2)) / (1 - eccentricity * Math.sin(phiLat2)),
                eccentricity));

    private static final double phiLat3 = 1.0122909661567112;
    private static final double mLat3 =
        Math.cos(phiLat3) / Math.sqrt(1 - Math.sin(phiLat3) * 6.694380022903409e-3 * Math.sin(phiLat3));
    private static final double tLat3 =
        Math.sqrt(
            (1 - Math.sin(phiLat3)) / (1 + Math.sin(phiLat3)) *
            Math.pow(
                (1 + eccentricity * Math.sin(phiLat3)) / (1 - eccentricity * Math.sin(phiLat3)),
                eccentricity));

    /**
     * The cone exponent is n = (ln m2 − ln m3) / (ln t2 − ln t3).
     */
    private static final double lambdaExponent =
        (Math.log(mLat2) - Math.log(mLat3)) / (Math.log(tLat2) - Math.log(tLat3));
    private static final double inverseExponent =
        (Math.log(mLat3) - Math.log(mLat2)) / (Math.log(tLat3) - Math.log(tLat2));

    /**
     * F = m2 / (n · t2^n). Every radius below is 6378137.0 · F · t^n.
     */
    private static final double scaleFactor = mLat2 / lambdaExponent / Math.pow(tLat2, lambdaExponent);
    private static final double scaleFactor2 = mLat3 / inverseExponent / Math.pow(tLat3, inverseExponent);

    /**
     * This is the radius of the origin parallel phiLat1, and northing is measured against it.
     */
    private static final double originRho = 6378137.0 * scaleFactor * Math.pow(tLat1, lambdaExponent);

    public double easting;
    public double northing;

    public LambertConformalPoint(double lat, double lon) {
        double phi = lat * Math.PI / 180;
        double sinPhi = Math.sin(phi);
        double t = Math.sqrt((1 - sinPhi) / (1 + sinPhi) *
            Math.pow(
                (1 + eccentricity * Math.sin(phi)) /
                (1 - eccentricity * Math.sin(phi)),
                eccentricity));
        // t comes from the same formula as the constants, so rho is this point's distance from the
        // cone apex in meters.
        double rho = 6378137.0 * scaleFactor * Math.pow(t, lambdaExponent);
        // 24 degrees in radians
        double lambda0 = 0.41887902047863906;
        // The angle around the apex is n times the longitude offset from lambda0. Points west of
        // that meridian get a negative sine and an easting below 500000.
        double lambda = lambdaExponent * (lon * Math.PI / 180 - lambda0);
        easting = 500000.0 + rho * Math.sin(lambda);
        // Worked case: at longitude 24 and the latitude of phiLat1, t equals tLat1 and lambda is
        // 0. Easting is then 500000 and northing is originRho − originRho + 6375000 = 6375000.
        northing = originRho - rho * Math.cos(lambda) + 6375000.0;
    }

    public LambertConformalPoint(Location location) {
        this(location.getLatitude(), location.getLongitude());
    }
}
