import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class SiteAnalysis extends PApplet {

	//
	// custom 3D element
	//

	public class ajmSolarDome extends lib3D.Geometry implements Runnable {

		// parameters
		private float fRadius = 250;
		private PVector ptCentre = null;
		
		// switches
		protected int iColorMode = 0;
		protected boolean bShowAsDiagram = false;

		// internal values
		private lib3D pModel = null;
		private PGraphics pCanvas = null;
		private int iScreenX = -1, iScreenY = -1;
		protected int[][] aaiColor = null;
		protected float[][] aafShading = null;
		protected PVector[][] aaptNormal = null;
		protected PVector[][] aaptDome = null;
		

		// constructor
		public ajmSolarDome ( lib3D modThreeD, float modX, float modY, float modZ, float modRadius ) {

			super ( modThreeD, modX, modY, modZ );
			
			fRadius = modRadius;

		} 
	
		
		/**
		 * Draws the centre marker and the 18 by 72 dome cells, four vertices each. ptCentre,
		 * pCanvas, pModel and the arrays all start null and must be set before this runs.
		 */
		public void drawSurface() {
			
			// In diagram mode this normal is never replaced, so every vertex shares it.
			PVector vecNormal = new PVector( 0, 0, 1 );
			
			pCanvas.pushStyle();

			pCanvas.fill( 0xffFF0000 );
			pCanvas.noStroke();
			// The screen position of the centre is taken under the transform that is current when
			// drawing.
			iScreenX = (int)pCanvas.screenX( ptCentre.x, ptCentre.y, ptCentre.z );
			iScreenY = (int)pCanvas.screenY( ptCentre.x, ptCentre.y, ptCentre.z );
			pModel.drawSphere3D( ptCentre, pModel.getRelativePointSize() );
			
			
			// 18 elevation rings, 72 azimuth steps
			for ( int iRing = 0; iRing < 18; iRing ++ ) {
				
				pCanvas.beginShape( 16 );
				
				for ( int iAzimuth = 0; iAzimuth < 72; iAzimuth ++ ) {
					
					// Azimuth 71 wraps to 0, so the last cell of each ring joins back to the first
					// and the ring closes.
					int iAzimuthNext = ( iAzimuth < 71 ? iAzimuth + 1 : 0 );
					
					// Visualization / diagram 
					
					// - display as solid mass or outline?
					if ( !bShowAsDiagram || iColorMode == 2 || aafShading[iAzimuth][iRing] > 0.0001f ) {

						int iColour = aaiColor[iAzimuth][iRing];
						
						if ( !bShowAsDiagram )
							vecNormal = aaptNormal[iAzimuth][iRing];
						PVector ptDome1 = aaptDome[iAzimuth][iRing];
						pCanvas.fill( iColour );
						pCanvas.normal( vecNormal.x, vecNormal.y, vecNormal.z );
						pCanvas.vertex( ptDome1.x, ptDome1.y, ptDome1.z );
							
						if ( !bShowAsDiagram )
							vecNormal = aaptNormal[iAzimuthNext][iRing];
						PVector ptDome2 = aaptDome[iAzimuthNext][iRing];
						pCanvas.fill( iColour );
						pCanvas.normal( vecNormal.x, vecNormal.y, vecNormal.z );
						pCanvas.vertex( ptDome2.x, ptDome2.y, ptDome2.z );
							
						if ( !bShowAsDiagram )
							vecNormal = aaptNormal[iAzimuthNext][iRing+1];
						PVector ptDome3 = aaptDome[iAzimuthNext][iRing+1];
						pCanvas.fill( iColour );
						pCanvas.normal( vecNormal.x, vecNormal.y, vecNormal.z );
						pCanvas.vertex( ptDome3.x, ptDome3.y, ptDome3.z );
	
						if ( !bShowAsDiagram )
							vecNormal = aaptNormal[iAzimuth][iRing+1];
						PVector ptDome4 = aaptDome[iAzimuth][iRing+1];
						pCanvas.fill( iColour );
						pCanvas.normal( vecNormal.x, vecNormal.y, vecNormal.z );
						pCanvas.vertex( ptDome4.x, ptDome4.y, ptDome4.z );
						
					}
					
				}
				
				pCanvas.endShape();
				
			}
			
			// Diagram lines are drawn before popStyle, so their stroke and fill changes are undone
			// afterwards.
			if ( bShowAsDiagram  && !pModel.DefaultSettings.getShowDraftOutline() )
				drawDiagramLines();
			
			pCanvas.popStyle();
							
		}

		public void drawDiagramLines() {
			
			// The axes reach 10% past the dome edge, for example 2200 on each side for a radius of
			// 2000.
			float fOffset = fRadius * 1.1f;
			PVector vTemp = new PVector();
			
			pCanvas.noFill();
			pCanvas.stroke( pModel.DefaultSettings.getDraftOutlineColor() );
			pCanvas.strokeWeight( 1.0f );

			pCanvas.beginShape( 4 );

			pCanvas.vertex( ptCentre.x - fOffset, ptCentre.y, ptCentre.z );
			pCanvas.vertex( ptCentre.x + fOffset, ptCentre.y, ptCentre.z );
			
			pCanvas.vertex( ptCentre.x, ptCentre.y - fOffset, ptCentre.z );
			pCanvas.vertex( ptCentre.x, ptCentre.y + fOffset, ptCentre.z );

			pCanvas.endShape();
			
			// Every second ring from 0 to 18 gives 10 rings, each traced through every second
			// azimuth (36 points).
			for ( int iRing = 0; iRing < 19; iRing += 2 ) {

				pCanvas.beginShape();
				
				for ( int iAzimuth = 0; iAzimuth < 72; iAzimuth += 2 ) {
					
					PVector ptDome = aaptDome[iAzimuth][iRing];
					pCanvas.vertex( ptDome.x, ptDome.y, ptDome.z );
									
				}
				
				pCanvas.endShape( 2 );

			}
			
			// The ticks use a heavier stroke than the rings and axes.
			pCanvas.strokeWeight( 2.0f );
			pCanvas.beginShape( 4 );

			// Ticks run from ring 0 to ring 2 on every third azimuth and to ring 1 otherwise, so
			// they can be told apart.
			for ( int iAzimuth = 0; iAzimuth < 72; iAzimuth ++ ) {
				
				PVector ptDome = aaptDome[iAzimuth][0];
				pCanvas.vertex( ptDome.x, ptDome.y, ptDome.z );
								
				PVector ptDomeAlt;
				if ( iAzimuth % 3 == 0 )
					ptDomeAlt = aaptDome[iAzimuth][2];
				else
					ptDomeAlt = aaptDome[iAzimuth][1];
				pCanvas.vertex( ptDomeAlt.x, ptDomeAlt.y, ptDomeAlt.z );

			}
				
			pCanvas.endShape();

		}
		
	}


	/** GUI Class Definition */
	class myGui extends libGui {
	
		// libraries
		public lib3D Model = null;
		public BaseElementSelection SelectionManager = null;
		public ajmSolarDome SolarDome = null;
		public libSolar SunPos = null;
		
		// GUI objects - Buttons
		public GButton buttonDisplay = null;
		public GButton buttonOptions = null;
		public GButton buttonShading = null;
		public GButton buttonSelect = null;
		public GButton buttonView = null;
		
		public GButton buttonHelp = null;	
		
		public GButton buttonShowRays = null;	
		public GButton buttonObstruction = null;	
		public GButton buttonDiagram = null;	
		
		public GButton buttonSunPath = null;	
		public GButton buttonPlay = null;	
		
		// GUI objects - Sliders
		public GSlider sliderAnimation = null;
		public GSlider sliderRadius = null;

		// GUI objects - Menus
		public GMenu menuOptions = null;
		public int iMenuItemOptionsCalc = -1;
		public int iMenuItemOptionsCmds = -1;
		
		public GMenu menuShading = null;
		public GMenu menuSelect = null;
		public GMenu menuView = null;

		// GUI objects - Panels
		public GSimplePanel panelDisplay = null;
		public GButton toggleDepth = null;
		public GButton toggleOpacity = null;
		public GButton toggleLights = null;
		public GButtonSlider sliderDirect = null;
		public GButtonSlider sliderAmbient = null;
		public GButtonSlider sliderGlobalTransparency = null;
		public GButton toggleSilhouette = null;
		public GButtonSlider sliderSilhouetteWeight = null;
		public GButtonSlider sliderStrokeWeight = null;
		public GButton toggleDrafting = null;
		public GButton toggleDraftOverlay = null;
		public GButtonSlider sliderDraftExtensions = null;
		public GButtonSlider sliderDraftOpacity = null;
		public GButton toggleSketch = null;
		public GButtonSlider sliderSegments = null;
		public GButtonSlider sliderJitter = null;
		public GButton toggleGndGrid = null;
		public GButtonSlider sliderGndGrid = null;

		public GSimplePanel panelHelp = null;
		public GLabel labelHelpMain = null;
		public GLabel labelHelpKeybd = null;
		public GLabel labelHelpMouse = null;
		public GImage imageHelpMouse = null;
	
		// GUI housekeeping
		public int iEdgeOffset = 5;
		private boolean bInterfaceItemsCreated = false;
		
		
		// constructor
		public myGui ( PApplet modApplet, PGraphics modCanvas ) {
			// call parent constructor
			super ( modApplet, modCanvas, new MyEventHandler() );
			
			// initialise 3D library
			Model = new lib3D ( modApplet, modApplet.g );
			// set initial view configuration
			Model.View.initialise( 0, 0.25f, 0.75f, 0.85f );
			
			// initialise sub-modules
			SelectionManager = new BaseElementSelection ( Model );
			GenerateModelGeometry ( Model );

			// initialise solar dome
			SunPos = new libSolar( modApplet, -29.0, 116.0, 8.0 );
			// This radius replaces the default of 250.
			SolarDome = new ajmSolarDome( Model, 0, 0, 0, 2000 );
			// The dome is added to the scene after the model geometry is generated.
			Model.Scene.addChild( SolarDome );
			
			// populate GUI with graphical elements
			createInterfaceItems();
			// refresh View module menu
			updateViewItems ( Model.View.getProjection() );
			// refresh all menus etc
			updateInterfaceItems();

		}
		
	}

}
