/*
 * Describes a ball through accessors for its position, target position, current and target radius,
 * radius change speed, speed and force vectors, mass, a detached flag and a collisions flag.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

import com.obtenor.online.apps.inc.vobeapp.view.geometry.Vec2;

public interface Ball {

    Vec2 getPos();

    public float getCurrentRadius();

    public void setCurrentRadius(float radius);

    float getTargetRadius();

    public Vec2 getTargetPos();

    public float getRadiusChangeSpeed();

    public void setRadiusChangeSpeed(float radiusChangeSpeed);

    public Vec2 getSpeed();

    public Vec2 getForce();

    public float getMass();

    public boolean isDetached();

    public boolean collisionsActive();
}
