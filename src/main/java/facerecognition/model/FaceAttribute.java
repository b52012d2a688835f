/*
 * Wraps one FacePose reference, stored as given without copying, which toString prints through
 * FacePose's own toString.
 */
package facerecognition.model;

public class FaceAttribute {
    public FacePose pose;

    public FaceAttribute(FacePose pose) {
        this.pose = pose;
    }

    public FacePose getPose() {
        return pose;
    }

    @Override
    public String toString() {
        return "FaceAttribute{" +
                "pose=" + pose +
                '}';
    }
}
