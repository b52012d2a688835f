/*
 * Derives a body centre, an elliptical radius and a rotation angle from a set of pose landmarks
 * and an aspect ratio, all computed once in the constructor. Each calculation falls back through
 * the hips, lower torso, upper torso, a side-view test using the ears, and finally a direction
 * perpendicular to the shoulders, depending on which landmarks have inside_confidence above 0.3.
 */
package com.torletro.clgpuimage.fxlib;

import android.graphics.PointF;

public class PoseEstimation2Utils$Photo$PoseEstimation {
    public float angle;
    float aspectRatio = 1.0f;
    public PointF bodyCenter;
    public PointF radius;
    final PoseEstimation2.Landmarks landmarks;

    public PoseEstimation2Utils$Photo$PoseEstimation(PoseEstimation2.Landmarks landmarks, float aspect) {
        this.landmarks = new PoseEstimation2.Landmarks(landmarks);
        this.aspectRatio = aspect;
        final var shoulderCenter = landmarks.shoulderL.avg(landmarks.shoulderR);
        final var hipCenter = landmarks.hipL.avg(landmarks.hipR);

        this.bodyCenter = getBodyCenter(shoulderCenter, hipCenter);

        // Calculate 3D aware elliptical radius
        final var diffZShoulder = Math.abs(landmarks.shoulderL.z - landmarks.shoulderR.z);
        final var diffZHip = Math.abs(landmarks.hipL.z - landmarks.hipR.z);

        final var rx = getShoulderWidth() / 2F;
        final var ry = shoulderCenter.distance(hipCenter) / 2F;

        // If either the shoulders or the hips differ in depth by more than 0.04, the horizontal
        // radius is fixed at 0.13. Otherwise it is twice the larger of half the shoulder width and
        // 0.6 times ry; for example, a shoulder width of 0.2 and ry of 0.25 give max(0.1, 0.15) *
        // 2 = 0.3.
        if (diffZShoulder > 0.04 || diffZHip > 0.04) {
            final var rx_value = 0.065f * 2.0f;
            radius = new PointF(rx_value, ry);
        } else {
            final var rx_value = Math.max(rx, 0.6f * ry) * 2F;
            radius = new PointF(rx_value, ry);
        }

        angle = this.getBodyAngle(shoulderCenter, hipCenter);
    }

    public float getBodyAngle(PoseEstimation2.Landmark shoulderCenter, PoseEstimation2.Landmark hipCenter) {
        final var earCenter = this.landmarks.earL.avg(this.landmarks.earR);
        // This is the ratio of shoulder span to the ear-to-shoulder distance; a value below 0.3 is
        // treated as a side view.
        final var earDist = (float)(Math.hypot(this.landmarks.shoulderL.x - this.landmarks.shoulderR.x, this.landmarks.shoulderL.y - this.landmarks.shoulderR.y) / Math.hypot(earCenter.x - shoulderCenter.x, earCenter.y - shoulderCenter.y));
        final var hipCenterInside = hipCenter.inside_confidence > 0.3 && hipCenter.x <= 1 && hipCenter.x >= 0 && hipCenter.y <= 1 && hipCenter.y >= 0;
        final var upperTorsoInside = this.landmarks.torsoUp.inside_confidence > 0.3;
        final var lowerTorsoInside = this.landmarks.torsoLow.inside_confidence > 0.3;
        final var shoulderSideView = (earDist < 0.3);

        PoseEstimation2.Landmark v;

        if (hipCenterInside) {
            v = hipCenter.sub(shoulderCenter);
        } else if (lowerTorsoInside) {
            v = this.landmarks.torsoLow.sub(shoulderCenter);
        } else if (upperTorsoInside) {
            v = this.landmarks.torsoUp.sub(shoulderCenter);
        } else if (shoulderSideView) {
            v = shoulderCenter.sub(earCenter);
        } else {
            v = this.getVerticalShoulderDir();
        }

        // The x component is scaled by the aspect ratio before the angle is taken, so the angle is
        // measured in image proportions.
        v.x *= this.aspectRatio;

        // Degrees measured from straight down the +y axis: v = (0, 1) gives 0, and v = (1, 0)
        // gives -90.
        return (float) ((Math.atan2(v.y, v.x) - Math.atan2(1.0, 0.0)) / Math.PI * 180.0);
    }


    public PointF getBodyCenter(PoseEstimation2.Landmark shoulderCenter, PoseEstimation2.Landmark hipCenter) {
        // Returns the point 75% of the way from the shoulder centre to the hip centre; for
        // example, shoulder y 0.3 and hip y 0.7 give 0.6.
        if (hipCenter.y < 1 && hipCenter.inside_confidence > 0.3) {
            var t = hipCenter.sub(hipCenter.sub(shoulderCenter).mul(0.25F, 0.25F, 0.25F));
            return new PointF(t.x, t.y);
        }
        if (this.landmarks.torsoLow.inside_confidence > 0.3) {
            // Extrapolates beyond the torso landmark along the vector from the shoulders: 1.125
            // times for the lower torso and 2.25 times for the upper torso.
            var t = shoulderCenter.add(this.landmarks.torsoLow.sub(shoulderCenter).mul(1.125F, 1.125F, 1.125F));
            return new PointF(t.x, t.y);
        }
        if (this.landmarks.torsoUp.inside_confidence > 0.3) {
            var t = shoulderCenter.add(this.landmarks.torsoUp.sub(shoulderCenter).mul(2.25F, 2.25F, 2.25F));
            return new PointF(t.x, t.y);
        }
        final var earCenter = this.landmarks.earL.avg(this.landmarks.earR);
        // In a side view, steps 2.25 times the ear-to-shoulder vector further down from the
        // shoulders.
        if ((float)(Math.hypot(this.landmarks.shoulderL.x - this.landmarks.shoulderR.x, this.landmarks.shoulderL.y - this.landmarks.shoulderR.y) / Math.hypot(earCenter.x - shoulderCenter.x, earCenter.y - shoulderCenter.y)) < 0.3) {
            var t = shoulderCenter.add(shoulderCenter.sub(earCenter).mul(2.25F, 2.25F, 2.25F));
            return new PointF(t.x, t.y);
        }
        var t = this.getVerticalShoulderDir();
        var r = (float) Math.hypot(t.x, t.y);
        var scale = this.landmarks.shoulderL.distance(this.landmarks.shoulderR) * 1.3F / r;

        // The fallback offset is the perpendicular shoulder direction rescaled to 1.3 times the
        // shoulder width. When that direction has zero length, the shoulder-to-hip vector is used
        // instead, so the infinite scale is never applied.
        final var t1 = shoulderCenter.add(r > 0 ? t.mul(scale, scale, scale) : hipCenter.sub(shoulderCenter));
        return new PointF(t1.x, t1.y);
    }

    public float getShoulderWidth() {
        return this.landmarks.shoulderL.distance(this.landmarks.shoulderR);
    }

    public PoseEstimation2.Landmark getVerticalShoulderDir() {
        PoseEstimation2.Landmark r;
        // Takes the vector from the shoulder with the smaller x to the one with the larger x, then
        // rotates it 90 degrees with aspect correction: (x, y) -> (-y / aspect, x * aspect). With
        // aspect 1, (0.2, 0) becomes (0, 0.2).
        if (this.landmarks.shoulderL.x > this.landmarks.shoulderR.x) {
            r = this.landmarks.shoulderL.sub(this.landmarks.shoulderR);
        } else {
            r = this.landmarks.shoulderR.sub(this.landmarks.shoulderL);
        }

        final var oldX = r.x;
        r.x = -r.y / this.aspectRatio;
        r.y = oldX * this.aspectRatio;

        return r;
    }
}
