package com.brilalix.mapbase;

/**
 * WGS84 latitude/longitude to UTM and back (Snyder's series, scale 0.9996). Latitude and
 * longitude are fixed-point radians times 1e8, as in GeoPoint; easting and northing are metres.
 * Northings of bands up to 'M' carry the false northing of 10 000 000.
 */
public class CoordConverter {

	private static final Ellipsoid ELLIPSOID = new Wgs84Ellipsoid();
	private static final double K0 = 0.9996;
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";

	private int latitude;
	private int longitude;
	private int easting;
	private int northing;
	private int zone;
	private char band;

	public CoordConverter() {
	}

	public CoordConverter(int lat, int lon) {
		convert(lat, lon);
	}

	/**
	 * Latitude and longitude in degrees.
	 */
	public CoordConverter(double latDeg, double lonDeg) {
		convert((int) Math.round(Math.toRadians(latDeg) * 1e8), (int) Math.round(Math.toRadians(lonDeg) * 1e8));
	}

	public void convert(int lat, int lon) {
		convert(lat, lon, standardZone(degrees(lat), degrees(lon)));
	}

	/**
	 * Converts into the given zone, also outside its 6 degree strip.
	 */
	public void convert(int lat, int lon, int forcedZone) {
		latitude = lat;
		longitude = lon;
		zone = forcedZone;
		double phi = lat / 1e8;
		band = bandOf(degrees(lat));

		double a = ELLIPSOID.getSemiMajorAxis();
		double e2 = ELLIPSOID.eccentricitySquared();
		double ep2 = ELLIPSOID.secondEccentricitySquared();
		double lambda0 = Math.toRadians((zone - 1) * 6 - 180 + 3);

		double sin = Math.sin(phi);
		double cos = Math.cos(phi);
		double tan = Math.tan(phi);
		double n = a / Math.sqrt(1 - e2 * sin * sin);
		double t = tan * tan;
		double c = ep2 * cos * cos;
		double aa = cos * (lon / 1e8 - lambda0);
		double m = meridianArc(phi, a, e2);

		double x = K0 * n * (aa + (1 - t + c) * Math.pow(aa, 3) / 6
				+ (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(aa, 5) / 120) + 500000.0;
		double y = K0 * (m + n * tan * (aa * aa / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(aa, 4) / 24
				+ (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(aa, 6) / 720));
		if (band <= 'M') y += 10000000.0;

		easting = (int) Math.round(x);
		northing = (int) Math.round(y);
	}

	/**
	 * Sets the UTM position and computes latitude, longitude and the band from them. The given
	 * band only tells whether the northing carries the southern false northing.
	 */
	public void setUtm(int east, byte utmZone, int north, char utmBand) {
		easting = east;
		northing = north;
		zone = utmZone;

		double a = ELLIPSOID.getSemiMajorAxis();
		double e2 = ELLIPSOID.eccentricitySquared();
		double ep2 = ELLIPSOID.secondEccentricitySquared();
		double lambda0 = Math.toRadians((zone - 1) * 6 - 180 + 3);

		double x = east - 500000.0;
		double y = north;
		if (utmBand <= 'M') y -= 10000000.0;

		double mu = y / K0 / (a * (1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256));
		double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
		double phi1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
				+ (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
				+ (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
				+ (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);

		double sin = Math.sin(phi1);
		double cos = Math.cos(phi1);
		double tan = Math.tan(phi1);
		double n1 = a / Math.sqrt(1 - e2 * sin * sin);
		double t1 = tan * tan;
		double c1 = ep2 * cos * cos;
		double r1 = a * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
		double d = x / (n1 * K0);

		double phi = phi1 - (n1 * tan / r1) * (d * d / 2
				- (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * ep2) * Math.pow(d, 4) / 24
				+ (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * ep2 - 3 * c1 * c1) * Math.pow(d, 6) / 720);
		double lambda = lambda0 + (d - (1 + 2 * t1 + c1) * Math.pow(d, 3) / 6
				+ (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * ep2 + 24 * t1 * t1) * Math.pow(d, 5) / 120) / cos;

		latitude = (int) Math.round(phi * 1e8);
		longitude = (int) Math.round(lambda * 1e8);
		band = bandOf(degrees(latitude));
	}

	public int getEasting() {
		return easting;
	}

	public int getNorthing() {
		return northing;
	}

	public int getZone() {
		return zone;
	}

	public char getBand() {
		return band;
	}

	public int getLatitude() {
		return latitude;
	}

	public int getLongitude() {
		return longitude;
	}

	/**
	 * Degrees of a fixed-point value, rounded to 1e-6 so that whole degrees stay whole.
	 */
	private static double degrees(int value) {
		return Math.round(Math.toDegrees(value / 1e8) * 1e6) / 1e6;
	}

	private static double meridianArc(double phi, double a, double e2) {
		double e4 = e2 * e2;
		double e6 = e4 * e2;
		return a * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
				- (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
				+ (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
				- (35 * e6 / 3072) * Math.sin(6 * phi));
	}

	/**
	 * Zone of the 6 degree strip, with the Norway and Svalbard exceptions.
	 */
	private static int standardZone(double latDeg, double lonDeg) {
		int z = (int) Math.floor((lonDeg + 180) / 6) + 1;
		if (z > 60) z = 60;
		if (z < 1) z = 1;
		if (latDeg >= 56 && latDeg < 64 && lonDeg >= 3 && lonDeg < 12) z = 32;
		if (latDeg >= 72 && latDeg < 84) {
			if (lonDeg >= 0 && lonDeg < 9) z = 31;
			else if (lonDeg >= 9 && lonDeg < 21) z = 33;
			else if (lonDeg >= 21 && lonDeg < 33) z = 35;
			else if (lonDeg >= 33 && lonDeg < 42) z = 37;
		}
		return z;
	}

	private static char bandOf(double latDeg) {
		int i = (int) Math.floor((latDeg + 80) / 8);
		if (i < 0) i = 0;
		if (i >= BANDS.length()) i = BANDS.length() - 1;
		return BANDS.charAt(i);
	}

}
