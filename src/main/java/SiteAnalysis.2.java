import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class SiteAnalysis extends PApplet {

	myGui gui = null;

	// ajmSolarDome - implements a sky dome to create the basis of a
	// basic 'solar analysis' instrument.
	public class ajmSolarDome extends lib3D.Geometry implements Runnable {

		/**
		 * The sky dome is split into 72 azimuth by 18 altitude segments. Each per-segment array is
		 * indexed [az][alt].
		 */
		private float		fRadius	= 250;
		private PVector		ptCentre	= null;

		/* Animation support */
		protected boolean	bAnimating = false;			/* Is animation in progress */
		protected float		fAnimationFraction	= 1;	/* A fraction of the complete animation */

		protected int		iColorMode = 0;				/* 1 = color segments by the geometry they hit */
		protected boolean	bShowAsDiagram = false;		/* Draw the sun paths as a flat diagram */

		protected boolean	bUseRandomness = false;		/* Jitter the segment rays */

		protected boolean bUseFasterUpdate	= true;	/* Only retrace the segments affected by a changed geometry */

		private lib3D		pModel	= null;				/* Parent model */
		private PGraphics	pCanvas	= null;
		private int			iDetailedRaysPerSegment = 5;

		/* The following array caches the color of each tile */
		protected int[][] aaiColor = null;

		/* The following array stores the shading value for each segment */
		protected float[][] aafShading	= null;

		/* This array contains a pointer to the object intersected by each segment ray */
		protected lib3D.Geometry[][] aapHitGeometry = null;

		/* This array contains the point that was hit during ray intersection for every segment */
		protected PVector[][] aapHitPt	= null;

		/* Now create the arrays needed to store information per facet */
		protected PVector[][] aaptNormal	= null;	/* Normals for every point on the sky dome */
		protected PVector[][] aaptDome		= null;	/* Every point on the sky dome gets a corresponding vertex */

		private boolean bThreadRunning = false;

		/* This internal method is called to trace a single ray from the dome centre and populates the
		hit values, shading factor and colors */
		private void traceRay(lib3D.HitTestRay3D ray, int az, int alt) {
			lib3D.HitTestResult3D hit;
			int i, iColor = color(32);
			PVector pt;
			// There are 72 azimuth columns. Column 71 wraps to 0 so the last segment closes the
			// ring. aaptNormal needs at least 19 altitude rows because alt + 1 is read.
			int iN = (az < 71) ? az + 1 : 0; /* The next azimuth, or 0 if the current one is the last */

			pt = new PVector();

			/* Assume that no hit will be recorded */
			aafShading[az][alt] = 0;
			aapHitGeometry[az][alt] = null;
			aapHitPt[az][alt] = null;

			if (bUseRandomness == false) {
				/* Average the vectors from the four corners of the segment */
				pt.set(aaptNormal[az][alt]);
				pt.add(aaptNormal[iN][alt]);
				pt.add(aaptNormal[az][alt + 1]);
				pt.add(aaptNormal[iN][alt + 1]);
			}
			else {
				// Each axis takes its own fraction in 0.05..0.95 between opposite corners, so the
				// point stays away from the segment edges and need not lie on the diagonal.
				pt.set(
						pModel.interpolate(aaptNormal[az][alt].x, aaptNormal[iN][alt + 1].x, 0.05f + random(0.9f)),
						pModel.interpolate(aaptNormal[az][alt].y, aaptNormal[iN][alt + 1].y, 0.05f + random(0.9f)),
						pModel.interpolate(aaptNormal[az][alt].z, aaptNormal[iN][alt + 1].z, 0.05f + random(0.9f))
				);
			}

			// The summed corner vectors are not normalized. Only the direction matters, and
			// scaling by ten radii puts the ray end well beyond the dome.
			pt.mult(fRadius * 10.0f);
			pt.add(ptCentre);
			ray.set(ptCentre, pt);

			pModel.Scene.intersectChildren(ray);
			ray.sortByDistance();
			i = ray.getHitCount();

			if (i > 0) {
				for (int h = 0; h < i; h++) {
					hit = ray.getHitResult(h);
					// Hits within 0.5 of the centre are ignored, so geometry touching the dome
					// centre does not shade every segment. Only the nearest hit beyond that
					// distance counts.
					if (hit != null && hit.fDistance > 0.5f) {
						aafShading[az][alt] = 1.0f;
						aapHitGeometry[az][alt] = hit.pHitGeometry;
						aapHitPt[az][alt] = hit.ptHitPos;

						if (iColorMode == 1)
							if (hit.pHitGeometry != null) iColor = hit.pHitGeometry.getColor();
						break;
					}
				}
			}

			aaiColor[az][alt] = getSegmentColor(iColor, az, alt);
		}

		public void calculateShading(lib3D.GeometryInterface pGeometry) {
			int az, alt;
			lib3D.HitTestRay3D ray;

			/* If this is the root geometry set and the geometry is different, only trace the rays that have hit
			the geometry already */
			if (bUseFasterUpdate && pGeometry != this) {
				PVector pt, ptHit;
				float fShade;
				lib3D.Geometry child;
				lib3D.HitTestResult3D hit;
				int iN, i, iColor = color(32);
				boolean bUpdate;

				pt = new PVector();
				ray = pModel.new HitTestRay3D();

				// Any running thread is stopped before the per-segment arrays are rewritten.
				if (bThreadRunning)
					stopThread();

				/* Seed random() so that the jittered rays are repeatable */
				if (bUseRandomness) randomSeed(0x12345678L);

				for (az = 0; az < 72; az++) {

					for (alt = 0; alt < 18; alt++) {

						ptHit = null;
						fShade = 0;
						child = null;
						if (iColorMode == 1) iColor = color(32);
						bUpdate = (pGeometry == null);

						iN = (az < 71) ? az + 1 : 0;
						// For a segment that already has a hit, the ray is re-aimed at that stored
						// hit point rather than the segment centre, so the old and new results
						// describe the same direction.
						if (pGeometry != null && aapHitPt[az][alt] != null) {
							pt.set(aapHitPt[az][alt]);
							pt.sub(ptCentre);
							pt.normalize();
						}
						else if (bUseRandomness == false) {
							/* Average the vectors from the four corners of the segment */
							pt.set(aaptNormal[az][alt]);
							pt.add(aaptNormal[iN][alt]);
							pt.add(aaptNormal[az][alt + 1]);
							pt.add(aaptNormal[iN][alt + 1]);
						}
						else {
							pt.set(
									pModel.interpolate(aaptNormal[az][alt].x, aaptNormal[iN][alt + 1].x, 0.05f + random(0.9f)),
									pModel.interpolate(aaptNormal[az][alt].y, aaptNormal[iN][alt + 1].y, 0.05f + random(0.9f)),
									pModel.interpolate(aaptNormal[az][alt].z, aaptNormal[iN][alt + 1].z, 0.05f + random(0.9f))
							);
						}

						pt.mult(fRadius * 10.0f);
						pt.add(ptCentre);
						ray.set(ptCentre, pt);

						// Only the changed geometry is intersected here, so child can only be
						// pGeometry or one of its own hits, never another scene object.
						if (pGeometry != null) {
							pGeometry.intersect(ray);
						}
						else {
							pModel.Scene.intersectChildren(ray);
						}
						ray.sortByDistance();
						i = ray.getHitCount();

						if (i > 0) {
							for (int h = 0; h < i; h++) {
								hit = ray.getHitResult(h);
								if (hit != null && hit.fDistance > 0.5f) {
									fShade = 1.0f;
									child = hit.pHitGeometry;
									if (iColorMode == 1) if (hit.pHitGeometry != null) iColor = hit.pHitGeometry.getColor();
									ptHit = hit.ptHitPos;
									break;
								}
							}
						}

						/* Did the intersected geometry need to be traced? */
						if (pGeometry != null) {
							// The geometry that used to shade this segment no longer blocks it,
							// but another geometry still might, so the segment is traced again
							// against the whole scene.
							if (child == null && aapHitGeometry[az][alt] == pGeometry) {
								traceRay(ray, az, alt);
								/* The previous method call did everything necessary */
								bUpdate = false;
							}
							else if (child != aapHitGeometry[az][alt] && (child == pGeometry || aapHitGeometry[az][alt] == pGeometry)) {
								bUpdate = true;
							}
							else if (aapHitGeometry[az][alt] == pGeometry) {
								bUpdate = true;
							}


						}
						else if (bUpdate == false) {

							if (ptHit == null) {
								if (aapHitPt[az][alt] != null)
									bUpdate = true;
							}
							else {

								if (ptHit != null && (aapHitPt[az][alt] == null || (aapHitPt[az][alt].dist(ptHit) > 100))) {
									bUpdate = true;
								}

							}
						}

						if (bUpdate) {
							aafShading[az][alt] = fShade;
							aaiColor[az][alt] = getSegmentColor(iColor, az, alt);
							aapHitGeometry[az][alt] = child;
							aapHitPt[az][alt] = ptHit;
						}

					} /* For every segment altitude */

				} /* For every segment azimuth */

			}
			else {
				calculateShading(false);
			}
			return;

		}

		public void calculateShading(boolean bUseMultipleRays) {
			PVector pt, ptHit;
			float fShade;
			lib3D.HitTestRay3D ray;
			lib3D.HitTestResult3D hit;
			int az, alt, iN, h, i, iColor = color(32);
			int iRaysThisSegment = (bUseMultipleRays) ? iDetailedRaysPerSegment : 1;


			pt = new PVector();
			ray = pModel.new HitTestRay3D();

			// The flag is cleared before tracing, so a change made during the calculation can mark
			// the dome for update again.
			setUpdateRequired(false);	/* Calculation started */

			if (bThreadRunning)
				stopThread();

			if (bUseMultipleRays || bUseRandomness)
				randomSeed(0x12345678L);

			for (az = 0; az < 72; az++) {

				for (alt = 0; alt < 18; alt++) {

					fShade = 0;
					if (iColorMode == 1) iColor = color(32);

					/* Assume that no hit will be recorded */
					aapHitGeometry[az][alt] = null;
					ptHit = null;

					iN = (az < 71) ? az + 1 : 0; /* The next azimuth, or 0 if the current one is the last */

					for (i = 0; i < iRaysThisSegment; i++) {
						// The first ray goes through the segment centre unless randomness is on.
						// Any further rays are jittered.
						if (i == 0 && bUseRandomness == false) {
							/* Average the vectors from the four corners of the segment */
							pt.set(aaptNormal[az][alt]);
							pt.add(aaptNormal[iN][alt]);
							pt.add(aaptNormal[az][alt + 1]);
							pt.add(aaptNormal[iN][alt + 1]);
						}
						else {
							pt.set(
									pModel.interpolate(aaptNormal[az][alt].x, aaptNormal[iN][alt + 1].x, 0.05f + random(0.9f)),
									pModel.interpolate(aaptNormal[az][alt].y, aaptNormal[iN][alt + 1].y, 0.05f + random(0.9f)),
									pModel.interpolate(aaptNormal[az][alt].z, aaptNormal[iN][alt + 1].z, 0.05f + random(0.9f))
							);
						}

						pt.mult(fRadius * 10.0f);
						pt.add(ptCentre);
						ray.set(ptCentre, pt);

						pModel.Scene.intersectChildren(ray);
						ray.sortByDistance();
						h = ray.getHitCount();

						if (h > 0) {
							for (int k = 0; k < h; k++) {
								hit = ray.getHitResult(k);
								if (hit != null && hit.fDistance > 0.5f) {
									fShade += 1.0f;
									if (ptHit == null) {
										aapHitGeometry[az][alt] = hit.pHitGeometry;
										if (iColorMode == 1) if (hit.pHitGeometry != null) iColor = hit.pHitGeometry.getColor();
										ptHit = hit.ptHitPos;
									}
									break;
								}
							}
						}
					}

					aapHitPt[az][alt] = ptHit;
					// Shading is the fraction of rays that hit, e.g. 3 hits out of 5 rays gives
					// 0.6. The geometry, hit point and color come from the first ray that hit.
					aafShading[az][alt] = fShade / (float) iRaysThisSegment;
					aaiColor[az][alt] = getSegmentColor(iColor, az, alt);

				} /* For every segment altitude */

			} /* For every segment azimuth */

		}

		@Override
		public void drawOutline() {
			PVector corner;
			int az;

			pCanvas.beginShape();
			for (az = 0; az < 72; az++) {
				// The outline is the closed ring of the 72 points in altitude row 0.
				corner = aaptDome[az][0];
				pCanvas.vertex(corner.x, corner.y, corner.z);
			}

			pCanvas.endShape(PApplet.CLOSE);
			return;
		}

		/* Methods used by display of the solar dome */
		private void chartCoordinates(float fAzimuthInXyPlane, float fAngleAboveXyPlane, PVector pt) {
			if (bShowAsDiagram) {

				float fAngle, fRadius;
				/* Rotate the azimuth by a quarter turn */
				fAngle = fAzimuthInXyPlane + HALF_PI;

				/* Determine a radius */
				fRadius = getDiagramRadius(2, fAngleAboveXyPlane);

				// In diagram mode the chart is a flat polar plot lifted 5 units above the centre.
				// This local fRadius hides the dome radius field.
				pt.set(ptCentre.x + (fRadius * PApplet.cos(fAngle)), ptCentre.y + (fRadius * PApplet.sin(fAngle)), ptCentre.z + 5);
			}
			else {
				/* Create the elements necessary for this point */
				float x, y, z, sinA, cosA;

				sinA = PApplet.sin(fAzimuthInXyPlane);
				cosA = PApplet.cos(fAzimuthInXyPlane);

				// norm1.y is always 0, so azimuth 0 points along +y. With radius 250, azimuth 0
				// and altitude 0 give centre + (0, 252.5, 0). The 1.01 factor keeps the paths just
				// outside the dome.
				PVector norm1 = new PVector(fRadius * 1.01f * PApplet.cos(fAngleAboveXyPlane), 0, fRadius * 1.01f * PApplet.sin(fAngleAboveXyPlane));

				x = ptCentre.x + norm1.x * sinA - norm1.y * cosA;
				y = ptCentre.y + norm1.y * sinA + norm1.x * cosA;
				z = ptCentre.z + norm1.z;

				pt.x = x;
				pt.y = y;
				pt.z = z;
			}

		}

		private void intersectWithGroundPlane(PVector pt1, PVector pt2, float fGroundPlane) {
			float t = 0;
			PVector pt = new PVector();

			// t is where the segment reaches fGroundPlane. For example, z of -10 and 30 with plane
			// 0 gives t = 0.25. Equal z values leave t at 0, which returns pt1.
			if (pt2.z != pt1.z)
				t = (-pt1.z + fGroundPlane) / (pt2.z - pt1.z);

			pt.x = t * (pt2.x - pt1.x) + pt1.x;
			pt.y = t * (pt2.y - pt1.y) + pt1.y;
			pt.z = t * (pt2.z - pt1.z) + pt1.z;

			pCanvas.vertex(pt.x, pt.y, pt.z);
			return;
		}

		private void drawDailySunPathLine(int iDayOfTheYear, boolean bForceStraight) {
			float fStartTime = 0, fEndTime = 0, fDeltaTime = 0.25f;
			PVector pt = new PVector();

			/* Set the time and day to the new location */
			gui.SunPos.setDayOfTheYear(iDayOfTheYear, 12.0);

			// Start and end times sit inside daylight and are snapped to quarter hours. Times
			// within about an hour of midnight are pushed to 0 or 24.
			fStartTime = (float) gui.SunPos.snapTo(gui.SunPos.getSunriseTime() + 0.125, 0.25);
			fEndTime = (float) gui.SunPos.snapTo(gui.SunPos.getSunsetTime() - 0.125, 0.25);

			if (fStartTime < 1.1f) fStartTime = 0;
			if (fEndTime > 22.9f) fEndTime = 24;

			if (bForceStraight) {
				pCanvas.beginShape(4);
				fDeltaTime = 0.1f;
			}
			else
				pCanvas.beginShape();

			/* Draw points for every valid hour of the day */
			gui.SunPos.setTime(gui.SunPos.getSunriseTime());
			chartCoordinates((float) gui.SunPos.getSolarAzimuthInRadians(), (float) gui.SunPos.getSolarAltitudeInRadians(), pt);
			pCanvas.vertex(pt.x, pt.y, pt.z);

			for (float f = fStartTime; f <= fEndTime; f += fDeltaTime) {

				gui.SunPos.setTime(f);
				chartCoordinates((float) gui.SunPos.getSolarAzimuthInRadians(), (float) gui.SunPos.getSolarAltitudeInRadians(), pt);
				pCanvas.vertex(pt.x, pt.y, pt.z);

			}

			gui.SunPos.setTime(gui.SunPos.getSunsetTime());
			chartCoordinates((float) gui.SunPos.getSolarAzimuthInRadians(), (float) gui.SunPos.getSolarAltitudeInRadians(), pt);
			pCanvas.vertex(pt.x, pt.y, pt.z);

			pCanvas.endShape();
		}

		private void drawHourlySunPathLine(float fTime, boolean bForceStraight) {
			PVector pt = new PVector(), ptPrev = new PVector();
			boolean bSunUp = false;
			int iPrevUp = -1;	/* -1 before the first day, then 1 if the sun was up on the previous day, else 0 */

			if (bForceStraight)
				pCanvas.beginShape(4);
			else
				pCanvas.beginShape();

			/* Draw a point for this hour on every fifth day of the year */
			for (int i = 0; i <= 365; i += 5) {

				gui.SunPos.setDayOfTheYear(i, fTime);
				chartCoordinates((float) gui.SunPos.getSolarAzimuthInRadians(), (float) gui.SunPos.getSolarAltitudeInRadians(), pt);

				bSunUp = (gui.SunPos.getSolarAltitudeInRadians() > 0.01f);
				if (bSunUp) {
					// When the sun crosses the horizon between samples, the crossing at z 0 is
					// added, so the line ends at the ground instead of jumping.
					if (iPrevUp == 0) intersectWithGroundPlane(ptPrev, pt, 0);
					pCanvas.vertex(pt.x, pt.y, pt.z);
					iPrevUp = 1;
				}
				else {
					if (iPrevUp == 1) intersectWithGroundPlane(pt, ptPrev, 0);
					iPrevUp = 0;
				}

				ptPrev.set(pt);
			}

			pCanvas.endShape();
		}

		private float getDistanceToModelExtents() {
			float fDist, fMax;
			PVector pt = new PVector();
			lib3D.BoundingBox3D bbox;

			bbox = pModel.Scene.getBoundingBox();
			// The result is never less than 100 point sizes. Only the four bounding box corners at
			// ptMin.z are measured.
			fMax = pModel.getAbsolutePointSize() * 100.0f;

			pt.set(bbox.ptMin.x, bbox.ptMin.y, bbox.ptMin.z);
			if ((fDist = ptCentre.dist(pt)) > fMax) fMax = fDist;

			pt.set(bbox.ptMax.x, bbox.ptMin.y, bbox.ptMin.z);
			if ((fDist = ptCentre.dist(pt)) > fMax) fMax = fDist;

			pt.set(bbox.ptMax.x, bbox.ptMax.y, bbox.ptMin.z);
			if ((fDist = ptCentre.dist(pt)) > fMax) fMax = fDist;

			pt.set(bbox.ptMin.x, bbox.ptMax.y, bbox.ptMin.z);
			if ((fDist = ptCentre.dist(pt)) > fMax) fMax = fDist;

			return fMax;
		}

		/* Interpolation methods used to ease the changes in scale and translation */
		private float easingElastic(float t,	/* Time */
		                            float d,	/* Duration */
		                            float b,	/* Begin */
		                            float c) {	/* Change */

			// Elastic ease-out with a period of 0.3 of the duration. It returns b at t 0 and b + c
			// at t d, overshooting in between. After t is divided by d, t * d is the original time
			// again.
			float s = d * 0.3f;

			if (t == 0)
				return b;
			if ((t = t / d) == 1)
				return (b + c);

			return c * (float) Math.pow(2, -10 * t) * (float) Math.sin((t * d - s / 4) * TWO_PI / s) + c + b;

		}

		private float easingSine(float t,	/* Time */
		                         float d,	/* Duration */
		                         float b,	/* Begin */
		                         float c) {	/* Change */
			// Sine ease-out. At t = d/2 it gives b + 0.707 c, and at t = d it gives b + c.
			return c * (float) Math.sin(t / d * (Math.PI / 2)) + b;
		}

		// playAnimation - turns animation on and off
		public boolean playAnimation(boolean bOn) {
			if (bOn) {
				// An animation that had nearly finished restarts from 0. Otherwise it resumes from
				// its current fraction.
				if (fAnimationFraction > 0.99f)
					fAnimationFraction = 0;

				bAnimating = true;
			}
			else {
				bAnimating = false;
				gui.noLoop();
			}

			gui.redraw(2);
			gui.buttonPlay.setChecked(bAnimating);		/* Update the UI */
			return bAnimating;
		}
	}

}
