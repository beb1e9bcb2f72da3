/*
 * Gives access to one Ball; BallContainer lists its contents as these.
 */
package com.obtenor.online.apps.inc.vobeapp.view.poll;

public interface BallRef {

        Ball getBall();
    }
