import processing.core.PApplet;

public class SiteAnalysis extends PApplet
{
    /**
     * Every branch of the event handler dereferences gui, so it must be assigned before any widget
     * event is delivered.
     */
    myGui gui = null;

    // *************************************************************************
    // #MARK: Event handling class
    // *************************************************************************

    class MyEventHandler implements libGui.EventHandlerInterface
    {
        /**
         * Dispatches one widget event by comparing the widget against each known control; only the
         * first matching branch runs. Branches set bUpdateInterface rather than refreshing
         * directly, so the interface is refreshed and redrawn at most once per event.
         */
        public void handleWidgetEvent ( libGui.GWidget w, int nEventType )
        {
            boolean bUpdateInterface = false;
            
            if ( w.equals ( gui.buttonHelp ) )
            {
                // The help and display panels never stay open together: toggling one hides the
                // other first.
                gui.panelDisplay.hide();

                gui.panelHelp.setVisible ( !gui.panelHelp.isVisible() );
                bUpdateInterface = true;
            }

            else if ( w.equals ( gui.buttonDisplay ) )
            {
                gui.panelHelp.hide();

                gui.panelDisplay.setVisible ( !gui.panelDisplay.isVisible() );
                bUpdateInterface = true;
            }
            
            // **********
            // Solar Dome
            // **********
            
            else if ( w.equals ( gui.sliderAnimation ) )
            {
                // Slider branches apply values only on events that are neither click nor release,
                // i.e. while dragging. A value of 50 becomes an animation fraction of 0.5.
                if ( !libGui.isEventMouseClickOrRelease ( nEventType ) )
                    gui.SolarDome.setAnimationFraction ( gui.sliderAnimation.fValue / 100.0f );
            }
            
            else if ( w.equals ( gui.sliderRadius ) )
            {
                // Called repeatedly while the slider is being dragged, so the
                // shading is recalculated for each intermediate radius.
                
                if ( !libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    // The radius must be set and the position updated before shading is
                    // recalculated, or the shading would use the previous radius.
                    gui.SolarDome.setRadius ( gui.sliderRadius.fValue );
                    gui.SolarDome.updatePosition();
                    gui.SolarDome.calculateShading ( true );
                }
            }
                        
            else if ( w.equals ( gui.buttonShowRays ) )
            {
                // Buttons act only on click or release events, so each such event flips the
                // setting once.
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    // Any display-mode button hides the radius slider opened from the options
                    // menu.
                    gui.sliderRadius.setVisible ( false );       // Hide the radius slider
                 
                    gui.SolarDome.setShowRays ( !gui.SolarDome.getShowRays() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.buttonObstruction ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.sliderRadius.setVisible ( false );       // Hide the radius slider
                    
                    gui.SolarDome.setShowObstruction ( !gui.SolarDome.getShowObstruction() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.buttonDiagram ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.sliderRadius.setVisible ( false );       // Hide the radius slider
                    
                    gui.SolarDome.toggleDiagramMode();
                    bUpdateInterface = true;
                }
            }

            else if ( w.equals ( gui.buttonSunPath ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.sliderRadius.setVisible ( false );       // Hide the radius slider
                    
                    gui.SolarDome.setShowSunPath ( !gui.SolarDome.getShowSunPath() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.buttonPlay ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    // Play toggles the animation. Focus moves to the animation slider so it tracks
                    // playback.
                    gui.SolarDome.playAnimation ( !gui.SolarDome.isAnimating() );
                    gui.setFocus ( gui.sliderAnimation );
                    bUpdateInterface = true;
                }
            }

            // *****************
            // General interface
            // *****************
            
            else if ( w.equals ( gui.panelHelp ) || w.equals ( gui.panelDisplay ) )
            {
                // Refresh the panel items
                
                gui.updateInterfaceItems();
            }
            
            else if ( w.equals ( gui.menuOptions ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    switch ( gui.menuOptions.getSelectedItem() )
                    {
                        case 0:
                            // Each option flips the dome's flag and then sets the checkmark from
                            // the getter, so the checkmark follows the dome's state, not the
                            // menu's.
                            gui.SolarDome.setUseFasterUpdate ( !gui.SolarDome.getUseFasterUpdate() );
                            gui.menuOptions.setItemChecked ( 0, gui.SolarDome.getUseFasterUpdate() );
                            break;

                        case 1:
                            gui.SolarDome.setBouncyAnimation ( !gui.SolarDome.getBouncyAnimation() );
                            gui.menuOptions.setItemChecked ( 1, gui.SolarDome.getBouncyAnimation() );
                            break;
                            
                        case 2:
                            gui.SolarDome.setUseRandomness ( !gui.SolarDome.getUseRandomness() );
                            gui.menuOptions.setItemChecked ( 2, gui.SolarDome.getUseRandomness() );
                            // Toggling randomness changes the traced result, so shading is
                            // recalculated immediately.
                            gui.SolarDome.calculateShading ( true );                     // Update ray tracing
                            bUpdateInterface = true;
                            break;

                        case 3:
                            gui.SolarDome.setShowRaysAsParticles ( !gui.SolarDome.getShowRaysAsParticles() );
                            gui.menuOptions.setItemChecked ( 3, gui.SolarDome.getShowRaysAsParticles() );
                            // Changing the ray style only needs a refresh while rays are being
                            // shown.
                            if ( gui.SolarDome.getShowRays() )
                                bUpdateInterface = true;
                            break;
                            
                        case 4:
                            gui.SolarDome.setShowAllRays ( !gui.SolarDome.getShowAllRays() );
                            gui.menuOptions.setItemChecked ( 4, gui.SolarDome.getShowAllRays() );
                            if ( gui.SolarDome.getShowRays() )
                                bUpdateInterface = true;
                            break;
                            
                        case 6:
                            // The slider is loaded with the dome's current radius before it is
                            // shown, so its first drag starts from the live value rather than a
                            // stale one.
                            gui.sliderRadius.fValue = gui.SolarDome.getRadius();
                            gui.sliderRadius.setVisible ( !gui.sliderRadius.isVisible() );
                            
                            // Copying Top and Bottom from the animation slider puts the radius
                            // slider in the same vertical band.
                            gui.sliderRadius.Bottom = gui.sliderAnimation.Bottom;
                            gui.sliderRadius.Top    = gui.sliderAnimation.Top;
                 
                            gui.setFocus ( gui.sliderRadius );
                            bUpdateInterface = true;
                            break;
                            
                        case 7:
                            // Reset order: geometry first, then the dome's radius and centre, then
                            // updatePosition before anything reads the new position. The selection
                            // is cleared before the scene children are updated, and shading is
                            // recalculated last so the ray tracing sees the reset faces.
                            ResetModelGeometry();
                            
                            gui.SolarDome.setRadius ( 2000.0f );
                            gui.SolarDome.setCentre ( 0.0f, 0.0f, 0.0f );
                            gui.SolarDome.updatePosition();
                            
                            gui.SelectionManager.clearSelection();
                            
                            gui.Model.Scene.updateChildren ( true );               // Update Tile Faces
                            gui.SolarDome.calculateShading ( true );               // Update ray tracing
                            
                            bUpdateInterface = true;
                            break;
                    }
                }
            }
            
            else if ( w.equals ( gui.menuShading ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    // Check if a difference has been selected
                    
                    if ( gui.menuShading.getSelectedItem() != gui.SolarDome.getColorMode() )
                    {
                        int iColor = gui.menuShading.getSelectedItem();
                        ajmSolarDome dome = gui.SolarDome;
                        
                        // Surface coloring mode; set the Tile faces to the surface colors
                        
                        if ( iColor == 1 )
                        {
                            // Children 0 to 3 of the scene are recoloured by index, so the scene
                            // must hold at least four geometry children. The colours are written
                            // before setColorMode so the faces already match when the new mode
                            // takes effect.
                            gui.Model.Scene.getChildAsGeometry ( 0 ).setColor ( -12028161 );
                            gui.Model.Scene.getChildAsGeometry ( 1 ).setColor ( -11604332 );
                            gui.Model.Scene.getChildAsGeometry ( 2 ).setColor ( -22016 );
                            gui.Model.Scene.getChildAsGeometry ( 3 ).setColor ( -5096722 );
                        }
                        
                        else
                        {
                            // Any mode other than 1 sets all four face colours back to 0.
                            gui.Model.Scene.getChildAsGeometry ( 0 ).setColor ( 0 );
                            gui.Model.Scene.getChildAsGeometry ( 1 ).setColor ( 0 );
                            gui.Model.Scene.getChildAsGeometry ( 2 ).setColor ( 0 );
                            gui.Model.Scene.getChildAsGeometry ( 3 ).setColor ( 0 );
                        }
                        
                        gui.SolarDome.setColorMode ( iColor );
                        bUpdateInterface = true;
                    }
                }
            }
            
            else if ( w.equals ( gui.menuSelect ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    // Update the selection mode
                    
                    gui.SelectionManager.setSelectionMode ( gui.menuSelect.getSelectedItem() );
                    // After the mode changes, FACE:001 is selected only when nothing is selected
                    // yet, so an existing selection is kept.
                    if ( !gui.SelectionManager.hasSelection() )
                        gui.SelectionManager.selectObject ( "FACE:001", 6 );          // Select the first face
                    
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.menuView ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    switch ( gui.menuView.getSelectedItem() )
                    {
                        // Items 0 to 6 pass their own index to animateTo as the destination view.
                        // Item 7 has no case, so choosing it does nothing.
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            {
                                gui.Model.View.setModified ( true );
                                int iDestView = gui.menuView.getSelectedItem();
                                                        
                                // Animate to the selected Vector projection view
                                
                                if ( iDestView == 0 )                                                    // TODO replace explicit constant
                                    gui.Model.View.setLastStoredAngles ( 0.5f, 0.85f );                        // TODO replace explicit constant
                                
                                // animateTo reports whether an animation was started. Only then
                                // are the view items updated and the draw loop restarted with
                                // gui.loop().
                                if ( gui.Model.View.animateTo ( iDestView, 0.25f, 0.75f, 0.85f ) )            // TODO replace explicit constants
                                {
                                    gui.updateViewItems ( iDestView );
                                    bUpdateInterface = true;
                                    gui.loop();
                                }
                                
                                break;
                            }

                        case 8:
                            gui.Model.View.setModified ( true );
                            // Item 8 zeroes the stored angles and animates to view 0 with zero
                            // angles.
                            gui.Model.View.setLastStoredAngles ( 0.0f, 0.0f );
                            if ( gui.Model.View.animateTo ( 0, 0.0f, 0.0f, 0.85f ) )            // TODO replace explicit constants
                            {
                                gui.updateViewItems ( 0 );
                                bUpdateInterface = true;
                                gui.loop();
                            }
                            break;
                                                    
                        case 9:
                            // Item 9 re-fits the model and animates within the current projection.
                            // It never sets bUpdateInterface, so the interface items are not
                            // refreshed.
                            gui.Model.initialiseModelInView();
                            if ( gui.Model.View.animateTo ( gui.Model.View.getProjection(), 0.85f ) )     // TODO replace explicit constant
                                gui.loop();
                            break;
                    }
                }
            }
            
            // **********************
            // Display Control Panel
            // **********************
            
            // Geometry
            
            else if ( w.equals ( gui.toggleDepth ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.Model.DefaultSettings.setDepthSort ( gui.toggleDepth.isChecked() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.toggleOpacity ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.Model.DefaultSettings.setBetterOpacity ( gui.toggleOpacity.isChecked() );
                    bUpdateInterface = true;
                }
            }
            
            // Light
            
            else if ( w.equals ( gui.toggleLights ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.Model.DefaultSettings.setUseLights ( gui.toggleLights.isChecked() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.sliderDirect ) )
            {
                // Slider value is scaled by 2.55 and truncated. A value of 50 gives 127, and 100
                // gives 255.
                gui.Model.DefaultSettings.setLightIntensityDirect ( (int)(gui.sliderDirect.getValue() * 2.55f) );
                bUpdateInterface = true;
            }
            
            else if ( w.equals ( gui.sliderAmbient ) )
            {
                gui.Model.DefaultSettings.setLightIntensityAmbient ( (int)(gui.sliderAmbient.getValue() * 2.55f) );
                bUpdateInterface = true;
            }
            
            else if ( w.equals ( gui.sliderGlobalTransparency ) )
            {
                gui.Model.DefaultSettings.setGlobalTransparency ( (int)(gui.sliderGlobalTransparency.getValue()) );
                bUpdateInterface = true;
            }
            
            // Silhouette
            
            else if ( w.equals ( gui.toggleSilhouette ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.Model.DefaultSettings.setShowSilhouette ( gui.toggleSilhouette.isChecked() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.sliderSilhouetteWeight ) )
            {
                gui.Model.DefaultSettings.setSilhouetteStrokeWeight ( (int)(gui.sliderSilhouetteWeight.getValue()) );
                bUpdateInterface = true;
            }
            
            else if ( w.equals ( gui.sliderStrokeWeight ) )
            {
                gui.Model.DefaultSettings.setStrokeWeight ( (int)gui.sliderStrokeWeight.getValue() );
                bUpdateInterface = true;
            }
                        
            // Ground Grid
            
            else if ( w.equals ( gui.toggleGndGrid ) )
            {
                gui.Model.DefaultSettings.setShowGroundGrid ( gui.toggleGndGrid.isChecked() );
                bUpdateInterface = true;
            }
            
            else if ( w.equals ( gui.sliderGndGrid ) )
            {
                // Grid size scales with the point size. A point size of 2 and a slider value of 5
                // give 10.
                float fSize = gui.Model.DefaultSettings.getPointSize() * gui.sliderGndGrid.getValue();
                gui.Model.DefaultSettings.setGroundGridSize ( fSize );
                bUpdateInterface = true;
            }
            
            // Drafting
            
            else if ( w.equals ( gui.toggleDrafting ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.Model.DefaultSettings.setShowDraftOutline ( gui.toggleDrafting.isChecked() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.toggleDraftOverlay ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.Model.DefaultSettings.setDraftOutlinesAsOverlay ( gui.toggleDraftOverlay.isChecked() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.sliderDraftExtensions ) )
            {
                // Slider value times 10. A value of 3 gives an extension of 30.
                gui.Model.DefaultSettings.setDraftOutlineExtension ( gui.sliderDraftExtensions.getValue() * 10 );
                bUpdateInterface = true;
            }
            
            else if ( w.equals ( gui.sliderDraftOpacity ) )
            {
                // Opacity is applied to the current outline colour and written back, so the colour
                // is kept while its transparency follows the slider.
                int nColor = gui.Model.DefaultSettings.getDraftOutlineColor();
                nColor = gui.Model.getTransparentColor ( nColor, (int)gui.sliderDraftOpacity.getValue() );
                gui.Model.DefaultSettings.setDraftOutlineColor ( nColor );
                bUpdateInterface = true;
            }

            // Sketch
            
            else if ( w.equals ( gui.toggleSketch ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.Model.DefaultSettings.setShowSketchLines ( gui.toggleSketch.isChecked() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.sliderSegments ) )
            {
                // Slider value times 10. A value of 4 gives a segment size of 40.
                gui.Model.DefaultSettings.setSketchSegmentSize ( gui.sliderSegments.getValue() * 10 );
                bUpdateInterface = true;
            }
            
            else if ( w.equals ( gui.sliderJitter ) )
            {
                gui.Model.DefaultSettings.setSketchLineJitter ( gui.sliderJitter.getValue() );
                bUpdateInterface = true;
            }
                        
            // Update if changed
            
            if ( bUpdateInterface )
            {
                // Single refresh point for every branch that changed something visible.
                gui.updateInterfaceItems();
                gui.redraw ( 1 );
            }
        }
    }

}
