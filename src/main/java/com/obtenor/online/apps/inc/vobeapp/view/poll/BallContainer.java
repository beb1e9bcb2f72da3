/*
 * Describes a region with a center, axes and bounding lines given as arrays of points, whose
 * contents are BallRef entries, and which hands out values through nextZ.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

import java.util.List;

public interface BallContainer {

        Vec2 getCenter();

        Vec2 getAxes();

        List<? extends BallRef> getContents();

        Vec2[][] getBoundingLines();

        public int nextZ();
    }
