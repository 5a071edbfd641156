/**
 * Mutable 2D integer vector whose maths goes through FixedMath. scale multiplies both components
 * by k with fixedMul, rotate combines them with FixedMath.cos and sin of angle, and normalize
 * divides them by the length with fixedDiv, leaving the zero vector when the length is 0.
 * getLength caches FixedMath.sqrt of the summed mulScaled5 squares. Each method that changes x or
 * y sets dirty so the next call recomputes it, but writing the public fields directly does not.
 */
public final class Vec2 {
    public int x;
    public int y;
    private int cachedLength;
    private boolean dirty;

    public Vec2(final int x, final int y) {
        this.x = x;
        this.y = y;
        this.dirty = true;
    }

    public final void setXY(final int x, final int y) {
        this.x = x;
        this.y = y;
        this.dirty = true;
    }

    public final void setFrom(final Vec2 other) {
        this.x = other.x;
        this.y = other.y;
        this.dirty = true;
    }

    public final void add(final Vec2 other) {
        this.x += other.x;
        this.y += other.y;
        this.dirty = true;
    }

    public final void negate() {
        this.x = -this.x;
        this.y = -this.y;
        this.dirty = true;
    }

    public final void scale(final int k) {
        this.x = FixedMath.fixedMul(this.x, k);
        this.y = FixedMath.fixedMul(this.y, k);
        this.dirty = true;
    }

    public final int getLength() {
        if (this.dirty) {
            this.cachedLength = FixedMath.sqrt(this.lengthSquared());
            this.dirty = false;
        }
        return this.cachedLength;
    }

    private int lengthSquared() {
        return FixedMath.mulScaled5(this.x, this.x) + FixedMath.mulScaled5(this.y, this.y);
    }

    public final void normalize() {
        if (this.getLength() == 0) {
            this.x = 0;
            this.y = 0;
        } else {
            this.x = FixedMath.fixedDiv(this.x, this.getLength());
            this.y = FixedMath.fixedDiv(this.y, this.getLength());
        }
        this.dirty = true;
    }

    public final void rotate(final int angle) {
        final int cos = FixedMath.cos(angle);
        final int sin = FixedMath.sin(angle);
        // The copies keep the pre-rotation values, so the new y is not computed from the already
        // rotated x.
        final int ox = this.x;
        final int oy = this.y;
        this.x = FixedMath.fixedMul(ox, cos) + FixedMath.fixedMul(oy, sin);
        this.y = -FixedMath.fixedMul(ox, sin) + FixedMath.fixedMul(oy, cos);
        this.dirty = true;
    }

    public final String toString() {
        return new StringBuffer().append("x: ").append(this.x).append(" y: ").append(this.y).toString();
    }
}
