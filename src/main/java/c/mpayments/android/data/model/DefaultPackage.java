package c.mpayments.android.data.model;

/**
 * Which package the products dialog preselects: the cheapest or the dearest.
 */
public enum DefaultPackage {
    MIN,
    MAX
}
