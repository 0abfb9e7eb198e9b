// Stand-in for the outside GL filter pipeline's FilterOptions: the resource folder and variant of an effect.
package project.android.imageprocessing.model;

public class FilterOptions {
    /** The effect's resource directory. */
    public String folder;
    /** The effect variant. */
    public int type;

    public FilterOptions() {
    }
}
