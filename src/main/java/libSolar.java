/*
 * Computes the sun's position and the day's sunrise and sunset for one place on Earth, for use
 * from a Processing sketch. A libSolar object holds latitude, longitude, reference meridian, north
 * offset, daylight saving, day of the year and local time. setDayOfTheYear turns the day into
 * Julian centuries, derives declination, equation of time, sunrise and sunset, then calls setTime,
 * which derives altitude, azimuth and a trig angle for the stored local time. Every setter that
 * changes place, day or saving ends in setDayOfTheYear, but the constructors do not, so derived
 * values stay zero until one of those setters runs. Helpers convert day of year to and from month
 * and day, look up a time zone from a bitmap or a fixed table, and measure shadow angles and
 * great-circle distance.
 */
import static java.lang.Math.*;

import processing.core.PApplet;
import processing.core.PImage;

public class libSolar
{
	///////////////////////////////////////////////////////////////////////////
	//Constants
	///////////////////////////////////////////////////////////////////////////
	public static final int DAYS_PER_YEAR = 365;
	/**
	 * Upper bound for the 0..11 month checks in isValidMonth.
	 */
	public static final int MONTHS_PER_YEAR = 12;
	public static final int HOURS_PER_DAY = 24;

	public static final double HALF_PI = Math.PI/2.0;
	/**
	 * TWO_PI is the step that each wrap into -PI..PI adds or subtracts.
	 */
	public static final double TWO_PI = Math.PI*2.0;

	///////////////////////////////////////////////////////////////////////////
	//Private datamembers
	///////////////////////////////////////////////////////////////////////////
	private String sName;			//location name

	private double dLatitude; 		//latitude in radians [0..+pi/2] N, [-pi/2..0] S
	private double dLongitude;	 	//longitude in radians [-pi..+pi]
	/**
	 * Meridian of the local time zone in radians, time zone hours times 15 degrees, e.g. 120
	 * degrees for a zone of +8.
	 */
	private double dReferenceLongitude;

	private double dLocalTime;	 	//current local time of day in hours
	private double dSunAltitude;		//altitude angle of the sun in radians
	private double dSunAzimuth;	 	//azimuth angle of sun in radians
	/**
	 * Measured counter-clockwise from the +x axis, which is east when dNorthOffset is zero;
	 * derived from the azimuth by convertAzimuthToTrigAngle.
	 */
	private double dSunTrigAngle;		//true trig angle of sun in radians
	private double dDeclination;	 	//declination angle of the sun in radians
	private double dEquationOfTime;	//equation of time in hours
	/**
	 * Clock correction in hours for the place's offset from its reference meridian, at 4 minutes
	 * per degree: (116 - 120) * 4 / 60 = -0.2667 h for the default place.
	 */
	private double dTimeZoneDifference;
	/**
	 * Rotation in radians, kept within -PI..PI by setNorthOffset and subtracted in both the
	 * azimuth and trig angle conversions.
	 */
	private double dNorthOffset;
	/**
	 * Clock hours of sunrise and sunset, clamped to 0..24 by setDayOfTheYear, each widened by the
	 * refraction allowance.
	 */
	private double dSunriseTime;
	private double dSunsetTime;
	
    public static double radiansToDegrees(double fRadians) 
    { 
        return fRadians/Math.PI*180.0; 
    } 
    
    public static double degreesToRadians(double fDegrees) 
    {
        return fDegrees/180.0*Math.PI;
    }
	///////////////////////////////////////////////////////////////////////////
	//Public support classes
	///////////////////////////////////////////////////////////////////////////
	public class DateTimeValue
	{
		/**
		 * Non-static inner class, so it can only be created through a libSolar instance;
		 * extractMonthAndDay fills it and extractDayOfTheYear reads and clamps it.
		 */
		public double dLocalTime;
		/**
		 * 1-based in extractMonthAndDay and extractDayOfTheYear, 0-based in
		 * GenericDateTime.getMonthAndDay.
		 */
		public int nDayOfMonth;
		public int nMonthOfYear;	//0..11
		public int nDayOfTheYear;
	}



	///////////////////////////////////////////////////////////////////////////
	// Generic Date
	///////////////////////////////////////////////////////////////////////////
	public static class GenericDateTime
	{
		/**
		 * Fixed 365-day calendar: February always has 28 days, so the day-of-year mapping never
		 * counts a leap day.
		 */
		private static String asFullName[] = {"January",  "February",  "March",  "April",  "May",  "June",  "July",  "August",  "September",  "October",  "November",  "December"};
		private static int anDayCount[] = {31,  28,  31,  30,  31,  30,  31,  31,  30,  31,  30,  31};

		public static boolean isValidMonth(int nMonthOfYear_0_11)
		{
			if(nMonthOfYear_0_11 < 0) return(false);
			if(nMonthOfYear_0_11 >= MONTHS_PER_YEAR) return(false);
			return(true);
		}
		/**
		 * Returns 0 for an out-of-range month rather than throwing.
		 */
		public static int getDaysInMonth(int nMonthOfYear_0_11)
		{
			if(isValidMonth(nMonthOfYear_0_11) == false) return(0);
			return(anDayCount[nMonthOfYear_0_11]);
		}
		public static String getMonthName(int nMonthOfYear_0_11)
		{
			if(isValidMonth(nMonthOfYear_0_11) == false) return("");
			return(asFullName[nMonthOfYear_0_11]);
		}
		/**
		 * Zero-based on both sides: day 0 is the 1st and a result of 0 is 1 January. The day is
		 * clamped into the month first, so (1, 40) gives 31 + 27 = 58, the last day of February,
		 * and (2, 20) gives 31 + 28 + 20 = 79, 21 March. An invalid month returns 0, the same as 1
		 * January.
		 */
		public static int getDayOfTheYear(int nMonthOfYear_0_11,  int nDayOfTheMonth)
		{
			if(isValidMonth(nMonthOfYear_0_11) == false) return(0);
			int nDay = 0;  //jan 1st
			if(nDayOfTheMonth >= anDayCount[nMonthOfYear_0_11]) nDayOfTheMonth = anDayCount[nMonthOfYear_0_11] - 1;
			if(nDayOfTheMonth < 0) nDayOfTheMonth = 0;
			for(int i=0; i < nMonthOfYear_0_11; i++)
			{
				nDay += anDayCount[i];
			}
			nDay += nDayOfTheMonth;
			if(nDay > DAYS_PER_YEAR-1) nDay = DAYS_PER_YEAR-1;
			if(nDay < 0) nDay = 0;
			return(nDay);
		}
		/**
		 * Inverse of getDayOfTheYear, zero-based. The loop stops at the first month whose end
		 * reaches the day; with >= the first day of the next month lands one month early with
		 * nDayOfMonth equal to that month's length, and the step after the loop moves it on: 31
		 * gives month 0 day 31, corrected to month 1 day 0.
		 */
		public static void getMonthAndDay(int nDayOfTheYear_0_364,  DateTimeValue pDateTimeValue)
		{
			int nDay = 0;
			int j = 0;
			// Only months 0..10 are tested; if none matches, j ends at 11 and nDay holds the 334
			// days before December.
			for(int i=0; i < 11; i++)
			{
				int nIncrement = getDaysInMonth(i);
				if(nDay + nIncrement >= nDayOfTheYear_0_364) {j = i; break;}
				nDay += nIncrement;
				j=11;
			}
			pDateTimeValue.nMonthOfYear = j;
			pDateTimeValue.nDayOfMonth = nDayOfTheYear_0_364 - nDay;
			int nIncrement = getDaysInMonth(pDateTimeValue.nMonthOfYear);
			if(pDateTimeValue.nDayOfMonth >= nIncrement) {pDateTimeValue.nDayOfMonth -= nIncrement;  pDateTimeValue.nMonthOfYear++;}
			if(pDateTimeValue.nDayOfMonth < 0) pDateTimeValue.nDayOfMonth = 0;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Access
	///////////////////////////////////////////////////////////////////////////
	public String getName() {return(sName);}
	public double getLatitudeInDegrees() {return(radiansToDegrees(dLatitude));}
	public double getLatitudeInRadians() {return(dLatitude);}
	public double getLongitudeInDegrees() {return(radiansToDegrees(dLongitude));}
	public double getLongitudeInRadians() {return(dLongitude);}
	public double getReferenceLongitudeInDegrees() {return(radiansToDegrees(dReferenceLongitude));}
	public double getReferenceLongitudeInRadians() {return(dReferenceLongitude);}

	/**
	 * Hours east of UTC implied by the reference meridian at 15 degrees per hour; 120 degrees
	 * gives 8.
	 */
	public double getTimeZone() {return(radiansToDegrees(dReferenceLongitude)/15.0);}
	
	public double getLocalTime() {return(dLocalTime);}
	public double getSolarTime() {return(convertLocalTimeToSolarTime(dLocalTime));}

	public double getSolarAltitudeInDegrees() {return(radiansToDegrees(dSunAltitude));}
	public double getSolarAltitudeInRadians() {return(dSunAltitude);}
	public double getSolarAzimuthInDegrees() {return(radiansToDegrees(dSunAzimuth));}
	public double getSolarAzimuthInRadians() {return(dSunAzimuth);}
	public double getSolarTrigAngleInDegrees() {return(radiansToDegrees(dSunTrigAngle));}
	public double getSolarTrigAngleInRadians() {return(dSunTrigAngle);}
	

	public double getDeclinationInDegrees() {return(radiansToDegrees(dDeclination));}
	public double getDeclinationInRadians() {return(dDeclination);}
	public double getEquationOfTime() {return(dEquationOfTime);}
	public double getTimeZoneDifference() {return(dTimeZoneDifference);}
	/**
	 * Solar hours from clock hours: adds the equation of time and the longitude correction and
	 * removes daylight saving. For the default place, with a zero equation of time and no saving,
	 * 12.0 maps to about 11.73. convertSolarTimeToLocalTime subtracts the same terms, so the two
	 * undo each other.
	 */
	public double convertLocalTimeToSolarTime(double dLocalTime) {return(dLocalTime + dEquationOfTime + dTimeZoneDifference - iDaylightSaving);}
	public double convertSolarTimeToLocalTime(double dSolarTime) {return(dSolarTime - dEquationOfTime - dTimeZoneDifference + iDaylightSaving);}
	public double getNorthOffset() {return(dNorthOffset);}
	public double getSunriseTime() {return(dSunriseTime);}
	public double getSunsetTime() {return(dSunsetTime);}
	
	/**
	 * When true, setTime clamps the requested time into sunrise..sunset.
	 */
	private boolean bIsLimitedToDayTimeOnly = false;
	
	public boolean getIsLimitedToDayTimeOnly() {return(bIsLimitedToDayTimeOnly);}
	/**
	 * Only stores the flag; the current time is not re-clamped until setTime runs again.
	 */
	public void setIsLimitedToDaytimeOnly(boolean bIsLimitedToDayTimeOnly) 
	{
		this.bIsLimitedToDayTimeOnly = bIsLimitedToDayTimeOnly;
	}

	/**
	 * Whole hours the clock runs ahead of standard time; it moves noon, sunrise and sunset and is
	 * removed before the hour angle is formed.
	 */
	private int iDaylightSaving = 0;
	/**
	 * Day of the year counted 1..365, the range setDayOfTheYear wraps it into.
	 */
	private int iDayOfTheYear;
	public int getDaylightSaving() {return(iDaylightSaving);}
	
	
	public int getDayOfTheYear() {return(iDayOfTheYear);}

	
	/**
	 * Year passed to getJulianCenturies, so declination and equation of time are for that year's
	 * calendar.
	 */
	private int iYear = 2010;
	public int getYear() {return(iYear);}

	/**
	 * Time-zone bitmap, loaded lazily by determineTimeZoneUsingDegrees on first use.
	 */
	private PImage pTimeZoneImage = null;
	/**
	 * Fixed table searched in order by getTimeZoneListIndex.
	 */
	private TimeZoneData pTimeZones = new TimeZoneData();
	/**
	 * Sketch used to load and sample the time-zone image; when null, the time zone comes from
	 * longitude alone.
	 */
	private PApplet pApplet = null;
	
	/**
	 * Private no-argument constructor, so callers must pass a PApplet, which may be null.
	 */
	private libSolar() {}

	///////////////////////////////////////////////////////////////////////////
	// Class construction
	///////////////////////////////////////////////////////////////////////////
	public libSolar(PApplet pApplet)
	{
		// Defaults to 32 S, 116 E with a reference meridian of 120 E. Declination, equation of
		// time, sunrise, sunset and sun angles stay zero here because setDayOfTheYear is not
		// called.
		this.pApplet = pApplet;
		sName = "Perth, Aus";
		iDaylightSaving = 0;
		dLatitude = -32.0;  //N is +,  S is -
		dLatitude = degreesToRadians(dLatitude);
		dLongitude = 116.0;  //E is +,  W is -
		dLongitude = degreesToRadians(dLongitude);

		
		dReferenceLongitude = 120.0;  //E is +,  W is -
		dReferenceLongitude = degreesToRadians(dReferenceLongitude);

		dTimeZoneDifference = radiansToDegrees(dLongitude - dReferenceLongitude)*4.0/60.0;

		iDayOfTheYear = 80;  //mar 21
		dNorthOffset = 0.0;
		dLocalTime = 12.0;		
	}
	/**
	 * Takes latitude and longitude in degrees, north and east positive, and the time zone in
	 * hours; zone 8.0 gives a reference meridian of 120 degrees. The name is set to the fixed
	 * label, and the derived sun values stay zero as in the other constructor.
	 */
	public libSolar(PApplet pApplet,  double dLatitude, double dLongitude, double dTimeZone)
	{
		this.pApplet = pApplet;
		this.sName = "Perth, Aus";
		this.iDaylightSaving = 0;
		this.dLatitude = dLatitude;  //N is +,  S is -
		this.dLatitude = degreesToRadians(this.dLatitude);
		this.dLongitude = dLongitude;  //E is +,  W is -
		this.dLongitude = degreesToRadians(this.dLongitude);

		
		this.dReferenceLongitude = dTimeZone * 15.0;
		this.dReferenceLongitude = degreesToRadians(this.dReferenceLongitude);

		this.dTimeZoneDifference = radiansToDegrees(this.dLongitude - this.dReferenceLongitude)*4.0/60.0;

		this.iDayOfTheYear = 80;  //mar 21
		this.dNorthOffset = 0.0;
		this.dLocalTime = 12.0;		
	}

	///////////////////////////////////////////////////////////////////////////
	// Set Location
	///////////////////////////////////////////////////////////////////////////
	public void setLocation(libSolar pSE)
	{
		// Day 0 and time -1.0 are outside the accepted ranges, so both are taken from pSE.
		setLocation(pSE,  0, -1.0);
	}
	/**
	 * Copies position, reference meridian, north offset and daylight saving from pSE; the name and
	 * the daytime-only flag are not copied, and derived values are recomputed by setDayOfTheYear
	 * at the end. A day outside 1..365 or a time outside 0 up to but not including 24 falls back
	 * to pSE's own.
	 */
	public void setLocation(libSolar pSE,  int iDayOfTheYear,  double dLocalTime)
	{
		dLatitude = pSE.dLatitude;
		dLongitude = pSE.dLongitude;
		dReferenceLongitude = pSE.dReferenceLongitude;
		this.dNorthOffset = pSE.dNorthOffset;
		this.dTimeZoneDifference =  (radiansToDegrees(pSE.dLongitude) - radiansToDegrees(pSE.dReferenceLongitude))*4.0/60.0;
		iDaylightSaving = pSE.iDaylightSaving;
		if(iDayOfTheYear > 0 && iDayOfTheYear <= DAYS_PER_YEAR) this.iDayOfTheYear = iDayOfTheYear;
		else this.iDayOfTheYear = pSE.iDayOfTheYear;
		if(dLocalTime >= 0.0 && dLocalTime < HOURS_PER_DAY) this.dLocalTime = dLocalTime;
		else this.dLocalTime = pSE.dLocalTime;
		setDayOfTheYear(this.iDayOfTheYear);
	}
	/**
	 * Takes radians, unlike the constructors. setDayOfTheYear, called last, recomputes the time
	 * zone difference, sunrise, sunset and sun position for the new place.
	 */
	public void setLocation(double dLatitude, double dLongitude, double dReferenceLongitude)
	{	
		//these are in radians
		this.dLatitude = dLatitude;
		this.dLongitude = dLongitude;
		this.dReferenceLongitude = dReferenceLongitude;		
		this.dTimeZoneDifference =  (radiansToDegrees(this.dLatitude) - radiansToDegrees(this.dReferenceLongitude))*4.0/60.0;
		setDayOfTheYear(iDayOfTheYear);
	}
	/**
	 * Radians in; the reference meridian comes from determineTimeZone, which may load and sample
	 * the time-zone image, so the first call can be slow.
	 */
	public void setLocation(double dLatitude, double dLongitude)
	{
		this.dReferenceLongitude = determineReferenceLongitude(dLatitude, dLongitude);
		setLocation(dLatitude, dLongitude, dReferenceLongitude);
	}
	///////////////////////////////////////////////////////////////////////////
	// Set Time and do trig
	///////////////////////////////////////////////////////////////////////////
	public void setDayOfTheYear(int iDayOfTheYear)
	{
		
		// Wraps the day once into 1..365: 0 becomes 365 and 366 becomes 1, but values further out
		// are shifted by only one year.
		if(iDayOfTheYear <= 0) iDayOfTheYear += DAYS_PER_YEAR;
		if(iDayOfTheYear > DAYS_PER_YEAR) iDayOfTheYear -= DAYS_PER_YEAR;
		this.iDayOfTheYear = iDayOfTheYear;
		
		//keep latitude within about 89.1 degrees of the equator
		if(dLatitude < -1.5550883635269477) dLatitude = -1.5550883635269477;
		if(dLatitude > 1.5550883635269477) dLatitude = 1.5550883635269477;
		// Longitude is clamped, not wrapped, so 190 degrees becomes 180.
		if(dLongitude < -PI) dLongitude = -PI;
		if(dLongitude > PI) dLongitude = PI;

		dTimeZoneDifference =  radiansToDegrees(this.dLongitude - dReferenceLongitude)*4.0/60.0;

		///////////////////////////////////////////////////////////////////////////
		//calculate declination and equation of time
		///////////////////////////////////////////////////////////////////////////
		final double dJulianCenturies = getJulianCenturies(iDayOfTheYear, iYear);
		dDeclination = degreesToRadians(calcSunDeclination(dJulianCenturies));
		this.dEquationOfTime = calcEquationOfTime(dJulianCenturies)/60.0;

		///////////////////////////////////////////////////////////////////////////
		//calculate sunrise and sunset
		///////////////////////////////////////////////////////////////////////////
		final double fNoon = 12.0 - this.dEquationOfTime - this.dTimeZoneDifference + iDaylightSaving;
		///////////////////////////////////////////////////////////////////////////
		//need to include refraction so that extra time is provided
		//on both the sunrise and the sunset so that it is more of a conservative
		//estimation of the length of daylight
		///////////////////////////////////////////////////////////////////////////
		double dCosineOfHalfDayAngle = -Math.tan(this.dLatitude)*Math.tan(this.dDeclination);
		// Half the day length in hours from cos H = -tan(lat) * tan(decl), dividing H by PI/12
		// radians per hour. At an equinox the declination is near 0, so H = PI/2 and the half day
		// is 6 h. Outside -1..1 the sun either never sets (H = PI, 12 h) or never rises (H = 0).
		double dHalfDayHours;
		if(dCosineOfHalfDayAngle < -1.0) dHalfDayHours = Math.acos(-1.0)/(Math.PI/12.0);
		else if(dCosineOfHalfDayAngle > 1.0) dHalfDayHours = Math.acos(1.0)/(Math.PI/12.0);
		else dHalfDayHours = Math.acos(-Math.tan(this.dLatitude)*Math.tan(this.dDeclination))/(Math.PI/12.0);
		
		///////////////////////////////////////////////////////////////////////////
		//additional time each side for refraction
		///////////////////////////////////////////////////////////////////////////
		final double dRefractionEffectInHours = 0.0555333;
		// Added even when the sun never rises, so a polar-night day still gets a window of about
		// 0.11 h around noon.
		dHalfDayHours = dHalfDayHours + dRefractionEffectInHours;
		// Centred on the clock time of solar noon, 12 - equation of time - time zone difference +
		// daylight saving. For the default place at an equinox, with a zero equation of time and
		// no saving, noon is 12.27 and the day runs from about 6.21 to 18.32.
		dSunriseTime = fNoon - dHalfDayHours;
		dSunsetTime = fNoon + dHalfDayHours;
		// A sunrise before midnight becomes 0.0, which setTime then treats as no lower bound.
		if(dSunriseTime < 0) dSunriseTime = 0.0;
		if(dSunriseTime > HOURS_PER_DAY) dSunriseTime = HOURS_PER_DAY;
		if(dSunsetTime > HOURS_PER_DAY) dSunsetTime = HOURS_PER_DAY;
		if(dSunsetTime < 0) dSunsetTime = 0.0;

		// Recomputes the sun position for the stored time with the new declination and equation of
		// time.
		setTime(dLocalTime);
	}
	/**
	 * Stores the time first so the setTime call that closes setDayOfTheYear uses it; setTime does
	 * the range clamping.
	 */
	public void setDayOfTheYear(int iDayOfTheYear, double dLocalTime)
	{
		this.dLocalTime = dLocalTime;
		setDayOfTheYear(iDayOfTheYear);
	}
	/**
	 * Relies on the declination, equation of time, sunrise and sunset stored by setDayOfTheYear,
	 * so that method must have run for the current day.
	 */
	public void setTime(double dLocalTime)
	{
		if(bIsLimitedToDayTimeOnly)
		{
			// A bound of 0.0 is skipped, so a sunrise or sunset clamped to midnight does not pin
			// the time.
			if(dSunriseTime > 0.0 && dLocalTime < dSunriseTime) dLocalTime = dSunriseTime;
			if(dSunsetTime > 0.0 && dLocalTime > dSunsetTime) dLocalTime = dSunsetTime;
		}
		if(dLocalTime < 0.0) this.dLocalTime = 0.0;
		else if(dLocalTime > HOURS_PER_DAY) this.dLocalTime = HOURS_PER_DAY;
		else this.dLocalTime = dLocalTime;
		// True solar time in minutes: the equation of time in minutes, plus 4 minutes per degree
		// of longitude east of the reference meridian. For Perth, 4*116 - 4*120 = -16 min. The
		// local time is added less its daylight saving hours.
		double dTST =  dEquationOfTime*60.0 + 4.0*radiansToDegrees(dLongitude) - 4.0*radiansToDegrees(dReferenceLongitude);
		// For the default place at 12:00, with a zero equation of time and no saving, this gives
		// -16 + 720 = 704 minutes.
		dTST +=  (this.dLocalTime - iDaylightSaving)*60.0;  //adjustment for the local time
		while(dTST > 1440) dTST -= 1440;
		// Hour angle in degrees: 0 at true solar noon (720 min), 4 minutes per degree, negative in
		// the morning, so 704 minutes gives -4. Values below -180 are moved up a full turn.
		double dHourAngle = dTST/4.0 - 180.0;
		if(dHourAngle < -180) dHourAngle += 360;
		double dHourAngleInRadians = degreesToRadians(dHourAngle);
		// Holds the cosine of the zenith angle at this point, clamped against rounding so acos
		// stays defined.
		double dSunZenithAngle =  sin(dLatitude) * sin(dDeclination) + cos(dLatitude) * cos(dDeclination) * cos(dHourAngleInRadians);
		if(dSunZenithAngle > 1.0) dSunZenithAngle = 1.0;
		else if(dSunZenithAngle < -1.0) dSunZenithAngle = -1.0;

		dSunZenithAngle = radiansToDegrees(acos(dSunZenithAngle));
		// Near zero when the sun is at the zenith; below 0.001 the azimuth formula is skipped and
		// a fixed direction is used.
		double dAzimuthDenominator = cos(dLatitude) * sin(degreesToRadians(dSunZenithAngle));
		if(Math.abs(dAzimuthDenominator) > 0.001)
		{
			double dTemp = (sin(dLatitude) * cos(degreesToRadians(dSunZenithAngle)) - sin(dDeclination))/dAzimuthDenominator;
			if(Math.abs(dTemp) > 1.0)
			{
				if(dTemp < 0) dTemp = -1.0;
				else dTemp = 1.0;
			}
			// Azimuth clockwise from north for a morning sun: at the equator on an equinox, a sun
			// on the eastern horizon gives acos(0) and so PI/2. A positive (afternoon) hour angle
			// mirrors it to the west, and the next step maps it into 0..2PI.
			dSunAzimuth = Math.PI - acos(dTemp);
			if(dHourAngle > 0.0) dSunAzimuth = -dSunAzimuth;
		}
		else
		{
			// The fallback points to the equator side: south (PI) for northern latitudes, north
			// (0) otherwise.
			if(dLatitude > 0.0) dSunAzimuth = Math.PI;
			else dSunAzimuth = 0.0;
		}
		if(dSunAzimuth < 0.0) dSunAzimuth += TWO_PI;

		double dExoatmElevation = 90.0 - dSunZenithAngle;
		double dRefractionCorrection = 0.0;
		// Refraction in arcseconds by elevation band: none above 85 degrees, a series in 1/tan
		// between 5 and 85, a polynomial near the horizon and a 1/tan term below -0.575; dividing
		// by 3600 gives degrees.
		if(dExoatmElevation <= 85.0)
		{
			double dTanElevationAngle = tan(degreesToRadians(dExoatmElevation));
			if(dExoatmElevation > 5.0)
			{
				dRefractionCorrection = 58.1/dTanElevationAngle -
				0.07/(dTanElevationAngle*dTanElevationAngle*dTanElevationAngle) +
				0.000086/(dTanElevationAngle*dTanElevationAngle*dTanElevationAngle*dTanElevationAngle*dTanElevationAngle);
			}
			else if(dExoatmElevation > -0.575)
			{
				dRefractionCorrection = 1735.0 +
				dExoatmElevation*(-518.2 + dExoatmElevation*(103.4 +
				dExoatmElevation*(-12.79 + dExoatmElevation*0.711) ) );
			}
			else
			{
				dRefractionCorrection = -20.774/dTanElevationAngle;
			}
			dRefractionCorrection = dRefractionCorrection/3600.0;
		}
		// Refraction raises the apparent altitude: 90 - zenith + correction.
		dSunAltitude = 90.0 - (dSunZenithAngle - dRefractionCorrection);
		dSunAltitude = degreesToRadians(dSunAltitude);

		// Back into -PI..PI, so west (3PI/2) becomes -PI/2 while east stays +PI/2.
		if(dSunAzimuth < -PI) dSunAzimuth += TWO_PI;  //preserve range
		if(dSunAzimuth > PI) dSunAzimuth -= TWO_PI;
		dSunTrigAngle = convertAzimuthToTrigAngle(dSunAzimuth);
	}
	///////////////////////////////////////////////////////////////////////////
	// Tools for managing Time of the Year
	///////////////////////////////////////////////////////////////////////////	
	public int extractDayOfTheYear(DateTimeValue pDateTimeValue)
	{
		// Clamps the month to 0..11 and the day to 1..month length in the passed object itself,
		// then returns a 1-based day: 21 March (month 2, day 21) gives getDayOfTheYear(2, 20) + 1
		// = 80.
		if(pDateTimeValue.nMonthOfYear < 0) pDateTimeValue.nMonthOfYear = 0;
		if(pDateTimeValue.nMonthOfYear > 11) pDateTimeValue.nMonthOfYear = 11;
		int nDaysInCurrentMonth = GenericDateTime.getDaysInMonth(pDateTimeValue.nMonthOfYear);
		if(pDateTimeValue.nDayOfMonth > nDaysInCurrentMonth) pDateTimeValue.nDayOfMonth = nDaysInCurrentMonth;
		if(pDateTimeValue.nDayOfMonth < 1) pDateTimeValue.nDayOfMonth = 1;
		return(GenericDateTime.getDayOfTheYear(pDateTimeValue.nMonthOfYear,  pDateTimeValue.nDayOfMonth - 1) + 1);
	}
	/**
	 * 1-based counterpart of GenericDateTime.getMonthAndDay. With >= the last day of a month stays
	 * in that month: 31 gives January 31, 80 gives month 2 day 21, and 365 runs past the loop to
	 * month 11 day 31. The day is capped at the month length but not raised from 0, and the object
	 * also receives the current local time.
	 */
	public void extractMonthAndDay(int nDayOfTheYear_1_365,  DateTimeValue pDateTimeValue)
	{
		int nDay = 0;
		int j = 0;
		for(int i=0; i < 11; i++)
		{
			int nIncrement = GenericDateTime.getDaysInMonth(i);
			if(nDay + nIncrement >= nDayOfTheYear_1_365) {j = i; break;}
			nDay += nIncrement;
			j=11;
		}
		pDateTimeValue.nMonthOfYear = j;
		pDateTimeValue.nDayOfMonth = nDayOfTheYear_1_365 - nDay;
		int nDaysInCurrentMonth = GenericDateTime.getDaysInMonth(j);
		if(pDateTimeValue.nDayOfMonth > nDaysInCurrentMonth) pDateTimeValue.nDayOfMonth = nDaysInCurrentMonth;
		pDateTimeValue.dLocalTime = this.dLocalTime;
	}
	/**
	 * Two-digit day and three-letter month, e.g. 80 gives 21 Mar.
	 */
	public String getDateString(int nDayOfTheYear)
	{
		DateTimeValue pDate = new DateTimeValue();
		extractMonthAndDay(nDayOfTheYear,  pDate);
		String sMonthName = GenericDateTime.getMonthName(pDate.nMonthOfYear);
		return(String.format("%1$02d %2$s",  pDate.nDayOfMonth,  sMonthName.substring(0,  3)));
	}
	/**
	 * Position 0..6 in a seven-day cycle counted from day 1; days 6 and 7 give 5 and 6, which
	 * isWeekDay rejects. isWeekDay passes a day of the year, so the cycle restarts at day 1 each
	 * year.
	 */
	public int getDayOfTheWeek(int nDayAD) {return((nDayAD-1) % 7);}
	public boolean isWeekDay(int nDayOfTheYear)
	{
		int nDayOfTheWeek = getDayOfTheWeek(nDayOfTheYear);
		if(nDayOfTheWeek > 4) return(false);
		return(true);
	}
	/**
	 * Includes the two refraction allowances, about 0.11 h in total.
	 */
	public double getDaylightHours() {return(dSunsetTime - dSunriseTime);}
	public boolean isSouthernHemisphere()
	{
		if(dLatitude < 0.0) return(true);
		return(false);
	}
	/**
	 * Inverse of convertAzimuthToTrigAngle, since both compute PI/2 - angle - north offset; with
	 * offset 0 a trig angle of 0 (+x) maps to azimuth PI/2 and back. The result is wrapped once
	 * into -PI..PI.
	 */
	public double convertTrigAngleToAzimuth(double fAngle)
	{
		//added correction for non-optimum orientation 
 		fAngle = (HALF_PI - fAngle) - dNorthOffset;
		if(fAngle < -PI) fAngle += TWO_PI;  //preserve range
		if(fAngle > PI) fAngle -= TWO_PI;
		return(fAngle);
	}
	public double convertAzimuthToTrigAngle(double fAngle)
	{
		//added correction for non-optimum orientation
		fAngle = -(fAngle - HALF_PI + dNorthOffset);
		if(fAngle < -PI) fAngle += TWO_PI;  //preserve range
		if(fAngle > PI) fAngle -= TWO_PI;
		return(fAngle);
	}
	public void setNorthOffset(double dAngle)
	{
		// Wraps by a single turn and does not recompute dSunTrigAngle, so call setTime afterwards
		// for the trig angle to use the new offset.
		if(dAngle > PI) dAngle -= TWO_PI;  //preserve +-180 degree range
		if(dAngle < -PI) dAngle += TWO_PI;
		dNorthOffset = dAngle;
	}
	/**
	 * Triggers a full recompute so noon, sunrise and sunset move with the new saving.
	 */
	public void setDaylightSaving(int iDaylightSavingHours)
	{
		iDaylightSaving = iDaylightSavingHours;
		setDayOfTheYear(iDayOfTheYear);
	}
	//this does not include the additional ellipsoidal curvature
	public double getDistanceFrom(double dLatX, double dLongX)
	{
		// Haversine great-circle distance on a sphere; both points in radians, result in metres.
		final double R = 6371000; //radius of earth in meters
		final double dLatX1 = dLatitude;
		final double dLongX1 = dLongitude;
		final double dLatX2 = dLatX;
		final double dLongX2 = dLongX;
		final double deltadLatX = dLatX1-dLatX2;  //change in latitude
		final double deltadLongX = dLongX1-dLongX2;
		final double a = sin(deltadLatX/2) * sin(deltadLatX/2) +
		cos(dLatX1) * cos(dLatX2) * sin(deltadLongX/2) * sin(deltadLongX/2);
		final double c = 2 * atan2(sqrt(a),  sqrt(1-a));
		return(R * c);
	}
	/**
	 * Profile angle in radians for a surface tilted by fSlope, with tan equal to tan(altitude -
	 * slope) / cos(offset). With fHorizontalOffset 0 it is altitude minus slope; as the offset
	 * grows the base shrinks and the angle rises toward PI/2.
	 */
	public double getVerticalShadowAngle(double fSlope, double fHorizontalOffset)
	{
		double fLength = sin(getSolarAltitudeInRadians() - fSlope);
		double fBase = cos(getSolarAltitudeInRadians() - fSlope)*cos(fHorizontalOffset);
		return(atan2(fLength, fBase));
	}
	/**
	 * Sun azimuth relative to a reference direction, reduced by whole turns and then wrapped into
	 * -PI..PI.
	 */
	public double getHorizontalShadowAngle(double fReferenceAngleInRadians)
	{
		double fAngle = getSolarAzimuthInRadians() - fReferenceAngleInRadians;
		while(fAngle > TWO_PI) fAngle -= TWO_PI;
		while(fAngle < -TWO_PI) fAngle += TWO_PI;
		if(fAngle < -PI) fAngle += TWO_PI;
		if(fAngle > PI) fAngle -= TWO_PI;
		return(fAngle);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Time Zone Data
	///////////////////////////////////////////////////////////////////////////
	public class TimeZoneData
	{
		/**
		 * Parallel name and offset arrays of 31 entries in ascending offset order;
		 * getTimeZoneListIndex depends on that order.
		 */
		private int nTimeZones = 31;
		private String asNames[];
		private double afTimes[];
		TimeZoneData()
		{
			asNames = new String[nTimeZones];
			afTimes =  new double[nTimeZones];
			asNames[0] = "-12:00 Kwajalein";  afTimes[0] = -12.0;
			asNames[1] = "-11:00 Samoa";  afTimes[1] = -11.0;
			asNames[2] = "-10:00 Honolulu";  afTimes[2] = -10.0;
			asNames[3] = "-9:00 Anchorage";  afTimes[3] = -9.0;
			asNames[4] = "-8:00 Los Angeles";  afTimes[4] = -8.0;
			asNames[5] = "-7:00 Denver";  afTimes[5] = -7.0;
			asNames[6] = "-6:00 Chicago";  afTimes[6] = -6.0;
			asNames[7] = "-5:00 New York";  afTimes[7] = -5.0;
			asNames[8] = "-4:00 Carakas";  afTimes[8] = -4.0;
			asNames[9] = "-3:30 Newfoundland";  afTimes[9] = -3.5;
			asNames[10] = "-3:00 Buenos Aires";  afTimes[10] = -3.0;
			asNames[11] = "-2:00 Mid-Atlantic";  afTimes[11] = -2.0;
			asNames[12] = "-1:00 Azores";  afTimes[12] = -1.0;
			asNames[13] = "GMT London";  afTimes[13] = -0.0;
			asNames[14] = "+1:00 Paris";  afTimes[14] = 1.0;
			asNames[15] = "+2:00 Cairo";  afTimes[15] = 2.0;
			asNames[16] = "+3:00 Jeddah";  afTimes[16] = 3.0;
			asNames[17] = "+3:30 Tehran";  afTimes[17] = 3.5;
			asNames[18] = "+4:00 Dubai";  afTimes[18] = 4.0;
			asNames[19] = "+4:30 Kabel";  afTimes[19] = 4.5;
			asNames[20] = "+ 5:00 Karachi";  afTimes[20] = 5.0;
			asNames[21] = "+5:30 Delhi";  afTimes[21] = 5.5;
			asNames[22] = "+6:00 Dhaka";  afTimes[22] = 6.0;
			asNames[23] = "+6:30 Rangoon";  afTimes[23] = 6.5;
			asNames[24] = "+7:00 Bangkok";  afTimes[24] = 7.0;
			asNames[25] = "+8:00 Perth";  afTimes[25] = 8.0;
			asNames[26] = "+9:00 Tokyo";  afTimes[26] = 9.0;
			asNames[27] = "+9:30 Adelaide";  afTimes[27] = 9.5;
			asNames[28] = "+10:00 Sydney";  afTimes[28] = 10.0;
			asNames[29] = "+11:00 Noumea";  afTimes[29] = 11.0;
			asNames[30] = "+12:00 Aukland";  afTimes[30] = 12.0;
		}
		public int getCount() {return(nTimeZones);}
		public boolean validZone(int nIndex)
		{
			if(nIndex < 0) return(false);
			if(nIndex >= nTimeZones) return(false);
			return(true);
		}
		public double getZoneTime(int nIndex)
		{
			// An out-of-range index returns 0.0, the same value as the GMT entry.
			if(validZone(nIndex) == false) return(0.0);
			return(afTimes[nIndex]);
		}
		public String getZoneName(int nIndex)
		{
			if(validZone(nIndex) == false) return("");
			return(asNames[nIndex]);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Time Zone Boundaries
	///////////////////////////////////////////////////////////////////////////
	// x is longitude
	// y is latitude
	// @ x==0         tzone = 0
	// @ x > 0        sun is to the west of x==0
	//                sun reaches x==0 later
	//                when sun is mid sky above x=0 is earlier
	// @ x < 0        sun is to the east of x==0
	//                sun reaches x==0 earlier
	//                when sun is mid sky above x=0 is later
	///////////////////////////////////////////////////////////////////////////
	//           HOURS                     MINUTES           SECONDS
	//           15 degrees longitude       1 degree 4 minutes
	//            1 degree longitude                           4 seconds
	///////////////////////////////////////////////////////////////////////////
	public double snapTo(double dValue, double dToInterval)
	{
		// Rounds to the nearest multiple. An interval under 1e-12 returns the value unchanged
		// instead of dividing by it. Because (int) truncates toward zero, negative values take a
		// branch that subtracts half an interval: -20 with 15 gives (int)(-1.83) = -1, so -15, and
		// 20 gives (int)(1.83) = 1, so 15.
		if(dToInterval < 0.000000000001) return(dValue);
		if(dValue < -dToInterval/2.0) return((int)((dValue - dToInterval/2.0)/dToInterval)*dToInterval);
		return((int)((dValue + dToInterval/2.0)/dToInterval)*dToInterval);
	}
	public double determineTimeZone(double dLatitude, double dLongitude)
	{
		return(determineTimeZoneUsingDegrees(radiansToDegrees(dLatitude), radiansToDegrees(dLongitude)));
	}
	public double determineTimeZoneUsingDegrees(double dLatitudeInDegrees, double dLongitudeInDegrees)
	{
		// First estimate from longitude alone: 116 degrees snaps to 120, giving 8 h.
		double dTimeZone = snapTo(dLongitudeInDegrees, 15.0);  //+-12 hours
		dTimeZone /= 15.0;

		///////////////////////////////////////////////////////////////////////////
		// Shade images with Time Zones
		///////////////////////////////////////////////////////////////////////////
		int nXposition = 0;
		int nYposition = 0;
		// Maps longitude -180..180 to x 0..720 and latitude 90..-90 to y 0..360, two pixels per
		// degree; 32 S, 116 E gives x 592, y 244.
		nXposition = (int)((180.0 + dLongitudeInDegrees)/360.0 * 720.0);
		nYposition = (int)((90.0 - dLatitudeInDegrees)/180.0 * 360.0);
		if(pApplet != null)
		{
			// as the loadImage() is relatively time consuming,  only do it when required
			if(pTimeZoneImage == null)
			{
				// Loaded once and kept in the field; a failed load leaves it null, so the next
				// call tries and reports again.
				pTimeZoneImage = pApplet.loadImage("timezones.gif");  //loooooong pause
				if(pTimeZoneImage == null)
				PApplet.println("ERROR: Could not find file \"timezones.gif\" in determineTimeZone().");
			}
			// Keeps the sample point inside the pixel grid that is read.
			if(nXposition > 719) nXposition = 719;
			if(nYposition > 356) nYposition = 356;
			if(nXposition < 0) nXposition = 0;
			if(nYposition < 0) nYposition = 0;
			// The red channel gives ten times the hours plus 120, so red 200 gives 8.0 and red 120
			// gives 0.0; this replaces the longitude estimate.
			if(pTimeZoneImage != null) dTimeZone =  pApplet.red(pTimeZoneImage.get(nXposition,  nYposition))/10.0 - 12.0;
		}
		// Only the upper bound is capped.
		if(dTimeZone > +12.0) dTimeZone = +12.0;

		return(dTimeZone);
	}
	/**
	 * Reference meridian in radians: zone hours times 15 degrees.
	 */
	public double determineReferenceLongitude(double dLatitude, double dLongitude)
	{
		double dTimeZone = determineTimeZone(dLatitude, dLongitude);
		return(degreesToRadians(dTimeZone*15.0));
	}
	/**
	 * Returns the first table entry whose offset plus 0.1 h exceeds the longitude in hours, so
	 * table order matters: 116 degrees (7.73 h) passes Bangkok (7.1) and returns index 25.
	 * Longitudes beyond ten turns are treated as 0 before the wrap into -180..180.
	 */
	public int getTimeZoneListIndex(double dLongitude)
	{
		dLongitude = radiansToDegrees(dLongitude);
		if(dLongitude > 360.0*10.0) dLongitude = 0.0;  //a limit
		if(dLongitude < -360.0*10.0) dLongitude = 0.0;  //a limit
		while(dLongitude < -180.0) dLongitude += 360.0;
		while(dLongitude > +180.0) dLongitude -= 360.0;
		dLongitude /= 15.0;
		for(int i=0; i < pTimeZones.getCount(); i++)
		{
			if(dLongitude < pTimeZones.getZoneTime(i) + 0.1) return(i);
		}
		return(-1);  //error
	}

	///////////////////////////////////////////////////////////////////////////
	// Private Methods
	///////////////////////////////////////////////////////////////////////////
	private double calcGeomMeanLongSun(double t)
	{
		// Geometric mean longitude in degrees for t in Julian centuries, wrapped into 0..360.
		double dValue = 280.46646+t*(36000.76983 + 0.0003032*t);
		while(dValue > 360.0) dValue -= 360.0;
		while(dValue < 0.0) dValue += 360.0;
		return(dValue);
	}
	/**
	 * The mean anomaly is not wrapped, since its callers only take sines and cosines of it.
	 */
	private double calcGeomMeanAnomalySun(double t) {return(357.52911+t*(35999.05029 - 0.0001537*t));}
	private double calcEccentricityEarthOrbit(double t) {return(0.016708634 - t*(0.000042037 + 0.0000001267*t));}
	/**
	 * Equation of centre in degrees, from the first three harmonics of the mean anomaly.
	 */
	private double calcSunEqOfCenter(double t)
	{
		final double m = degreesToRadians(calcGeomMeanAnomalySun(t));
		return(	sin(m)*(1.914602 - t*(0.004817 + 0.000014*t)) +
				sin(m+m)*(0.019993 - 0.000101*t) +
				sin(m+m+m)*0.000289);
	}
	/**
	 * True longitude and true anomaly are each the mean value plus the equation of centre.
	 */
	private double calcSunTrueLong(double t) {return(calcGeomMeanLongSun(t) + calcSunEqOfCenter(t));}
	private double calcSunTrueAnomaly(double t) {return(calcGeomMeanAnomalySun(t) + calcSunEqOfCenter(t));}
	/**
	 * Sun distance from the true anomaly and the orbit's eccentricity.
	 */
	private double calcSunRadVector(double t)
	{
		final double v = calcSunTrueAnomaly(t);
		final double e = calcEccentricityEarthOrbit(t);
		return((1.000001018*(1.0-e*e)) / (1.0 + e*cos(degreesToRadians(v))));
	}
	/**
	 * Apparent longitude: the true longitude less a constant and a periodic term in omega.
	 */
	private double calcSunApparentLong(double t)
	{
		final double o = calcSunTrueLong(t);
		final double omega = 125.04-1934.136*t;
		return(o - 0.00569 - 0.00478*sin(degreesToRadians(omega)));
	}
	/**
	 * Mean obliquity in degrees, built from 23 degrees, 26 arcminutes and a seconds term that
	 * changes with t.
	 */
	private double calcMeanObliquityOfEcliptic(double t)
	{
		final double seconds = 21.448 - t*(46.8150 + t*(0.00059 - t*(0.001813)));
		return(23.0 + (26.0 + (seconds)/60.0)/60.0);
	}
	/**
	 * Adds a small periodic term in the same omega used for the apparent longitude.
	 */
	private double calcObliquityCorrection(double t)
	{
		final double e0 = calcMeanObliquityOfEcliptic(t);
		final double omega = 125.04-1934.136*t;
		return(e0 + 0.00256*cos(degreesToRadians(omega)));
	}
	/**
	 * Right ascension in degrees, -180..180 via atan2.
	 */
	private double calcSunRtAscension(double t)
	{
		final double e = calcObliquityCorrection(t);
		final double lambda = calcSunApparentLong(t);
		final double tananum = (cos(degreesToRadians(e)) * sin(degreesToRadians(lambda)));
		final double tanadenom = (cos(degreesToRadians(lambda)));
		return(radiansToDegrees(atan2(tananum, tanadenom)));
	}
	/**
	 * Declination in degrees from asin(sin obliquity * sin apparent longitude).
	 */
	private double calcSunDeclination(double t)
	{
		final double e = calcObliquityCorrection(t);
		final double lambda = calcSunApparentLong(t);
		final double sint = sin(degreesToRadians(e)) * sin(degreesToRadians(lambda));
		return(radiansToDegrees(asin(sint)));
	}
	/**
	 * Equation of time in minutes: the series gives radians, converted to degrees and then to 4
	 * minutes per degree.
	 */
	private double calcEquationOfTime(double t)
	{
		final double epsilon = calcObliquityCorrection(t);
		final double l0 = calcGeomMeanLongSun(t);
		final double e = calcEccentricityEarthOrbit(t);
		final double m = calcGeomMeanAnomalySun(t);
		final double y = tan(degreesToRadians(epsilon)/2.0)*tan(degreesToRadians(epsilon)/2.0);
		final double sin2l0 = sin(2.0 * degreesToRadians(l0));
		final double sinm   = sin(degreesToRadians(m));
		final double cos2l0 = cos(2.0 * degreesToRadians(l0));
		final double sin4l0 = sin(4.0 * degreesToRadians(l0));
		final double sin2m = sin(2.0 * degreesToRadians(m));
		final double Etime = y * sin2l0 - 2.0*e *sinm + 4.0*e *y*sinm*cos2l0 - 0.5*y*y*sin4l0 - 1.25*e*e *sin2m;
		return(radiansToDegrees(Etime)*4.0);
	}
	private double getJulianCenturies(int nDayOfTheYear, double dYearAD)
	{
		///////////////////////////////////////////////////////////////////////////
		//convert to days of month
		///////////////////////////////////////////////////////////////////////////
		DateTimeValue pDateTimeValue = new DateTimeValue();
		// 1-based day to month and day; the month is then made 1-based.
		extractMonthAndDay(nDayOfTheYear,  pDateTimeValue);
		pDateTimeValue.nMonthOfYear++;
		// January and February count as months 13 and 14 of the previous year, so the month term
		// below runs from March.
		if(pDateTimeValue.nMonthOfYear <= 2) {pDateTimeValue.nMonthOfYear += 12; dYearAD--;}
		final double A = Math.floor(dYearAD/100.0);
		// Gregorian calendar correction from the century number.
		final int B = (int)(2.0 - A + Math.floor(A/4.0));
		// Julian day at 0h, where the -1524.5 lands on midnight, minus 2451545.0, the J2000.0
		// epoch; dividing by 36525 days gives centuries.
		final double dJulianDays = Math.floor(365.25 * (dYearAD + 4716.0)) + Math.floor(30.6001*(pDateTimeValue.nMonthOfYear + 1.0)) +  pDateTimeValue.nDayOfMonth + B - 1524.5 - 2451545.0;
		return(dJulianDays/(365.25 * 100.0));
	}
}
