/*
 * Holds fixed sample-image geometry and per-instance point holders. The sample image size is read
 * from UIVenusJNI once, at class initialization, and served from static fields afterwards.
 * ModelAccessor and Template.TemplateAccessor only forward to the static getters. Template carries
 * a constant 450 by 300 frame with four anchor points.
 */
package com.renvivel.ycvbeauty.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import app.makeup.color.IntHolder;

import com.torletro.youcammakeup.jniproxy.UIVenusJNI;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SampleModel {
  public static final class Template {
    public static final Template.TemplateAccessor accessor;
    private static int width;
    private static int height;
    /**
     * Left (142, 143.5), top (229, 106.5), right (316.5, 143.5) and bottom (229, 181), forming a
     * diamond inside the 450 by 300 frame.
     */
    private static final PointF[] points;

    public Template() {
    }

    public static final int getWidth() {
      return width;
    }

    public static final int getHeight() {
      return height;
    }

    /**
     * Returns the shared array itself, so a change any caller makes to an element is seen by every
     * later caller.
     */
    public static final PointF[] getPoints() {
      return points;
    }

    static {
      width = 450;
      height = 300;
      accessor = new Template.TemplateAccessor((DefaultConstructorMarker)null);
      width = 450;
      height = 300;
      points = new PointF[]{new PointF(142.0F, 143.5F), new PointF(229.0F, 106.5F), new PointF(316.5F, 143.5F), new PointF(229.0F, 181.0F)};
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inPreferredConfig = Bitmap.Config.ALPHA_8;
    }

    public static final class TemplateAccessor {
      public final int getWidth() {
        return Template.getWidth();
      }

      public final int getHeight() {
        return Template.getHeight();
      }

      public final PointF[] getPoints() {
        return Template.getPoints();
      }

      private TemplateAccessor() {
      }

      /**
       * The marker argument is ignored; this constructor only lets code outside the class reach
       * the private one.
       */
      public TemplateAccessor(DefaultConstructorMarker marker) {
        this();
      }
    }
  }

  public static final class ModelAccessor {
    public final int getSampleWidth() {
      return SampleModel.getSampleWidth();
    }

    public final int getSampleHeight() {
      return SampleModel.getSampleHeight();
    }

    private ModelAccessor() {
    }

    public ModelAccessor(DefaultConstructorMarker marker) {
      this();
    }
  }

  public static final SampleModel.ModelAccessor Companion = new SampleModel.ModelAccessor((DefaultConstructorMarker)null);
  /**
   * Evaluated during class initialization, so first access to any static member of SampleModel
   * makes the native call; later reads return the cached value.
   */
  private static final int sampleWidth = UIVenusJNI.SAMPLE_MODEL_IMAGE_WIDTH_get();
  private static final int sampleHeight = UIVenusJNI.SAMPLE_MODEL_IMAGE_HEIGHT_get();
  /**
   * Final and created per instance, so each getter returns the same holder for the object's whole
   * life.
   */
  private final IntHolder pointsOne = new IntHolder();
  private final IntHolder pointsTwo = new IntHolder();
  private final IntHolder pointsThree = new IntHolder();

  public static final int getSampleWidth() {
    return sampleWidth;
  }

  public static final int getSampleHeight() {
    return sampleHeight;
  }

  public final IntHolder getPointsOne() {
    return this.pointsOne;
  }

  public final IntHolder getPointsTwo() {
    return this.pointsTwo;
  }

  public final IntHolder getPointsThree() {
    return this.pointsThree;
  }
}
