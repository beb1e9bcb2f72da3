package com.obtenor.online.apps.inc.vobeapp.opengl;

import android.opengl.GLSurfaceView;

import com.obtenor.online.apps.inc.vobeapp.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Scores every EGL config and picks the one that sorts last, which is the best ranked.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

  private final static Logger LOGGER = Logger.getLogger(ConfigChooser.class);

  @Override
  public EGLConfig chooseConfig( final EGL10 egl, final EGLDisplay display ) {
    EGLConfig[] eglConfigs = null;
    int[] configCounts = new int[1];
    int neededSize;

    // grow the array until it is large enough to hold all configs
    for ( neededSize = 256; neededSize <= 256 * 256; neededSize *= 2 ) {
      eglConfigs = new EGLConfig[neededSize];
      egl.eglGetConfigs( display, eglConfigs, neededSize, configCounts );

      if ( eglConfigs[neededSize - 1] == null ) {
        break;
      }
    }

    final ArrayList<Config> configList = new ArrayList<Config>();

    // The configs returned are contiguous from index 0, so the first null ends the list.
    for ( int i = 0; i < neededSize && eglConfigs[i] != null; i++ ) {
      final EGLConfig eglConfig = eglConfigs[i];
      final Config config = new Config( i, eglConfig, egl, display );

      if ( !config.matches() ) {
        continue;
      }

      configList.add( config );
    }

    // compareTo ranks better configs higher, so the ascending sort puts the best one last.
    Collections.sort( configList );

    for ( Config config : configList ) {
    }

    EGLConfig chosenConfig;

    if ( configList.size() > 0 ) {
      // return the config with the most fitting needs
      chosenConfig = configList.get( configList.size() - 1 ).eglConfig;
    } else {
      // in case we found no matching config we return the first one
      chosenConfig = eglConfigs[0];
    }

    return chosenConfig;
  }

  /**
   * A single config
   */
  static private class Config implements Comparable<Config> {
    /**
     * Scratch buffer shared by all instances. Each attribute is copied out right after its query.
     */
    private static int[] value = new int[1];

    final int index;
    final EGLConfig eglConfig;
    final int redSize;
    final int greenSize;
    final int blueSize;
    final int alphaSize;
    final int depthSize;
    final int stencilSize;
    final int sampleBuffers;
    final int samples;



    Config( final int index, final EGLConfig eglConfig, final EGL10 egl, final EGLDisplay display ) {
      this.index = index;
      this.eglConfig = eglConfig;

      egl.eglGetConfigAttrib( display, eglConfig, EGL10.EGL_RED_SIZE, value );
      redSize = value[0];
      egl.eglGetConfigAttrib( display, eglConfig, EGL10.EGL_GREEN_SIZE, value );
      greenSize = value[0];
      egl.eglGetConfigAttrib( display, eglConfig, EGL10.EGL_BLUE_SIZE, value );
      blueSize = value[0];
      egl.eglGetConfigAttrib( display, eglConfig, EGL10.EGL_ALPHA_SIZE, value );
      alphaSize = value[0];
      egl.eglGetConfigAttrib( display, eglConfig, EGL10.EGL_DEPTH_SIZE, value );
      depthSize = value[0];
      egl.eglGetConfigAttrib( display, eglConfig, EGL10.EGL_STENCIL_SIZE, value );
      stencilSize = value[0];
      egl.eglGetConfigAttrib( display, eglConfig, EGL10.EGL_SAMPLE_BUFFERS, value );
      sampleBuffers = value[0];
      egl.eglGetConfigAttrib( display, eglConfig, EGL10.EGL_SAMPLES, value );
      samples = value[0];
    }

    boolean matches() {
      return true;
    }

    /**
     * Exactly 8 bits per RGB channel wins.
     */
    int getColorBufferScore() {
      if ( redSize == 8 && greenSize == 8 && blueSize == 8 ) {
        return 1;
      } else {
        return 0;
      }
    }

    /**
     * needMultisampling is fixed to false, so a config scores 1 here only when it has no sample
     * buffers.
     */
    int getSampleBufferScore() {
      boolean needMultisampling = false;
      if ( needMultisampling ) {
        // we have enabled multisampling, so return penalty for no MSAA
        if ( sampleBuffers == 1 ) {
          // we have multiple sample buffers

          if ( samples == 4 ) {
            // and best score if we have 4 samples
            return 2;
          }

          if ( samples == 2 ) {
            // and second best score if we have 2 samples
            return 1;
          }

        }
      } else {
        // we do not need multisampling
        if ( sampleBuffers == 0 ) {
          // so, we reward if we do not have sample buffers
          return 1;
        }
      }

      // if there is no win we give no score at all
      return 0;
    }

    /**
     * A config without a depth buffer is preferred.
     */
    int getDepthSizeScore() {
      if ( depthSize == 0 ) {
        // we have no depth buffer so we reward this
        return 1;
      }
      return 0;
    }

    /**
     * A config without an alpha channel is preferred.
     */
    int getAlphaBufferScore() {
      if ( alphaSize == 0 ) {
        // if we have non we return a score 1
        return 1;
      }
      return 0;
    }

    @Override
    public int compareTo( Config that ) {
      // Criteria in priority order: colour, sampling, depth, alpha. On a full tie the lower index
      // compares greater, so it sorts last and is chosen.
      int score = getColorBufferScore() - that.getColorBufferScore();

      if ( score == 0 ) {
        score = getSampleBufferScore() - that.getSampleBufferScore();

        if ( score == 0 ) {
          score = getDepthSizeScore() - that.getDepthSizeScore();

          if ( score == 0 ) {
            score = getAlphaBufferScore() - that.getAlphaBufferScore();

            if ( score == 0 ) {
              // we make it so, that when scores of both are equal we return the lower index first
              score = -( this.index - that.index );
            }
          }
        }
      }

      return score;
    }

    @Override
    public String toString() {
      return "EGLConfig " + index + ": RGB " + redSize + "/" + greenSize + "/" + blueSize + ", alpha " + alphaSize + ", depth " + depthSize + ", stencil " + stencilSize +
          ", sampleBuffers " + sampleBuffers + "/" + samples;
    }
  }
}
