// Stand-in for the outside GL filter pipeline's BasicGroupEffectFilter: a GroupFilter that keeps the FilterOptions of its effect.
package project.android.imageprocessing.filter;

import project.android.imageprocessing.model.FilterOptions;

public class BasicGroupEffectFilter extends GroupFilter {
    protected FilterOptions mOptions;

    public BasicGroupEffectFilter() {
    }

    public void setFilterOptions(FilterOptions options) {
        mOptions = options;
    }
}
