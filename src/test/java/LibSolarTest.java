import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * libSolar at the sketch's site (-29, 116, UTC+8) on days 172 (21 June) and 355 (21 December).
 * Expected values were worked out separately with NOAA's general solar position formulas
 * (fractional-year declination and equation of time, sunrise and sunset at zenith 90.833
 * degrees, altitudes plus NOAA's refraction term); times in hours, angles in degrees.
 */
public class LibSolarTest
{
	// the applet is only read by the time zone map lookup, which these paths never reach
	private final libSolar sun = new libSolar(null, -29.0, 116.0, 8.0);

	@Test
	public void sunriseAndSunsetFollowDayLengthAndLongitude()
	{
		sun.setDayOfTheYear(172, 12.0);
		assertEquals(7.144, sun.getSunriseTime(), 0.035);	// 2 minutes
		assertEquals(17.431, sun.getSunsetTime(), 0.035);
		sun.setDayOfTheYear(355, 12.0);
		assertEquals(5.231, sun.getSunriseTime(), 0.035);
		assertEquals(19.225, sun.getSunsetTime(), 0.035);
	}

	@Test
	public void noonAltitudeFollowsLatitudeAndDeclination()
	{
		sun.setDayOfTheYear(172, 12.288);	// local solar noon
		assertEquals(37.57, sun.getSolarAltitudeInDegrees(), 0.1);
		sun.setDayOfTheYear(355, 12.228);
		assertEquals(84.42, sun.getSolarAltitudeInDegrees(), 0.1);
	}

	@Test
	public void morningSunStandsEastAndAfternoonSunWestOfNorth()
	{
		sun.setDayOfTheYear(172, 9.0);
		assertEquals(19.33, sun.getSolarAltitudeInDegrees(), 0.1);
		assertEquals(47.47, sun.getSolarAzimuthInDegrees(), 0.2);
		sun.setTime(15.0);
		assertEquals(24.59, sun.getSolarAltitudeInDegrees(), 0.1);
		assertEquals(-41.11, sun.getSolarAzimuthInDegrees(), 0.2);
	}

	@Test
	public void daylightSavingShiftsTheSunPositionByItsHours()
	{
		sun.setDayOfTheYear(355, 9.0);
		double dAltitude = sun.getSolarAltitudeInDegrees(), dAzimuth = sun.getSolarAzimuthInDegrees();
		sun.setDaylightSaving(1);
		sun.setTime(10.0);
		assertEquals(dAltitude, sun.getSolarAltitudeInDegrees(), 1e-9);
		assertEquals(dAzimuth, sun.getSolarAzimuthInDegrees(), 1e-9);
	}
}
