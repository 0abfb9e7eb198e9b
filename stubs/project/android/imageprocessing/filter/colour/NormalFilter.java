// Stand-in for the outside GL filter pipeline's NormalFilter: a pass-through copy of its input.
package project.android.imageprocessing.filter.colour;

import project.android.imageprocessing.filter.BasicFilter;

public class NormalFilter extends BasicFilter {
    public NormalFilter() {
    }
}
