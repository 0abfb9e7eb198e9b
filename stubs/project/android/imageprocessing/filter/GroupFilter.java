// Stand-in for the outside GL filter pipeline's GroupFilter: routes input to its initial filters and its terminal filters' output to its targets.
package project.android.imageprocessing.filter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import project.android.imageprocessing.input.GLTextureOutputRenderer;
import project.android.imageprocessing.output.GLTextureInputRenderer;

public class GroupFilter extends BasicFilter {
    /** Filters fed with the group's input, in registration order. */
    protected List<BasicFilter> initialFilters = new CopyOnWriteArrayList<>();
    private final List<BasicFilter> terminalFilters = new CopyOnWriteArrayList<>();
    /** Every registered filter, each once; destroy() destroys these. */
    private final List<BasicFilter> memberFilters = new CopyOnWriteArrayList<>();

    public GroupFilter() {
    }

    protected void registerInitialFilter(BasicFilter filter) {
        addOnce(memberFilters, filter);
        addOnce(initialFilters, filter);
    }

    protected void registerFilter(BasicFilter filter) {
        addOnce(memberFilters, filter);
    }

    protected void registerTerminalFilter(BasicFilter filter) {
        addOnce(memberFilters, filter);
        addOnce(terminalFilters, filter);
    }

    /** Takes the filter out of the initial role and, unless it is still terminal, out of the group. */
    protected void removeInitialFilter(BasicFilter filter) {
        initialFilters.remove(filter);
        if (!terminalFilters.contains(filter)) {
            memberFilters.remove(filter);
        }
    }

    /** Takes the filter out of the terminal role and, unless it is still initial, out of the group. */
    protected void removeTerminalFilter(BasicFilter filter) {
        terminalFilters.remove(filter);
        if (!initialFilters.contains(filter)) {
            memberFilters.remove(filter);
        }
    }

    protected void removeFilter(BasicFilter filter) {
        memberFilters.remove(filter);
    }

    private static void addOnce(List<BasicFilter> list, BasicFilter filter) {
        if (!list.contains(filter)) {
            list.add(filter);
        }
    }

    /**
     * Output of a terminal filter goes to the group's targets with the group as source; anything else
     * is input and goes to the initial filters in order. Either way the group takes the source's size.
     */
    @Override
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        if (source != null) {
            width = source.getWidth();
            height = source.getHeight();
        }
        if (source instanceof BasicFilter && terminalFilters.contains(source)) {
            synchronized (listLock) {
                for (GLTextureInputRenderer target : targets) {
                    target.newTextureReady(texture, this, newData);
                }
            }
        } else {
            for (BasicFilter filter : initialFilters) {
                filter.newTextureReady(texture, this, newData);
            }
        }
    }

    /** Destroys every registered filter once, then the group itself. The lists are kept. */
    @Override
    public void destroy() {
        for (BasicFilter filter : memberFilters) {
            filter.destroy();
        }
        super.destroy();
    }
}
