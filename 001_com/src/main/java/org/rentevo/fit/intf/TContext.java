package org.rentevo.fit.intf;

/**
 * The context a function call runs in.
 */
public class TContext {

    private TProject project;

    public TProject getProject() {
        return project;
    }

    public void setProject(TProject project) {
        this.project = project;
    }
}
