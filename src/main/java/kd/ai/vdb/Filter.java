package kd.ai.vdb;

/**
 * A condition on a collection's rows. A negative boost means unset, so the server's default
 * applies.
 */
public abstract class Filter {
    private float boost = -1;

    public abstract <T> T accept(FilterVisitor<T> visitor);

    public float getBoost() {
        return boost;
    }

    public void setBoost(float boost) {
        this.boost = boost;
    }

    protected String boostText() {
        return boost < 0 ? "" : "^" + boost;
    }
}
