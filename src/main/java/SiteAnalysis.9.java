import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class SiteAnalysis extends PApplet {

    myGui gui = null;

    // Selected item logic - allows selection of geometry by a user with the mouse.
    public class BaseElementSelection implements lib3D.EventHandlerInterface {

        // model containing the geometry
        protected lib3D pModel = null;

        // Helpers for animated effect of node display/selection
        protected int iPixelRadius = 8;
        protected PVector ptLastCentre = new PVector();
        protected PVector ptNodeCentre = new PVector();

        // planar orientation of the selected geometry
        protected PVector ptNodeNormal = new PVector();
        protected lib3D.BoundingBox3D pExtents = null;
        protected lib3D.Plane3D pPickPlane = null;

        protected int iSelectionIndex = -1;
        protected int iScreenX = -1;
        protected int iScreenY = -1;
        protected boolean bHasSurfaceNormal = false;

        protected lib3D.Geometry pLastSelectedGeometry = null;
        protected lib3D.Facet pLastSelectedFacet = null;

        public static final int SELECT_Facet = 0;
        public static final int SELECT_Object = 1;
        protected int iSelectionMode = SELECT_Facet;
        protected int iCurrentSelectionMode = SELECT_Facet;

        // sets both the default and the current selection mode
        public void setSelectionMode(int mode) {
            iCurrentSelectionMode = iSelectionMode = mode;
        }

        public int getSelectionMode() {
            return iSelectionMode;
        }

        // optional selected geometry instance that is highlighted
        protected lib3D.Geometry pSelectedGeometry = null;

        public lib3D.Geometry getSelectedGeometry() {
            return pSelectedGeometry;
        }

        public boolean hasSelection() {
            boolean bResult = false;
            if (pSelectedGeometry != null) {
                bResult = true;
            }
            return bResult;
        }

        // optional selected facet that is highlighted
        protected lib3D.Facet pSelectedFacet = null;

        public lib3D.Facet getSelectedFacet() {
            return pSelectedFacet;
        }

        // optional identifying key to the selected element
        protected int iSelectedKey = -1;

        public int getSelectedIndexKey() {
            return iSelectedKey;
        }

        // is selected flag
        protected boolean bSelected = false;

        public void setSelected(boolean value) {
            bSelected = value;
        }

        public boolean isSelected() {
            return bSelected;
        }

        // is currently being dragged by the mouse flag
        protected boolean bDragging = false;

        public void setDragging(boolean value) {
            bDragging = value;
        }

        public boolean isDragging() {
            return bDragging;
        }

        // snap to grid
        protected float fSnap = 100.0f;

        public void setSnap(float increment) {
            // Zero or negative increments are ignored and the previous value is kept.
            if (increment > 0) fSnap = increment;
        }

        public float getSnap() {
            return fSnap;
        }

        // construction
        public BaseElementSelection(lib3D model) {
            // The model is required because this handler registers itself to receive the model's
            // draw and mouse callbacks.
            if (model == null) {
                throw new NullPointerException("ERROR: ajmSelection() cannot have a null model parameter.");
            }

            pModel = model;
            if (pModel != null) pModel.addEventHandler(this);
        }

        // helper to initialise on drawing of the model
        public void handleInitialiseToView(lib3D model) {
        }

        // helper to setup the model infront of the stencil and clipping region for rendering
        public void handleBeginDraw(lib3D model, PGraphics gfx) {
        }

        // helper to render application specific data primitives after the model
        public void handleRender(lib3D model, PGraphics gfx, int idGeometry, int idTexture) {
        }

        // helper to cleanup the model after drawing models selection boxes for end user feedback
        public void handleEndDraw(lib3D model, PGraphics gfx) {
            float fSize;
            if ((pSelectedGeometry != null) && (gfx != null) && (model != null)) {
                fSize = model.getAbsolutePointSize();

                // Section - Draw helpers for highlighted selection display

                // Turn on GL Hint to allow lines to be drawn above surface rendering...
                hint(4);

                // Setup the line weight/stroke colour
                gfx.pushStyle();
                gfx.strokeWeight(4.0f);

                // highlight selected object
                if ((pSelectedFacet != null) && (iCurrentSelectionMode == SELECT_Facet)) {
                    // The solar dome gets an outline only, without the translucent red surface
                    // fill.
                    if (pSelectedGeometry != gui.SolarDome) {
                        gfx.noStroke();
                        gfx.fill(0x66FF0000);
                        pSelectedFacet.drawSurface();
                    }

                    gfx.noFill();
                    gfx.stroke(0xCCFF0000);
                    pSelectedFacet.drawOutline();
                }
                // In facet mode with a facet, only the facet is highlighted. Otherwise the whole
                // object is highlighted.
                if ((pSelectedGeometry != null) && ((iCurrentSelectionMode == SELECT_Object) || (pSelectedFacet == null))) {

                    // With depth sorting and valid extents the bounding box is outlined, otherwise
                    // the geometry itself is outlined with a faint fill.
                    if ((model.DefaultSettings.getDepthSort()) && (pExtents != null) && (pExtents.isValid())) {
                        // draw selection outline in red
                        gfx.noFill();
                        gfx.stroke(0xCCFF0000);
                        gfx.strokeWeight(pModel.DefaultSettings.getStrokeWeight());
                        pExtents.drawOutline(pModel.getRelativePointSize());
                    } else {
                        // draw selection outline in red
                        gfx.fill(0x22FF0000);
                        gfx.stroke(0xCCFF0000);
                        pSelectedGeometry.drawOutline();
                    }
                }

                // Section - Draw pivot point and 3D transform display move/rotate setup widget

                // project the node center in screen space for hit tests
                iScreenX = (int) gfx.screenX(ptNodeCentre.x, ptNodeCentre.y, ptNodeCentre.z);
                iScreenY = (int) gfx.screenY(ptNodeCentre.x, ptNodeCentre.y, ptNodeCentre.z);

                // colour/style
                if ((bSelected) || (bDragging)) {
                    gfx.stroke(0xFFFFFF00);
                    gfx.fill(0xFFFFFF00);
                    // The handle grows 15% while hovered or dragged, e.g. a point size of 8
                    // becomes 9.2.
                    fSize *= 1.15f;
                } else {
                    gfx.stroke(0xFFCC0000);
                    gfx.fill(0xFFCC0000);
                }
                gfx.strokeWeight(1);
                if ((bHasSurfaceNormal)) {
                    // 3D geometry so draw 3D movement handles on surface normal
                    PVector ptStart = new PVector(ptNodeCentre.x, ptNodeCentre.y, ptNodeCentre.z);
                    PVector ptEnd = new PVector(ptNodeCentre.x, ptNodeCentre.y, ptNodeCentre.z);
                    PVector pt = new PVector(ptNodeNormal.x, ptNodeNormal.y, ptNodeNormal.z);
                    // Each arrow reaches 10 times the ball size along the normal in both
                    // directions. For example, a selected size of 9.2 gives arms of 92 units.
                    pt.mult(fSize * 10);
                    ptStart.add(pt);
                    ptEnd.sub(pt);
                    model.drawArrow3D(ptNodeCentre, ptStart, fSize);
                    model.drawArrow3D(ptNodeCentre, ptEnd, fSize);
                } else {
                    // 2D geometry so move handles along X/Y only
                    float fHandleSize = fSize / 1.5f;
                    float fLength = fHandleSize * 10f;
                    PVector ptA = new PVector((ptNodeCentre.x - fLength), ptNodeCentre.y, ptNodeCentre.z);
                    PVector ptB = new PVector((ptNodeCentre.x + fLength), ptNodeCentre.y, ptNodeCentre.z);
                    model.drawArrow3D(ptNodeCentre, ptA, fHandleSize);
                    model.drawArrow3D(ptNodeCentre, ptB, fHandleSize);

                    ptA.set(ptNodeCentre.x, (ptNodeCentre.y - fLength), ptNodeCentre.z);
                    ptB.set(ptNodeCentre.x, (ptNodeCentre.y + fLength), ptNodeCentre.z);
                    model.drawArrow3D(ptNodeCentre, ptA, fHandleSize);
                    model.drawArrow3D(ptNodeCentre, ptB, fHandleSize);
                    // This restores the original size (6 / 1.5 * 1.5 = 6), so the centre ball is
                    // the same size in both branches.
                    fSize = fHandleSize * 1.5f;
                }
                // draw node centre ball
                gfx.noStroke();
                model.drawSphere3D(ptNodeCentre, fSize);
                // Depth testing is left disabled after the handles are drawn.
                model.disableDepthTest();

                // Restore the line weight/stroke colour
                gfx.popStyle();
            }
        }

        // helpers to allow user select additional objects in the 3D workspace
        public boolean isMouseOver() {
            boolean bResult = false;

            // Negative coordinates mean there is no handle to hit, so a handle projected past the
            // left or top edge cannot be grabbed. The hit area is a square 17 pixels wide (8
            // either side plus the centre).
            if ((iScreenX >= 0) && (iScreenY >= 0)) {
                if ((mouseX >= iScreenX - iPixelRadius) && (mouseX <= iScreenX + iPixelRadius) &&
                        (mouseY >= iScreenY - iPixelRadius) && (mouseY <= iScreenY + iPixelRadius)) {
                    bResult = true;
                }
            }
            return bResult;
        }

        public void setCursor() {
            if (bSelected) {
                cursor(HAND);
            } else {
                cursor(ARROW);
            }
        }

        private int toggleSelectionMode(int iSelectionMode) {
            int iResult = (iSelectionMode == SELECT_Facet) ? SELECT_Object : SELECT_Facet;
            // Object mode requires a selected geometry, otherwise facet mode is kept.
            if ((iResult == SELECT_Object) && (pSelectedGeometry == null)) {
                // cant select an object if one is not currently selected ater all
                iResult = SELECT_Facet;
            }
            return iResult;
        }

        private void setCurrentSelectionMode(int iSelectionMode) {
            iCurrentSelectionMode = iSelectionMode;
            // Modes are used as menu item indices, so SELECT_Facet and SELECT_Object must match
            // the order of the select menu items.
            gui.buttonSelect.setGlyph(gui.menuSelect.getItemImage(iSelectionMode));
        }

        public boolean selectObject(String id, int iSelectedKey) {
            // getById must return a Geometry or null here, otherwise the cast throws.
            lib3D.Geometry pObject = (lib3D.Geometry) pModel.getById(id);

            if (pObject != null) {
                return selectObject(0, pObject, pObject.getFacet(iSelectedKey), 0);
            } else if (pLastSelectedGeometry != null) {
                // try to reselect last item we had selected
                if (pLastSelectedGeometry == gui.SolarDome) {
                    // Solar dome is non-interactive
                } else {
                    return selectObject(0, pLastSelectedGeometry, pLastSelectedFacet, 0);
                }
            }
            return false;
        }

        public boolean selectObject(int iSelectionIndex, lib3D.Geometry pSelectedGeometry, lib3D.Facet pSelectedFacet, int iSelectedKey) {

            // A null geometry clears any existing selection rather than leaving it unchanged.
            if (pSelectedGeometry == null) {
                // invalid geometry selected
                clearSelection();
                return false;
            }
            this.iSelectedKey = iSelectedKey;

            this.pSelectedFacet = pSelectedFacet;
            this.pSelectedGeometry = pSelectedGeometry;
            this.iSelectionIndex = iSelectionIndex;
            if (this.pSelectedGeometry != null) {

                if (this.pSelectedFacet != null) {
                    // user has chosen an individual facet so get the surface normal
                    // and centre of that facet
                    bHasSurfaceNormal = this.pSelectedFacet.isPlanar();
                    this.pSelectedFacet.getSurfaceNormal(ptNodeNormal);
                    this.pSelectedFacet.getGeometricCentre(ptNodeCentre);
                } else {
                    // user has chosen and entire object instead of an individual facet so get the
                    // surface normal and centre of the whole object
                    bHasSurfaceNormal = this.pSelectedGeometry.isPlanar();
                    this.pSelectedGeometry.getSurfaceNormal(ptNodeNormal);
                    this.pSelectedGeometry.getCentrePos(ptNodeCentre);
                }
                // A near-zero normal is replaced by +Z so that the movement mask and the pick
                // plane always have a direction.
                if (ptNodeNormal.mag() < 0.0001f) {
                    // small or no normal
                    ptNodeNormal.set(0, 0, 1);
                }

                // store the extents and remember the selection
                pExtents = this.pSelectedGeometry.getBoundingBox();
                // This is remembered for the fallback in selectObject(String, int). clearSelection
                // does not reset it, so a cleared selection can still be restored.
                pLastSelectedGeometry = this.pSelectedGeometry;
                pLastSelectedFacet = this.pSelectedFacet;
                return true;
            }
            return false;
        }

        // helpers to cycle through the collection of items under and around the mouse
        public boolean selectNextObject(boolean asc) {

            // start from the current point in the list
            return selectNextObject(iSelectionIndex, asc);
        }

        public boolean selectNextObject(int iIndex, boolean asc) {
            lib3D.Geometry pPreviousGeometry;
            lib3D.Facet pPreviousFacet;
            lib3D.HitTestResult3D pHitResult;
            boolean bResult = false;

            pHitResult = null;

            // loop around the hit test results looking for the next object
            pPreviousGeometry = pSelectedGeometry;
            pPreviousFacet = pSelectedFacet;
            int iHitCount = pModel.Selection.getHitCount();
            // Hits are visited in a ring of at most iHitCount steps, starting next to iIndex. With
            // 3 hits and iIndex 2 ascending, the order is 0, 1, 2. After clearSelection, iIndex is
            // -1, so ascending starts at 0 and descending wraps to the last hit.
            for (int i = 0, iSelection = iIndex; i < iHitCount; i++) {
                // iterate through the items which we hit in the selection square
                if (asc) iSelection++;
                else iSelection--;
                if (iSelection < 0) iSelection = (iHitCount - 1);
                if (iSelection >= iHitCount) iSelection = 0;

                pHitResult = pModel.Selection.getHitResult(iSelection);
                // Hits within 0.5 distance are skipped. A hit with null geometry makes
                // selectObject clear the current selection, and the loop then moves on.
                if ((pHitResult != null) && (pHitResult.fDistance > 0.5f) && (selectObject(iSelection, pHitResult.pHitGeometry, pHitResult.pHitFacet, pHitResult.iIndexKey))) {
                    // Was the control key pressed?
                    if (gui.isModifierKeyPressed(CONTROL)) {
                        // toggle the current selection mode type
                        setCurrentSelectionMode(toggleSelectionMode(iCurrentSelectionMode));
                    } else if (pSelectedGeometry != pPreviousGeometry) {
                        // if new geometry selected reset mode
                        setCurrentSelectionMode(iSelectionMode);
                    }
                    bResult = true;
                    break;
                }
            }
            // A redraw is only requested if the selected geometry or facet changed.
            if ((pPreviousFacet != pSelectedFacet) || (pPreviousGeometry != pSelectedGeometry)) {
                gui.redraw(0);
            }
            return bResult;
        }

        // helper to move the selected geometry along the itersection point of the surface normal
        // under the mouse through the geometry based on fraction screen to world units input
        public boolean moveSelection(float dx, float dy, float dz) {

            // check if we have a selected node to return
            if (pSelectedGeometry != null) {
                PVector ptMove = new PVector(dx, dy, dz);

                // Movement is masked by the absolute normal components rather than projected onto
                // the normal. For example, normal (0,0,1) and move (5,3,2) give (0,0,2). A tilted
                // normal scales each axis separately.
                if (bHasSurfaceNormal) {
                    // limit movement along surface normal direction for 3D objects only.
                    ptMove.mult(new PVector(Math.abs(ptNodeNormal.x), Math.abs(ptNodeNormal.y), Math.abs(ptNodeNormal.z)));
                }

                // A move closer than 0.0001 to the model's world origin is dropped without moving
                // or redrawing, and false is returned.
                if (pModel.ptWorldOrigin.dist(ptMove) > 0.0001f) {
                    if ((iCurrentSelectionMode == SELECT_Facet) && (pSelectedFacet != null)) {
                        pSelectedGeometry.moveFacet(pSelectedFacet, ptMove.x, ptMove.y, ptMove.z);
                    } else {
                        pSelectedGeometry.moveObject(ptMove.x, ptMove.y, ptMove.z);
                    }
                    pSelectedGeometry.update(true);

                    // reset position
                    if (pSelectedFacet != null) {
                        pSelectedFacet.getGeometricCentre(ptNodeCentre);
                    } else {
                        pSelectedGeometry.getCentrePos(ptNodeCentre);
                    }

                    // TODO: this type of code shouldnt be littered around in the library
                    if (pSelectedGeometry == gui.SolarDome) {
                        gui.SolarDome.updatePosition();
                        gui.SolarDome.calculateShading(false);
                    } else {
                        gui.SolarDome.calculateShading(pSelectedGeometry);
                    }

                    gui.redraw(0);
                    return true;
                }
            }
            return false;
        }

        // helper to free selection
        public void clearSelection() {
            // A redraw is only requested when something was actually selected. The selection mode
            // is restored to the default.
            boolean bInvalidate = (pSelectedGeometry != null);
            pExtents = null;
            pSelectedFacet = null;
            pSelectedGeometry = null;
            setCurrentSelectionMode(iSelectionMode);
            ptNodeNormal.set(0, 0, 1);
            bHasSurfaceNormal = false;
            setSelected(false);
            setDragging(false);
            iSelectionIndex = -1;
            iSelectedKey = -1;
            iScreenX = -1;
            iScreenY = -1;
            if (bInvalidate) {
                gui.redraw(0);
            }
        }

        /**
         * MouseEvent handler callbacks
         *
         * These methods handle user selection and movement of valid geometry within the
         * <code>lib3D.Scene</code>
         **/
        public boolean handleMousePressed() {
            boolean bResult = false;

            // A double click is always consumed, even when nothing is selected.
            if (mouseEvent.getClickCount() == 2) {
                // user double clicked the mouse
                if (this.pSelectedGeometry != null) {
                    // toggle the current selection mode type
                    setCurrentSelectionMode(toggleSelectionMode(iCurrentSelectionMode));
                    gui.redraw(0);
                }
                // mouse command consumed
                return true;
            }

            // if we already have a selection and that selection is under or very close to the current
            // cursor position then return the selected node with no reselect and just drag
            if ((bSelected) && (isMouseOver())) {
                // new selection

                // create a new view aligned plane to determine mouse position as we drag
                if (bHasSurfaceNormal) {
                    pPickPlane = pModel.View.getBestPickPlaneForView(ptNodeCentre, ptNodeNormal);
                } else {
                    // 2d geometry use view aligned along z axis
                    pPickPlane = pModel.new Plane3D(0, 0, 1, -ptNodeCentre.z);
                }

                // start the drag of the selection and store the offset between the clicked position and
                // the original node centre for transformation of movement later
                ptLastCentre.set(ptNodeCentre.x, ptNodeCentre.y, ptNodeCentre.z);
                PVector ptNew = pModel.View.getPickPointOnPlane(pPickPlane);
                if (fSnap > 0.9f) {
                    lib3D.snapTo(ptNew, fSnap);
                }
                setDragging(true);

                // node affected, mouse handled
                bResult = true;
            } else {
                // find and select new object
                lib3D.Geometry pLastSelectedGeometry = pSelectedGeometry;
                lib3D.Facet pLastSelectedFacet = pSelectedFacet;

                // mouse pressed, perform object hit test to find intersected face on any local geometry
                int iHitCount = pModel.Selection.pickSelect();
                if (iHitCount > 0) {
                    // loop through each 3D object we hit in the selection
                    for (int i = 0; i < iHitCount; i++) {
                        lib3D.HitTestResult3D pHitResult = pModel.Selection.getHitResult(i);
                        // Only the first hit beyond 0.5 distance is tried, and the loop stops
                        // there even if selectObject fails. Nearer hits are never selected.
                        if ((pHitResult != null) && (pHitResult.fDistance > 0.5f)) {
                            if (selectObject(i, pHitResult.pHitGeometry, pHitResult.pHitFacet, pHitResult.iIndexKey)) {
                                // Was the control key pressed?
                                if (gui.isModifierKeyPressed(CONTROL)) {
                                    // toggle the current selection mode type
                                    setCurrentSelectionMode(toggleSelectionMode(iCurrentSelectionMode));
                                } else if (this.pSelectedGeometry != pLastSelectedGeometry) {
                                    // if new geometry selected reset mode
                                    setCurrentSelectionMode(iSelectionMode);
                                }
                            }
                            break;
                        }
                    }
                    if ((pLastSelectedFacet != pSelectedFacet) || (pLastSelectedGeometry != pSelectedGeometry)) {
                        gui.redraw(0);
                    }
                } else {
                    // user didnt select anything with the mouse
                    clearSelection();
                }
                // True is returned whenever a selection remains, even if it did not change.
                if (this.pSelectedGeometry != null) {
                    // node selection affected, mouse handled
                    bResult = true;
                }
            }
            return bResult;
        }

        public boolean handleMouseReleased() {

            // was a dragging operation on an gui3D node
            if (bDragging) {
                setDragging(false);
                // After a drag, the selected state reflects whether the cursor is still over the
                // handle.
                setSelected(isMouseOver());

                // rebuild structural model links after moving geometry
                pModel.Scene.updateChildren(true);

                gui.SolarDome.calculateShading(true);

                gui.redraw(0);
                setCursor();
                return true;
            }
            return false;
        }

        public boolean handleMouseMoved() {
            boolean bMouseOver = isMouseOver();

            if (bMouseOver != bSelected) {
                // Leaving the handle cancels any drag in progress.
                if (!bMouseOver) setDragging(false);
                setSelected(bMouseOver);
                gui.redraw(0);
                setCursor();
            }

            // The solar dome is hover-tested on every move, and its result is not used here.
            if (gui.SolarDome != null) {
                gui.SolarDome.isMouseOver();
            }
            return false;
        }

        private boolean bProcessingLastDrag = false;

        public boolean handleMouseDragged() {
            boolean bHandled = false;

            // This guard skips a call that arrives while a drag is still being applied, and that
            // skipped call clears the flag so the next one is processed. The flag is set before
            // the move and cleared after it, so it only stays set if the move does not return.
            if (bProcessingLastDrag) {
                // we set a flag to stop appearently multiple calls to handleMouseDragged()
                // at how the event loop works.. at the moment at least
                bProcessingLastDrag = false;
                return false;
            } else if ((bSelected) && (bDragging) && (pModel != null) && (pSelectedGeometry != null)) {
                // stop processing the drag on the next call on mouse dragged
                bProcessingLastDrag = true;

                // handle all mouse based movement
                PVector ptNew = pModel.View.getPickPointOnPlane(pPickPlane);
                // Snapping applies only above 0.9, so an increment between 0 and 0.9 is stored but
                // disables snapping.
                if (fSnap > 0.9f) {
                    lib3D.snapTo(ptNew, fSnap);
                }

                // The delta is measured from the current node centre. moveSelection recentres the
                // node after each move, so deltas do not accumulate.
                if (moveSelection((ptNew.x - this.ptNodeCentre.x),
                        (ptNew.y - this.ptNodeCentre.y),
                        (ptNew.z - this.ptNodeCentre.z))) {
                    // drag consumed by movement
                    bHandled = true;
                }
                // we are finished with processing the last drag
                bProcessingLastDrag = false;
            }
            return bHandled;
        }

    }

    static public void main(String[] passedArgs) {
        String[] appletArgs = new String[]{"--bgcolor=#FFFFFF", "SiteAnalysis"};
        PApplet.main(appletArgs);
    }

}
