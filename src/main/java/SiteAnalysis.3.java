import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

/**
 * Sketch applet that hosts the solar dome model and the GUI window that drives it.
 */
public class SiteAnalysis extends PApplet {
	
	/* GUI window */
	myGui gui = null;
	
	/* Model */
	
	/** Class to create and manage a custom 3D geometry object */
	public class ajmSolarDome extends lib3D.Geometry implements Runnable
	{		
		/**
		 * Dome radius; the obstruction animation eases outward from this value.
		 */
		private float fRadius = 250.0f;
		private PVector ptCentre = null;	
		
		protected boolean bAnimating = false;
		protected float fAnimationFraction = 1.0f;		// how much of the dome to draw - this is to animate the shadow information
		
		protected boolean bShowRays = false;
		protected float fRaySprayFraction = 0.0f;		// as animating rays are sprayed out from the dome
		
		protected float fObstructionFraction = 0.0f;
		protected boolean bShowObstruction = false;		// the dome meeting surrounding obstructing geometry
		
		protected boolean bShowRaysAsParticles = false;	// do we draw the rays as particles?
 	    
		protected boolean bShowAllRays = false;			// also show rays that hit nothing
		
		protected boolean bShowSunPath = false;			// show sun path
		
		protected int iColorMode = 0;					// this controls the colour and opacity of the surface, and the colour of the rays
		protected boolean bShowAsDiagram = false;		// show as a flat diagram with diagram lines
		 
		protected boolean bUseRandomness = false;		// randomise the ray directions within each mesh cell
		
		protected boolean bBouncyAnimation = true;		// elastic rather than sine easing
		
		private lib3D pModel = null;		
		private PGraphics pCanvas = null;
		
		protected int[][] aaiColor = null;
		protected float[][] aafShading = null;
		protected PVector[][] aapHitPt = null;
		protected PVector[][] aaptNormal = null;
		protected PVector[][] aaptDome = null;
						
		/**
		 * Draws the optional overlays: sun path, rays and obstruction
		 */
		public void drawOptions()
		{						
			if(bShowSunPath == true)
			{
				pCanvas.pushStyle();
				if(iColorMode == 2) { pCanvas.stroke(0xff000001); }
				else { pCanvas.stroke(0xff0000ff); }												
				pCanvas.noFill();
				pCanvas.strokeWeight(2.0f);				
				// The two bold lines are days 172 and 354. The thin lines below step back 30 days
				// from 324 while above 172, giving days 324, 294, 264, 234 and 204.
				drawDailySunPathLine(172,false);
				drawDailySunPathLine(354,false);
				pCanvas.strokeWeight(1.0f);				
				for(int i=324;i>172;i-=30)
				{
					drawDailySunPathLine(i,true);
				}
										
				// hours of sunrise and sunset
				int iSunrise = 12;
				// Both start at noon and widen to the earliest floor sunrise and latest ceil
				// sunset of the two days. For example, sunrise 4.7 and sunset 20.2 give hour lines
				// 4 to 20.
				int iSunset = 12;
				gui.SunPos.setDayOfTheYear(172, 12.0);
				if(Math.floor(gui.SunPos.getSunriseTime()) < iSunrise)
				{
					iSunrise = (int)Math.floor(gui.SunPos.getSunriseTime());
				}
				if(Math.ceil(gui.SunPos.getSunsetTime()) > iSunset)
				{
					iSunset = (int)Math.ceil(gui.SunPos.getSunsetTime());
				}
				gui.SunPos.setDayOfTheYear(355, 12.0);
				if(Math.floor(gui.SunPos.getSunriseTime()) < iSunrise)
				{
					iSunrise = (int)Math.floor(gui.SunPos.getSunriseTime());
				}
				if(Math.ceil(gui.SunPos.getSunsetTime()) > iSunset)
				{
					iSunset = (int)Math.ceil(gui.SunPos.getSunsetTime());
				}				
				for(int i=iSunrise;i<iSunset;i++)
				{
					// Hour 12 is passed false, as the two bold day lines are.
					drawHourlySunPathLine(i, (i != 12));
				}

				pCanvas.popStyle();
			}
			
			
			// RAYS ------------------------------------------------------------------
			if(bShowRays == true)
			{
				PVector ptRay = new PVector();
				PVector ptHit = null;
				float fModelSize = 0.0f;
				// Rays reach only this fraction of the model extents while playback or the ray
				// spray is incomplete.
				float fAnimatedExtents = fAnimationFraction * fRaySprayFraction;
				
				fModelSize = getDistanceToModelExtents();
				fModelSize *= fAnimatedExtents;
				pCanvas.pushStyle();
								
				pCanvas.stroke(0xff0000ff);;
				
				if(bUseRandomness == true)
				{
					// A fixed seed makes the jittered ray directions repeat identically every
					// frame, so they do not flicker.
					randomSeed(0x12345678);
				}

				// LINE RAYS
				if(bShowRaysAsParticles == false)
				{
					pCanvas.strokeWeight(1.0f);
					float fLength = pModel.getRelativePointSize() / 2;

					// special case for animation!
					if(fAnimatedExtents < 1.0f)
					{
						for(int i=0;i<72;i++)
						{
							int iLong = ((i < 71)?(i+1):(0));
							for(int j=0;j<18;j++)
							{
								if((ptHit = aapHitPt[i][j]) != null)
								{
									// Per-ray colour applies only in colour mode 1; otherwise the
									// blue stroke set above stays.
									if(iColorMode == 1) { pCanvas.stroke(aaiColor[i][j]); }

									if(ptCentre.dist(ptHit) < fModelSize)
									{
										pModel.drawArrow3D(ptCentre, ptHit, fLength);
									}
									else
									{
										ptRay.set((ptHit.x - ptCentre.x), (ptHit.y - ptCentre.y), (ptHit.z - ptCentre.z));
										ptRay.normalize();
										ptRay.mult(fModelSize);
										ptRay.add(ptCentre);
										pModel.drawArrow3D(ptCentre, ptRay, fLength);
									}

								} // END intersection present in hit collection
								else if(bShowAllRays == true)
								{
									if(iColorMode == 1) { pCanvas.stroke(0xff0000ff); }

									// A ray that hits nothing points along the average of its
									// cell's four corner normals.
									if(bUseRandomness == false)
									{
										ptRay.set(aaptNormal[i][j]);
										ptRay.add(aaptNormal[iLong][j]);
										ptRay.add(aaptNormal[i][j+1]);
										ptRay.add(aaptNormal[iLong][j+1]);																

										ptRay.mult(0.25f);
									}
									else
									{
										// The factor 0.05 + random(0.9) falls in [0.05, 0.95),
										// keeping jittered rays off the cell edges. Each axis gets
										// its own random factor.
										ptRay.set(pModel.interpolate(aaptNormal[i][j].x, aaptNormal[iLong][j+1].x, (0.05f + random(0.9f))), pModel.interpolate(aaptNormal[i][j].y, aaptNormal[iLong][j+1].y, (0.05f + random(0.9f))), pModel.interpolate(aaptNormal[i][j].z, aaptNormal[iLong][j+1].z, (0.05f + random(0.9f)))); 
									}

									ptRay.mult(fModelSize);
									ptRay.add(ptCentre);
									pModel.drawArrow3D(ptCentre, ptRay, fLength);
								}

							} // END columns of mesh
						} // END rows of mesh
					}
					else // not animating - standard routine
					{
						// normal latitudinal lines 
						for(int i=0;i<72;i++)
						{
							for(int j=0;j<18;j++)
							{
								if((ptHit = aapHitPt[i][j]) != null)
								{
									if(iColorMode == 1) { pCanvas.stroke(aaiColor[i][j]); }
	
									pModel.drawArrow3D(ptCentre, ptHit, fLength);
								}
							}
						}
					}

				}				
				else // draw as particles
				{
					
					pCanvas.strokeWeight(4.0f);
					pCanvas.beginShape(2);
					
					// special case for animation!
					if(fAnimatedExtents < 1.0f)
					{
						for(int i=0;i<72;i++)
						{
							int iLong = ((i < 71)?(i+1):(0));
							for(int j=0;j<18;j++)
							{
								if((ptHit = aapHitPt[i][j]) != null)
								{
									if(iColorMode == 1) { pCanvas.stroke(aaiColor[i][j]); }

									if(ptCentre.dist(ptHit) < fModelSize)
									{
										pCanvas.vertex(ptHit.x, ptHit.y, ptHit.z);
									}
									else
									{
										ptRay.set((ptHit.x - ptCentre.x), (ptHit.y - ptCentre.y), (ptHit.z - ptCentre.z));
										ptRay.normalize();
										ptRay.mult(fModelSize);
										ptRay.add(ptCentre);

										pCanvas.vertex(ptRay.x, ptRay.y, ptRay.z);
									}
								} // END intersection present in hit collection
								else if(bShowAllRays == true)
								{										
									if(iColorMode == 1) { pCanvas.stroke(0xff0000ff); }

									if(bUseRandomness == false)
									{
										ptRay.set(aaptNormal[i][j]);
										ptRay.add(aaptNormal[iLong][j]);
										ptRay.add(aaptNormal[i][j+1]);
										ptRay.add(aaptNormal[iLong][j+1]);										

										ptRay.mult(0.25f);
									}
									else
									{
										ptRay.set(pModel.interpolate(aaptNormal[i][j].x, aaptNormal[iLong][j+1].x, (0.05f + random(0.9f))), pModel.interpolate(aaptNormal[i][j].y, aaptNormal[iLong][j+1].y, (0.05f + random(0.9f))), pModel.interpolate(aaptNormal[i][j].z, aaptNormal[iLong][j+1].z, (0.05f + random(0.9f))));
									}

									ptRay.mult(fModelSize);
									ptRay.add(ptCentre);

									pCanvas.vertex(ptRay.x, ptRay.y, ptRay.z);

								}									
							} // END columns of mesh
						} // END rows of mesh
					}
					else // not animating - standard routine
					{
						// normal latitudinal lines 
						for(int i=0;i<72;i++)
						{
							for(int j=0;j<18;j++)
							{
								if((ptHit = aapHitPt[i][j]) != null)
								{
									if(iColorMode == 1) { pCanvas.stroke(aaiColor[i][j]); }
									pCanvas.vertex(ptHit.x, ptHit.y, ptHit.z);
								}
							}
						}
					}
					
					pCanvas.endShape();
				}
				
				// end stuff
				pCanvas.popStyle();
				
				// animation update
				if(fRaySprayFraction < 1.0f)
				{
					// 0.05 per frame takes about 20 frames to reach full length.
					fRaySprayFraction += 0.05f;
					gui.redraw(2);
				}
			}
			
			//  OBSTRUCTION -----------------------------------------------------------
			if(bShowObstruction == true)
			{
				PVector ptSide1 = new PVector();
				PVector ptSide2 = new PVector();
				PVector ptSide3 = new PVector();
				PVector ptSide4 = new PVector();
				PVector ptHit = new PVector();
				
				float fObstructedRadius = 0.0f;
				
				// Opacity runs opposite to global transparency: 0 gives 160, 128 gives 79, 255
				// gives 0.
				int iOpacity = (int)(160 * (1.0f - (pModel.DefaultSettings.getGlobalTransparency() / 255.0f)));
				pCanvas.pushStyle();
				
				pCanvas.stroke(0xff8888cc);
				pCanvas.strokeWeight(1.0f);
				pCanvas.beginShape(16);
				
				// update animation
				if(fObstructionFraction < 1.0f)
				{
					// Elastic steps 0.05 per frame (about 20 frames); sine steps 0.01 (about 100
					// frames). The value is pinned at 1 once reached.
					fObstructionFraction += (bBouncyAnimation)?(0.05f):(0.01f);
				}
				else
				{
					fObstructionFraction = 1.0f;
				}			
				
				// largest distance from the centre to the lower corners of the scene bounding box
				float fIntersectDist = pModel.getAbsolutePointSize() * 100.0f;
				lib3D.BoundingBox3D BBox = pModel.Scene.getBoundingBox();
				ptSide1.set(BBox.ptMin.x, BBox.ptMin.y, BBox.ptMin.z);
				float fDist;
				if((fDist = ptCentre.dist(ptSide1)) > fIntersectDist)
				{
					fIntersectDist = fDist;
				}
				ptSide1.set(BBox.ptMax.x, BBox.ptMin.y, BBox.ptMin.z);
				if((fDist = ptCentre.dist(ptSide1)) > fIntersectDist)
				{
					fIntersectDist = fDist;
				}
				ptSide1.set(BBox.ptMax.x, BBox.ptMax.y, BBox.ptMin.z);
				if((fDist = ptCentre.dist(ptSide1)) > fIntersectDist)
				{
					fIntersectDist = fDist;
				}
				ptSide1.set(BBox.ptMin.x, BBox.ptMax.y, BBox.ptMin.z);
				if((fDist = ptCentre.dist(ptSide1)) > fIntersectDist)
				{
					fIntersectDist = fDist;
				}								
				// Playback scales the target distance, so the obstruction grows with the
				// animation.
				fIntersectDist *= fAnimationFraction;
				
				// ease radius
				if(bBouncyAnimation)
				{
					// The radius eases from the dome radius toward the intersect distance as the
					// fraction advances.
					fObstructedRadius = easingElastic(fObstructionFraction, 1.0f, fRadius, fIntersectDist);
				}
				else
				{
					fObstructedRadius = easingSine(fObstructionFraction, 1.0f, fRadius, fIntersectDist);
				}
				
				pCanvas.beginShape(16);
				for(int i=0;i<72;i++)
				{
					// next longitude - wrap back round to start
					int iLong = ((i < 71)?(i+1):(0));										 
					
					// latitudes
					for(int j=0;j<18;j++)
					{					
						// A cell whose own hit lies inside the eased radius shrinks to the hit
						// distance. It draws no cap, only the side walls below.
						boolean bObstructed = false;

						// set to default radius
						float fRadius1 = fObstructedRadius;	// this quad
						float fRadius2 = fObstructedRadius;	// horizontal neighbour
						float fRadius4 = fObstructedRadius;	// vertical neighbour
						
						// hit dist
						if((ptHit = aapHitPt[i][j]) != null)
						{
							// Fill is set at the start of every cell, so a neighbour's fill from
							// the previous cell never carries over.
							pCanvas.fill(pModel.getTransparentColor(aaiColor[i][j], iOpacity));
							
							if((fDist = ptCentre.dist(ptHit)) < fObstructedRadius)
							{
								fRadius1 = fDist;
								bObstructed = true;
							}
						}												
						else
						{
							pCanvas.fill(0x44ccccff);
						}


						ptSide1.set(aaptNormal[i][j]);
						ptSide1.mult(fRadius1);
						ptSide1.add(ptCentre);

						ptSide2.set(aaptNormal[iLong][j]);
						ptSide2.mult(fRadius1);
						ptSide2.add(ptCentre);

						ptSide3.set(aaptNormal[iLong][j+1]);
						ptSide3.mult(fRadius1);
						ptSide3.add(ptCentre);

						ptSide4.set(aaptNormal[i][j+1]);
						ptSide4.mult(fRadius1);
						ptSide4.add(ptCentre);

						if(bObstructed == false)
						{
							pCanvas.vertex(ptSide1.x, ptSide1.y, ptSide1.z);
							pCanvas.vertex(ptSide2.x, ptSide2.y, ptSide2.z);
							pCanvas.vertex(ptSide3.x, ptSide3.y, ptSide3.z);
							pCanvas.vertex(ptSide4.x, ptSide4.y, ptSide4.z);
						}


						// special cases for intersections onto surfaces away from radius lines

						// horizontal edge check
						if((ptHit = aapHitPt[iLong][j]) != null && (fDist = ptCentre.dist(ptHit)) < fObstructedRadius)
						{									
							pCanvas.fill(pModel.getTransparentColor(aaiColor[iLong][j], iOpacity));
							fRadius2 = fDist;
						}

						// only draw the side wall if the neighbouring radius differs
						if(!lib3D.veryClose(fRadius1, fRadius2, 10.0f))
						{
							// corner points
							pCanvas.vertex(ptSide2.x, ptSide2.y, ptSide2.z);

							// point within side 2
							ptSide1.set(aaptNormal[iLong][j]);
							ptSide1.mult(fRadius2);
							ptSide1.add(ptCentre);
							pCanvas.vertex(ptSide1.x, ptSide1.y, ptSide1.z);

							// Just next to side 3								
							ptSide1.set(aaptNormal[iLong][j+1]);
							ptSide1.mult(fRadius2);
							ptSide1.add(ptCentre);
							pCanvas.vertex(ptSide1.x, ptSide1.y, ptSide1.z);
								
							pCanvas.vertex(ptSide3.x, ptSide3.y, ptSide3.z); 
						}
							
							
						// vertical edge check																					
						if((ptHit = aapHitPt[i][j+1]) != null && (fDist = ptCentre.dist(ptHit)) < fObstructedRadius)
						{									
							pCanvas.fill(pModel.getTransparentColor(aaiColor[i][j+1], iOpacity));
							fRadius4 = fDist;
						}


						// only draw the side wall if the neighbouring radius differs
						if(!lib3D.veryClose(fRadius1, fRadius4, 10.0f))
						{
							// corner points
							pCanvas.vertex(ptSide3.x, ptSide3.y, ptSide3.z);

							// point within side 3								
							ptSide1.set(aaptNormal[iLong][j+1]);
							ptSide1.mult(fRadius4);
							ptSide1.add(ptCentre);
							pCanvas.vertex(ptSide1.x, ptSide1.y, ptSide1.z);

							// Just next to side 4								
							ptSide1.set(aaptNormal[i][j+1]);
							ptSide1.mult(fRadius4);
							ptSide1.add(ptCentre);
							pCanvas.vertex(ptSide1.x, ptSide1.y, ptSide1.z);

							// corner point 2
							pCanvas.vertex(ptSide4.x, ptSide4.y, ptSide4.z);
						}
					
					} // END rows of mesh
				} // END columns of mesh
								
				pCanvas.endShape();
				pCanvas.popStyle();
				
												
				// camera zoom - ease towards 0.6
				if(fObstructionFraction < 1.0f)
				{
					// Each frame closes a fifth (elastic) or tenth (sine) of the gap to 0.6. For
					// example, zoom 1.0 becomes 0.92 with the elastic step.
					float fAnimDivider = (bBouncyAnimation)?(5.0f):(10.0f);
					float fTotalZoom = 0.6f - pModel.View.getZoomFactor();
					pModel.View.setZoomFactor(pModel.View.getZoomFactor() + (fTotalZoom / fAnimDivider));
					gui.redraw(2);
				}
			}
			
						
			// check - stop animating?
			if(bAnimating == true)
			{
				if(fAnimationFraction < 1.0f)
				{
					// 0.005 per frame plays over about 200 frames; the slider shows the fraction
					// as 0 to 100.
					fAnimationFraction += 0.005f;
					gui.sliderAnimation.setValue(fAnimationFraction * 100.0f);
					
					// The play button is kept checked for the whole run.
					if(!gui.buttonPlay.isChecked())
					{
						gui.buttonPlay.setChecked(true);
					}
					gui.redraw(2);
				}
				else
				{	
					// reset play button
					gui.buttonPlay.setChecked(false);
					// At the end the slider is pinned to 100 and the play button is released.
					gui.sliderAnimation.setValue(100.0f);
					bAnimating = false;
				}
			}
			
			
					
		}
			
		
		/**
		 * Draws a solid mesh dome using the array of values representing the sky hemisphere with obstructions
		 */
		@Override
		public void drawDraftOutline()
		{
			int iColour = 96;
			int iPlaneColour = pModel.DefaultSettings.getDraftOutlineColor();
			PVector ptPos = new PVector();
			PVector ptNormal;
			
			pCanvas.pushStyle();
			
			// set theme colours
			int iAlpha = (int)pCanvas.alpha(iPlaneColour);
			if(bShowAsDiagram == false)
			{
				// Edge lines use a third of the outline colour's alpha; diagram mode has no edge
				// lines.
				pCanvas.stroke(pModel.getTransparentColor(iPlaneColour, (iAlpha / 3)));
			}
			else // no edge lines
			{
				pCanvas.noStroke();						
			}
			
			if(iColorMode == 2) { iColour = 160; }
			
			// draw as a series of quads
			for(int i=0;i<72;i++)
			{
				pCanvas.beginShape(16);
				
				// next longitude - wrap back round to start
				int iLong = ((i < 71)?(i+1):(0));										 
				
				// latitudes
				for(int j=0;j<18;j++)
				{
					// if flat diagram, then only draw the more strongly shaded quads - the others will represent zero sun coming through
					if((bShowAsDiagram == false) || (aafShading[i][j] > (1.0f / 10000.0f)))
					{
						// every vertex of the quad gets the same shading
						int iShading = pModel.getTransparentColor(iPlaneColour, (int)(aafShading[i][j] * iColour));

						ptPos = aaptDome[i][j];
						ptNormal = aaptNormal[i][j];

						pCanvas.fill(iShading);
						pCanvas.normal(ptNormal.x, ptNormal.y, ptNormal.z);
						pCanvas.vertex(ptPos.x, ptPos.y, ptPos.z);

						ptPos = aaptDome[iLong][j];
						ptNormal = aaptNormal[iLong][j];

						pCanvas.fill(iShading);
						pCanvas.normal(ptNormal.x, ptNormal.y, ptNormal.z);
						pCanvas.vertex(ptPos.x, ptPos.y, ptPos.z);

						ptPos = aaptDome[iLong][j+1];
						ptNormal = aaptNormal[iLong][j+1];

						pCanvas.fill(iShading);
						pCanvas.normal(ptNormal.x, ptNormal.y, ptNormal.z);
						pCanvas.vertex(ptPos.x, ptPos.y, ptPos.z);

						ptPos = aaptDome[i][j+1];
						ptNormal = aaptNormal[i][j+1];

						pCanvas.fill(iShading);
						pCanvas.normal(ptNormal.x, ptNormal.y, ptNormal.z);
						pCanvas.vertex(ptPos.x, ptPos.y, ptPos.z);
					}																											
				}	

				pCanvas.endShape();
			}
			
			// optional line markers
			if(bShowAsDiagram == true)
			{
				drawDiagramLines();		
			}

			pCanvas.popStyle();
		}
		
	} // end class
}
