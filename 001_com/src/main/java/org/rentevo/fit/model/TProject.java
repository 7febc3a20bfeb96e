package org.rentevo.fit.model;

import java.io.File;
import java.util.Map;

import org.rentevo.fit.intf.DataInvalidException;
import org.rentevo.fit.intf.ParameterTable;

/**
 * A project whose system variables sit over the process environment and the Java system
 * properties, so that a Jenkins job's JOB_NAME and a -Doutcsv=true reach the reports. Values added
 * to getSysVars() win.
 */
public class TProject implements org.rentevo.fit.intf.TProject {

    private final ParameterTable sysVars = new ParameterTable();

    public TProject() {
        ParameterTable system = new ParameterTable();
        for (Map.Entry<String, String> e : System.getenv().entrySet()) {
            system.add(e.getKey(), e.getValue());
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            system.add(name, System.getProperty(name));
        }
        sysVars.setParent(system);
    }

    @Override
    public ParameterTable getSysVars() {
        return sysVars;
    }

    /**
     * The named file in the folder of sys var log_dir (default "log"), which is made when missing.
     */
    @Override
    public File getLogFile(String name) throws DataInvalidException {
        if (name == null || name.isEmpty()) {
            throw new DataInvalidException("Log file name is empty.");
        }
        File dir = new File(sysVars.getPara("log_dir", "log"));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new DataInvalidException("Can not make log folder: " + dir.getAbsolutePath());
        }
        return new File(dir, name);
    }
}
