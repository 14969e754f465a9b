/*
 * Immutable value describing a raw video frame: width, height, sample aspect ratio as a numerator
 * and a denominator, and rotation, with equality and hashing over all five.
 */
package app.stream;

public final class RawVideoGeometry {
    public final int width;
    public final int height;
    public final int sarNum;
    public final int sarDen;
    public final int rotation;

    /**
     * No validation is done: zero, negative or mismatched values are stored as given, including a
     * zero sarDen, so any code dividing sarNum by sarDen must check the denominator first.
     */
    public RawVideoGeometry(int width, int height, int sarNum, int sarDen, int rotation) {
        this.width = width;
        this.height = height;
        this.sarNum = sarNum;
        this.sarDen = sarDen;
        this.rotation = rotation;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final int getSarDen() {
        return this.sarDen;
    }

    public final int getSarNum() {
        return this.sarNum;
    }

    public final int getWidth() {
        return this.width;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof RawVideoGeometry)) {
            return false;
        }
        RawVideoGeometry rawVideoGeometry = (RawVideoGeometry) object;
        if (this.width != rawVideoGeometry.width) {
            return false;
        }
        if (this.height != rawVideoGeometry.height) {
            return false;
        }
        if (this.sarNum != rawVideoGeometry.sarNum) {
            return false;
        }
        if (this.sarDen != rawVideoGeometry.sarDen) {
            return false;
        }
        return this.rotation == rawVideoGeometry.rotation;
    }

    public int hashCode() {
        int width = this.width;
        int height = this.height;

        // Worked example: 1920x1080, SAR 1/1 and rotation 0 give ((1920*31+1080)*31+1)*31+1 =
        // 58236632, and multiplying by 31 gives 1805335592. Larger inputs wrap on overflow, which
        // only changes how the hashes spread.
        int hash = ((((width * 31 + height) * 31 + sarNum) * 31) + sarDen) * 31 + rotation;
        return hash;
    }

    public String toString() {
        int width = this.width;
        int height = this.height;
        int sarNum = this.sarNum;
        int sarDen = this.sarDen;
        int rotation = this.rotation;
        return "RawVideoGeometry(width=" + width + ", height=" + height + ", sarNum=" + sarNum + ", sarDen=" + sarDen + ", rotation=" + rotation + ")";
    }
}
